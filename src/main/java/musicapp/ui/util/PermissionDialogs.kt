/*
 * Fixed-text TextDialog subclasses for storage access: PermissionDialog explains the request,
 * ManageStorageDialog leads to the all-files access settings, and AppSettingsDialog follows a
 * denial to the app's settings page. Each setListener assigns onOk, and in AppSettingsDialog also
 * onNo, so a button first dismisses the dialog and then calls the listener.
 */
package musicapp.ui.util

import android.app.Activity
import base.widget.dialog.TextDialog

/** Explains the storage request; stays up while the system prompt shows. */
class PermissionDialog(activity: Activity, dialogType: Int) :
    TextDialog(activity, "存储权限申请", "下载并安装新版本需要存储权限，请在接下来的提示中允许。", "知道了", null)

class ManageStorageDialog(activity: Activity, dialogType: Int) :
    TextDialog(activity, "文件管理权限", "下载并安装新版本需要\"所有文件访问\"权限，请在设置中开启。", "去设置", "取消") {
    fun setListener(listener: ManageStorageListener) {
        onOk = {
            dismiss()
            listener.onGoToSettings()
        }
    }

    interface ManageStorageListener {
        fun onGoToSettings()
    }
}

class AppSettingsDialog(activity: Activity, dialogType: Int) :
    TextDialog(activity, "权限被拒绝", "存储权限未开启，请在应用设置中开启后重试。", "去设置", "取消") {
    fun setListener(listener: AppSettingsListener) {
        onOk = {
            dismiss()
            listener.onGoToSettings()
        }
        onNo = {
            dismiss()
            listener.cancel()
        }
    }

    interface AppSettingsListener {
        fun onGoToSettings()
        fun cancel()
    }
}
