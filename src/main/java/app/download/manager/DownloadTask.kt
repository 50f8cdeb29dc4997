package app.download.manager

/** One download: its id, sizes, where it is saved, and its status (1 done, -1 failed, 0 running). */
class DownloadTask {
    var downloadId: String? = null
    var totalSize: Long = 0
    var completedSize: Long = 0
    var saveDirPath: String? = null
    var url: String? = null
    var fileName: String? = null
    var downloadStatus: Int = 0
}
