package app.data.repository

import com.appdata.bean.ConfigRequest
import com.appdata.bean.ConfigResult
import com.net.core.RetrofitManager

class MainRepository {
    suspend fun fetch(request: ConfigRequest): ConfigResult = try {
        val response = RetrofitManager(1).apiService.getConfig(request)
        val data = response.data
        if (response.code == 200 && data != null) ConfigResult.Success(data) else ConfigResult.Failure(response.msg ?: "")
    } catch (e: Exception) {
        ConfigResult.Failure(e.message ?: e.toString())
    }
}
