package com.net.core

import com.dkejf.ekjrkgg.AppContextHolder
import com.talvitra.singing.changyin.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** type 1: the app server, type 2: the content server; each base URL is a string setting. */
class RetrofitManager(type: Int) {
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(AppContextHolder.getContext().getString(if (type == 1) R.string.app_server_url else R.string.content_server_url))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    companion object {
        private val client = OkHttpClient()
    }
}
