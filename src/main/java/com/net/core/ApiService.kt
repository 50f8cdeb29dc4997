package com.net.core

import com.api.bean.FeedbackRequest
import com.appdata.bean.ConfigData
import com.appdata.bean.ConfigRequest
import com.model.bean.MusicListResponse
import com.network.response.BaseResponse
import com.network.response.ColumnConfig
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @GET("columns")
    suspend fun getConfig(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): BaseResponse<ColumnConfig>

    @GET("list")
    suspend fun getVideoList(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): MusicListResponse

    @GET("search")
    suspend fun searchMusic(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): MusicListResponse

    @POST("config")
    suspend fun getConfig(@Body request: ConfigRequest): BaseResponse<ConfigData>

    @POST("feedback")
    suspend fun submitFeedback(@Body request: FeedbackRequest): BaseResponse<String>

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}
