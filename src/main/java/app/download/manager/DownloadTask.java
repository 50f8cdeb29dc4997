package app.download.manager;

/** One download: its id, sizes, where it is saved, and its status (1 done, -1 failed, 0 running). */
public class DownloadTask {
    private String downloadId;
    private long totalSize;
    private long completedSize;
    private String saveDirPath;
    private String url;
    private String fileName;
    private int downloadStatus;

    public String getDownloadId() { return downloadId; }
    public void setDownloadId(String downloadId) { this.downloadId = downloadId; }
    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
    public long getCompletedSize() { return completedSize; }
    public void setCompletedSize(long completedSize) { this.completedSize = completedSize; }
    public String getSaveDirPath() { return saveDirPath; }
    public void setSaveDirPath(String saveDirPath) { this.saveDirPath = saveDirPath; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }
}
