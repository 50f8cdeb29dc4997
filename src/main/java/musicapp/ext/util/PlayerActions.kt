/*
 * Collects Android helpers for screens: storing song lists and favourites as JSON through SpUtils,
 * checking and requesting runtime permissions, resolving colours and theme attributes, typed click
 * listeners, and building a play queue. requestPermissions sends control either to an
 * all-files-access dialog on Android 11+ or to PermissionDialog with PermissionRequester, whose
 * result reaches handlePermissionResult. Callbacks run only after access is confirmed; a denial
 * leads to a settings dialog instead.
 */
package musicapp.ext.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.dkejf.ekjrkgg.AppContextHolder
import com.model.bean.MusicListResponse
import com.model.bean.PlayingInfo

import common.util.tools.SpUtils
import common.util.tools.MusicJsonConverter
import musicapp.ui.util.PermissionDialog
import musicapp.ui.util.ManageStorageDialog
import musicapp.ui.util.AppSettingsDialog
import musicapp.permission.util.PermissionRequester
import musicapp.permission.util.PermissionResult

val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
)

fun Activity.checkActivityAndGroup(viewGroup: ViewGroup, type: Int = 0) {}

/**
 * Serializes the whole list to JSON and stores it under songListString, replacing any earlier
 * value.
 */
fun saveSongList(list:List<MusicListResponse>){
    SpUtils.put("songListString", MusicJsonConverter.toJson(list))
}
/**
 * Returns the stored JSON, or an empty string when nothing was saved under the key.
 */
fun readSongList():String{
    return if (SpUtils.getString("songListString") != null){
        SpUtils.getString("songListString")
    }else{
        ""
    }
}
/**
 * Same pattern as saveSongList, under the collectMusic key.
 */
fun saveCollectMusic(list:List<MusicListResponse.Data?>){
    SpUtils.put("collectMusic", MusicJsonConverter.toJson(list))
}
fun readCollectMusic():String{
    return if (SpUtils.getString("collectMusic") != null){
        SpUtils.getString("collectMusic")
    }else{
        ""
    }
}

/**
 * Below API 23 permissions are granted at install, so any permission counts as held; otherwise the
 * application context is checked.
 */
fun hasPermission(permission: String): Boolean {
    return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
            ContextCompat.checkSelfPermission(AppContextHolder.getContext(), permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * On a full grant, closes the explanatory dialog and then runs the callback; on any denial, shows
 * AppSettingsDialog, which can open this app's details page in system settings, and the callback
 * does not run.
 */
private fun handlePermissionResult(
    dialog: PermissionDialog,
    callback: (() -> Unit)?,
    activity: FragmentActivity,
    dialogType: Int,
    result: PermissionResult
) {
    if (result.allGranted) {
        dialog.dismiss()
        callback?.invoke()
    } else {
        AppSettingsDialog(activity, dialogType).apply {
            setListener(object : AppSettingsDialog.AppSettingsListener {
                override fun onGoToSettings() {
                    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", activity.packageName, null)
                    }
                    activity.startActivity(settingsIntent)
                }

                override fun cancel() {}
            })
            show()
            // Dismissing the settings dialog also closes the explanatory dialog, so neither stays
            // on screen.
            setOnDismissListener { dialog.onDialogDismissed(it) }
        }
    }
}

fun Activity.runIfActivityValid(block: (() -> Unit)?) {
    if (block != null) {
        block()
    }
}

fun FragmentActivity.requestPermissions(
    permissions: Array<String>,
    dialogType: Int = 0,
    callback: (() -> Unit)? = null
) {
    // 检查是否为 Android 11 或更高版本，专用于处理所有文件管理权限
    if (dialogType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // In this branch the permissions array is not consulted; only all-files access decides,
        // and if it is already held the callback runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            ManageStorageDialog(this, dialogType).apply {
                setListener(object : ManageStorageDialog.ManageStorageListener {
                    override fun onGoToSettings() {
                        val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        // The outcome arrives through this activity's result registry, and
                        // callback runs once all-files access has been granted there.
                        this@requestPermissions.activityResultRegistry
                            .register("manage_storage", ActivityResultContracts.StartActivityForResult()) {
                                if (Environment.isExternalStorageManager()) callback?.invoke()
                            }.launch(intent)
                    }
                })
            }.show()
        } else {
            callback?.invoke()
        }
        return
    }
    // 处理一般权限请求，当所有权限都已授予时直接执行回调
    if (hasAllPermissions(*permissions)) {
        callback?.invoke()
        return
    }
    // 否则显示权限说明对话框并请求所需权限
    PermissionDialog(this, dialogType).apply {
        // The explanatory dialog is shown first and handed to handlePermissionResult, which
        // dismisses it on success or once the settings dialog closes.
        show()
        PermissionRequester(this@requestPermissions)
            .permissions(*permissions)
            .request { result ->
                handlePermissionResult(this, callback, this@requestPermissions, dialogType, result)
            }
    }


}

/**
 * True only when every entry is granted, and true for an empty call; each entry is forced non-null
 * before checking.
 */
fun hasAllPermissions(vararg permissions: String?): Boolean {
    return permissions.all { hasPermission(it!!) }
}

fun Context.getContextColor(colorRes:Int): Int {
    return ContextCompat.getColor(this, colorRes)
}

fun Activity.runIfContextValid(block: (() -> Unit)?) {
    if (block != null) {
        block()
    }
}

fun View.getViewColor(colorRes:Int): Int {
    return context.getContextColor(colorRes)
}

/**
 * Resolves attrRes through theme, following references, and writes into the receiver, so the
 * returned id is read from that receiver after the call.
 */
fun TypedValue.resolveThemeResourceId(attrRes: Int, theme: Resources.Theme): Int {
    theme.resolveAttribute(attrRes, this, true)
    return this.resourceId
}

private fun <T : View> invokeClick(block: (T) -> Unit, view: View?) {
    @Suppress("UNCHECKED_CAST")
    block(view as T)
}

private fun PermissionDialog.onDialogDismissed(dialogInterface: DialogInterface) {
    dismiss()
}

/**
 * The clicked view is the receiver itself, so the cast in invokeClick hands block a correctly
 * typed view.
 */
fun <T : View> T.setClickListener(block: (T) -> Unit) {
    setOnClickListener {
        invokeClick(block, it)
    }

}

/**
 * Matching is by id and stops at the first hit. Example: mList [A, B, C] with bean B gives start 1
 * and queue [A, B, C]; with bean D absent, D is prepended, giving start 0 and queue [D, A, B, C].
 */
fun Activity.buildPlayList(
    bean: MusicListResponse.Data,
    mList: List<MusicListResponse.Data>
): PlayingInfo {
    val playlist: MutableList<MusicListResponse.Data> = mutableListOf()
    var isExist: Boolean = false
    var startPos: Int = 0

    for ((index, item) in mList.withIndex()) {
        if (item.id == bean.id) {
            startPos = index
            isExist = true
            break
        }
    }

    if (!isExist) {
        startPos = 0
        playlist.add(bean)
    }

    playlist.addAll(mList)

    return PlayingInfo(startPos, playlist)
}
