package tv.renvalio.hhdownloadmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Passes the commands sent with startService to HHDownloadManager. The int extra "type" names the
 * command; an unknown type does nothing.
 */
public class HHDownloadService extends Service {
    private static final int TYPE_START = 2; // max_download_thread_count, root_path (ends in "/")
    private static final int TYPE_PAUSE = 3; // id
    private static final int TYPE_CANCEL = 4; // id; the file is deleted
    private static final int TYPE_ADD = 6; // id, path (under root_path), file_name, url
    private static final int TYPE_WIFI_ONLY = 12; // is_wifi_only

    private HHDownloadManager mDownloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = HHDownloadManager.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        switch (intent.getIntExtra("type", -1)) {
        case TYPE_START:
            mDownloadManager.configure(intent.getIntExtra("max_download_thread_count", 1), intent.getStringExtra("root_path"));
            break;
        case TYPE_WIFI_ONLY:
            mDownloadManager.setWifiOnly(intent.getBooleanExtra("is_wifi_only", false));
            break;
        case TYPE_ADD:
            mDownloadManager.addTask(intent.getStringExtra("id"), intent.getStringExtra("path"),
                    intent.getStringExtra("file_name"), intent.getStringExtra("url"));
            break;
        case TYPE_PAUSE:
            mDownloadManager.pauseTask(intent.getStringExtra("id"));
            break;
        case TYPE_CANCEL:
            mDownloadManager.cancelTask(intent.getStringExtra("id"));
            break;
        default:
            break;
        }
        return START_NOT_STICKY;
    }
}
