/*
 * An Android service that turns command Intents into calls on the shared VideoDownloadManager.
 * onCreate fetches the manager once. Each onStartCommand reads the COMMAND extra and forwards
 * either the VIDEO_ID extra or a newly built task info. Pause, continue, add and delete also
 * record a tracking event. It returns no binder, and START_NOT_STICKY tells the system not to
 * restart the service after it is killed unless new commands are pending.
 */
package in.renvalio.Yuki.tablet.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import in.renvalio.Yuki.tablet.misc.TrackUtil;

public class VideoDownloadService extends Service {
    private VideoDownloadManager mDownloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v("VideoDownloadService", "onCreate");
        super.onCreate();
        TrackUtil.trackPageView("download");

        // The application context is passed, so the singleton does not hold a reference to this
        // service.
        mDownloadManager = VideoDownloadManager.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.v("VideoDownloadService", "onDestroy");
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	// A missing extra yields -1, which falls to the default branch and does nothing.
    	int command = intent.getIntExtra(Constant.COMMAND, -1);
    	Log.v("VideoDownloadService", "onStartCommand: " + command);
		switch (command) {
		case Constant.Command.START:
			mDownloadManager.startManage();
			break;
		case Constant.Command.STOP:
			mDownloadManager.close();
			break;
		case Constant.Command.PAUSE:
			TrackUtil.trackEvent("download", "video.module_download_pause");
			System.out.println("VideoDownloadService pauseTask: " + intent.getStringExtra(Constant.VIDEO_ID));
			mDownloadManager.pauseTask(intent.getStringExtra(Constant.VIDEO_ID));
			break;
		case Constant.Command.CONTINUE:
			TrackUtil.trackEvent("download", "video.module_download_start");
			System.out.println("VideoDownloadService continueTask: " + intent.getStringExtra(Constant.VIDEO_ID));
			mDownloadManager.continueTask(intent.getStringExtra(Constant.VIDEO_ID));
			break;
		case Constant.Command.ADD:
			TrackUtil.trackEvent("download", "video.module_download_add");
			VideoDownloadTaskInfo taskInfo = new VideoDownloadTaskInfo();
			taskInfo.setAnimeId(intent.getStringExtra(Constant.ANIME_ID));
			taskInfo.setAnimeName(intent.getStringExtra(Constant.ANIME_NAME));
			taskInfo.setAnimeImageUrl(intent.getStringExtra(Constant.ANIME_IMAGE_URL));
			// A missing or non-numeric episode or quality string makes Integer.parseInt throw
			// NumberFormatException before addTask is reached.
			taskInfo.setEpNumber(Integer.parseInt(intent.getStringExtra(Constant.EP_NUMBER)));
			taskInfo.setSourceDescription(intent.getStringExtra(Constant.SOURCE_DESCRIPTION));
			taskInfo.setVideoId(intent.getStringExtra(Constant.VIDEO_ID));
			taskInfo.setQualityType(Integer.parseInt((intent.getStringExtra(Constant.QUALITY_TYPE))));
			// continueTask later joins this base path with the task's path to find its folder.
			taskInfo.setBasePath(VideoDownloadUtils.getBasePath());
			mDownloadManager.addTask(taskInfo);
			break;
		case Constant.Command.DELETE:
			TrackUtil.trackEvent("download", "video.module_download_cancel");
			System.out.println("VideoDownloadService deleteTask: " + intent.getStringExtra(Constant.VIDEO_ID));
			mDownloadManager.deleteTask(intent.getStringExtra(Constant.VIDEO_ID));
			break;
		default:
			break;
		}
        return START_NOT_STICKY;
    }
}
