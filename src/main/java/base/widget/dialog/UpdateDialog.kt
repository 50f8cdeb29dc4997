package base.widget.dialog

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.download.manager.DownloadTask
import app.download.manager.DownloadTaskManager
import app.tool.common.util.ext.ShareUtils
import base.util.tools.ToastUtils
import com.net.core.RetrofitManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import musicapp.ext.util.requestPermissions
import musicapp.ext.util.storagePermissions

/** Offers a new version; a must-update has no "later" button and cannot be cancelled. */
class UpdateDialog(
    private val activity: FragmentActivity,
    versionId: String,
    versionBody: String,
    private val downloadUrl: String,
    private val mustUpdate: Boolean,
) : TextDialog(activity, "发现新版本 $versionId", versionBody, "立即更新", if (mustUpdate) null else "稍后再说") {
    init {
        setCancelable(!mustUpdate)
        onOk = { activity.requestPermissions(storagePermissions) { download() } }
    }

    /** Downloads into the app's files dir, keeping size, progress and status (1 done, -1 failed) as a DownloadTask. */
    private fun download() {
        ToastUtils.show("开始下载")
        val file = File(activity.getExternalFilesDir(null) ?: activity.cacheDir, downloadUrl.substringAfterLast('/').substringBefore('?'))
        val task = DownloadTask()
        task.downloadId = downloadUrl
        task.url = downloadUrl
        task.saveDirPath = file.parent
        task.fileName = file.name
        val manager = DownloadTaskManager(activity)
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val body = RetrofitManager(1).apiService.download(downloadUrl)
                    task.totalSize = body.contentLength()
                    task.completedSize = 0
                    manager.update(task)
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var n = input.read(buf)
                            while (n >= 0) {
                                out.write(buf, 0, n)
                                task.completedSize += n
                                manager.update(task)
                                n = input.read(buf)
                            }
                        }
                    }
                    task.downloadStatus = 1
                    manager.update(task)
                }
                if (!mustUpdate) dismiss()
                ShareUtils.openFile(activity, file)
            } catch (e: Exception) {
                task.downloadStatus = -1
                manager.update(task)
                ToastUtils.show("下载失败")
            }
        }
    }
}
