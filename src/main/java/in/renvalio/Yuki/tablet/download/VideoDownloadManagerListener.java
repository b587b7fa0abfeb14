package in.renvalio.Yuki.tablet.download;

/**
 * 下载管理器监听器
 * 
 */
public interface VideoDownloadManagerListener {
	// 任务进度发生改变时回调
	void onVideoDownloadTaskProgressChanged(VideoDownloadTaskInfo videoDownloadTaskInfo);
	// 任务下载完成时回调
	void onVideoDownloadTaskFinished(VideoDownloadTaskInfo videoDownloadTaskInfo);
	// 任务下载取消时回调
	void onVideoDownloadTaskCanceled(VideoDownloadTaskInfo videoDownloadTaskInfo);
	// 下载过程中发生错误时回调
	void onVideoDownloadTaskError(VideoDownloadTaskInfo videoDownloadTaskInfo, String errorDescription);
	// 下载管理器错误，如No internet access等
	public void onDownloadManagerError(String errorDescription);
}
