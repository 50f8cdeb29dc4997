package com.common.core

import android.content.Context
import android.net.ConnectivityManager
import com.dkejf.ekjrkgg.AppContextHolder

object NetworkUtil {
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val manager = AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
