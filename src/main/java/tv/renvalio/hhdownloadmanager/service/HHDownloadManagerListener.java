package tv.renvalio.hhdownloadmanager.service;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;

/**
 * Events of every download, called on the main thread. A download that completes is reported once,
 * as a progress change with status 3; HHDownloadManager does not call onDownloadTaskFinished.
 */
public interface HHDownloadManagerListener {
    // Progress or status change: an add, a pause, about every half second of a download, its end
    // (status 3) or its I/O error (status 5)
    void onDownloadTaskProgressChanged(HHDownloadTaskInfo downloadTaskInfo);

    void onDownloadTaskFinished(HHDownloadTaskInfo downloadTaskInfo);

    // The download was canceled and its file deleted
    void onDownloadTaskCanceled(HHDownloadTaskInfo downloadTaskInfo);

    // The server refused the download; errorCode is its HTTP status
    void onDownloadTaskError(HHDownloadTaskInfo downloadTaskInfo, String errorCode);

    // Downloads are waiting, e.g. for Wi-Fi
    void onDownloadManagerError(String event);
}
