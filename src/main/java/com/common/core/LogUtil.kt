package com.common.core

import android.util.Log

object LogUtil {
    @JvmStatic
    fun d(msg: String) {
        Log.d("LogUtil", msg)
    }
}
