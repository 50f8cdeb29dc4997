/*
 * Runs one version check inside a coroutine. It calls getConfig with the given request on a
 * RetrofitManager(1) service, parses configValue with Gson into VersionInfo, and compares its
 * versionId with the installed version name. When an update is needed, it stores an UpdateDialog
 * on the fragment and shows it; most other paths end in a toast.
 */
package com.app.ui.mine

import com.net.core.RetrofitManager
import base.util.tools.AppInfo
import base.util.tools.ToastUtils
import base.util.tools.VersionUtils
import base.widget.dialog.UpdateDialog
import com.appdata.bean.ConfigData
import com.appdata.bean.ConfigRequest
import com.appdata.bean.VersionInfo
import com.google.gson.Gson
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

// Fetches the remote version config and either shows the update dialog or reports that the app is up to date.
internal class CheckVersionTask(
    private val bean: ConfigRequest,
    private val fragment: MineFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val api = RetrofitManager(1).apiService
            val response = api.getConfig(bean)
            // Any other response code or null data falls through to the up-to-date toast, not the
            // failure toast.
            if (response.code == 200 && response.data != null) {
                val configValue: CharSequence? = (response.data as ConfigData).configValue
                if (!configValue.isNullOrEmpty()) {
                    val data = response.data as ConfigData
                    // Parsing runs before the status check, so malformed JSON throws into the
                    // catch and shows the failure toast even when status is not 1.
                    val versionInfo = Gson().fromJson(data.configValue, VersionInfo::class.java)
                    if (data.status == 1) {
                        // A null parse result or missing versionId returns with no toast at all.
                        if (versionInfo == null) return
                        if (versionInfo.versionId == null) return
                        val currentVersion = AppInfo.getVersionName()
                        val versionId = versionInfo.versionId!!
                        if (VersionUtils.needUpdate(currentVersion, versionId)) {
                            val activity = fragment.requireActivity()
                            // These fields are asserted non-null. A missing one throws
                            // NullPointerException, which the catch reports as a failed check.
                            val versionBody = versionInfo.versionBody!!
                            val downloadUrl = versionInfo.downloadUrl!!
                            val mustUpdate = versionInfo.mustUpdate!!
                            // Keeping the dialog on the fragment lets it outlive this task, and
                            // returning skips the up-to-date toast.
                            fragment.updateDialog = UpdateDialog(activity, versionId, versionBody, downloadUrl, mustUpdate)
                            fragment.updateDialog!!.show()
                            return
                        }
                    }
                }
            }
            ToastUtils.show("您已是最新版本")
        } catch (e: Exception) {
            // A cancelled check ends quietly. Any other exception, from the network or from
            // parsing, is reported as a failed check.
            if (e is CancellationException) throw e
            ToastUtils.show("检查更新失败")
        }
    }
}
