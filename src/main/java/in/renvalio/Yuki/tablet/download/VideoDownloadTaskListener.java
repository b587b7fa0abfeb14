/*
 * Callbacks a VideoDownloadTask sends when its episode completes or progresses.
 */
package in.renvalio.Yuki.tablet.download;

public interface VideoDownloadTaskListener {
    public void finishDownload(VideoDownloadTask videoDownloadTask);

    public void updateProcess(VideoDownloadTask videoDownloadTask);
}
