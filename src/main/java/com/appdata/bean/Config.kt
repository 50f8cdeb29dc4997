package com.appdata.bean

class ConfigRequest(var configKey: String = "version_info")

class ConfigData(var configKey: String? = null, var configValue: String? = null, var status: Int? = null)

sealed class ConfigResult {
    class Success(val data: ConfigData) : ConfigResult()
    class Failure(val message: String) : ConfigResult()
}

class VersionInfo(
    var versionId: String? = null,
    var versionBody: String? = null,
    var downloadUrl: String? = null,
    var mustUpdate: Boolean? = null
)
