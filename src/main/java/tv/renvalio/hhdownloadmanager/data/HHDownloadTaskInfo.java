package tv.renvalio.hhdownloadmanager.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One file download. path is the absolute directory of the file. status: 0 waiting, 1
 * downloading, 2 paused, 3 complete, 4 canceled, 5 I/O error (adding it again resumes it), 6
 * refused by the server. downloadSize counts the bytes of the current run, previousFileSize those
 * already on disk when it started.
 */
public class HHDownloadTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private volatile int status;
    private String filename;
    private String path;
    private String url;
    private volatile long totalSize;
    private volatile long downloadSize;
    private volatile long previousFileSize;
    private volatile boolean completed;

    public HHDownloadTaskInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getPreviousFileSize() {
        return previousFileSize;
    }

    public void setPreviousFileSize(long previousFileSize) {
        this.previousFileSize = previousFileSize;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    // By id, so that a copy read back from video_info.json stands for the same download.
    @Override
    public boolean equals(Object object) {
        return object instanceof HHDownloadTaskInfo && TextUtils.equals(id, ((HHDownloadTaskInfo) object).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
