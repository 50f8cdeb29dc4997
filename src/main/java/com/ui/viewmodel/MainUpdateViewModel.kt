package com.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import app.data.repository.MainRepository
import app.util.tools.showShort
import com.api.model.ConfigData
import com.api.model.ConfigRequest
import com.api.model.ConfigResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainUpdateViewModel(
    private val mainRepository: MainRepository
) : BaseViewModel() {

    val mainUpdate = MutableLiveData<ConfigData>()

    fun fetchMainUpdate(body: ConfigRequest) = launchTask {
        // The fetch runs on IO, and the result is handled back on launchTask's context.
        val result = withContext(Dispatchers.IO) {
            mainRepository.fetch(body)
        }

        // Any non-Success result, failures included, shows the same toast.
        if (result is ConfigResult.Success) {
            mainUpdate.value = result.data
        } else {
            showShort("您已是最新版本")
        }
    }
}
