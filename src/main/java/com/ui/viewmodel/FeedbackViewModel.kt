/*
 * Submits feedback through RetrofitManager(1) inside launchTask and sets feedbackResult to text
 * either way: a null msg becomes empty, a failure becomes its message or toString.
 */
package com.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import com.api.bean.FeedbackRequest
import com.net.core.RetrofitManager

class FeedbackViewModel : BaseViewModel() {
    val feedbackResult = MutableLiveData<String>()

    /** Posts the server's reply, or the failure's message. */
    fun submitFeedback(request: FeedbackRequest) = launchTask {
        feedbackResult.value = try {
            RetrofitManager(1).apiService.submitFeedback(request).msg ?: ""
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }
}
