/*
 * Fetches configuration data off the main thread and publishes a successful result to mainUpdate
 * for observers, showing a toast for any other result.
 */
package com.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import app.data.repository.MainRepository
import base.util.tools.ToastUtils
import com.appdata.bean.ConfigData
import com.appdata.bean.ConfigRequest
import com.appdata.bean.ConfigResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainUpdateViewModel(
    private val mainRepository: MainRepository
) : BaseViewModel() {

    val mainUpdate = MutableLiveData<ConfigData>()

    fun fetchMainUpdate(body: ConfigRequest) = launchTask {
        // The repository call runs on the IO dispatcher; withContext returns its result to the
        // launching context before mainUpdate is touched.
        val result = withContext(Dispatchers.IO) {
            mainRepository.fetch(body)
        }

        // A failed fetch is reported as a failed check.
        if (result is ConfigResult.Success) {
            mainUpdate.value = result.data
        } else {
            ToastUtils.show("检查更新失败")
        }
    }
}
