/*
 * Keeps a queue of HTTP downloads keyed by id and runs them on plain threads, up to a configurable
 * limit. A task goes from addTask into waitingIds; schedule moves it into runningIds and starts a
 * thread running download, which writes the file and posts finished back to the main thread, where
 * the slot is freed and schedule runs again. The maps, queue and running set are changed by the
 * commands, the receiver and finished, while each HHDownloadTaskInfo is shared with its thread,
 * which polls its status to know when to stop. configure should come before addTask, since the
 * root path is joined to a task's path when it is added.
 */
package tv.renvalio.hhdownloadmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;
import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

/**
 * Downloads files over HTTP for HHDownloadService. Added tasks wait in a queue; at most
 * maxThreadCount of them run at once, each on its own thread, resuming from the bytes already on
 * disk. Every event goes to all listeners on the main thread. The tasks and their statuses change
 * on the main thread only, so a listener reads a status that holds while it handles the event;
 * download threads only fill in sizes and post their end.
 */
public class HHDownloadManager {
    /**
     * WAITING is queued and RUNNING has a thread; finished sets COMPLETE, IO_ERROR or REFUSED, the
     * commands set PAUSED and CANCELED, and lost Wi-Fi turns RUNNING back into WAITING.
     */
    static final int STATUS_WAITING = 0;
    static final int STATUS_RUNNING = 1;
    static final int STATUS_PAUSED = 2;
    static final int STATUS_COMPLETE = 3;
    static final int STATUS_CANCELED = 4;
    static final int STATUS_IO_ERROR = 5;
    static final int STATUS_REFUSED = 6;

    /**
     * AppRun.reset in the tests clears this field by its name through reflection, so renaming it
     * breaks them.
     */
    private static HHDownloadManager instance = null;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Iteration walks a snapshot, so a listener may add or remove listeners while an event is
     * being sent.
     */
    private final CopyOnWriteArrayList<HHDownloadManagerListener> listeners = new CopyOnWriteArrayList<HHDownloadManagerListener>();
    /**
     * Only cancelTask removes an entry; paused, completed and failed tasks stay, so addTask with
     * the same id reuses the info.
     */
    private final Map<String, HHDownloadTaskInfo> tasks = new HashMap<String, HHDownloadTaskInfo>();
    private final LinkedList<String> waitingIds = new LinkedList<String>(); // 等待下载的任务
    /**
     * An id stays here until finished runs, even after a pause or cancel, so a thread still
     * winding down keeps its slot and holds back a second run of the same id.
     */
    private final Set<String> runningIds = new HashSet<String>(); // 下载线程尚未结束的任务
    /**
     * Lowering it stops nothing: with 3 running and a new limit of 1, nothing starts until all 3
     * have ended.
     */
    private int maxThreadCount = 1;
    /**
     * Joined by plain concatenation in addTask, so it must end in a separator: "root/" and "a3/"
     * give "root/a3/".
     */
    private String rootPath = "";
    private boolean wifiOnly = false;
    /**
     * Set when the no-Wi-Fi message goes out and cleared once downloads may run, so one outage
     * sends one message.
     */
    private boolean waitingForWifi = false;

    private HHDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        // A change of connection starts waiting downloads, or stops running ones when Wi-Fi is lost.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts are delivered on the main thread, so schedule runs here
                // on the same thread as the commands.
                schedule();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Later calls ignore their context; only the first one builds the manager.
     */
    public static synchronized HHDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new HHDownloadManager(context);
        }
        return instance;
    }

    public void addListener(HHDownloadManagerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(HHDownloadManagerListener listener) {
        listeners.remove(listener);
    }

    void configure(int maxThreadCount, String rootPath) {
        this.maxThreadCount = maxThreadCount;
        this.rootPath = rootPath;
        schedule();
    }

    void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        schedule();
    }

    // An id that is already known starts again, from the bytes its file has on disk.
    void addTask(String id, String path, String fileName, String url) {
        HHDownloadTaskInfo info = tasks.get(id);
        if (info == null) {
            info = new HHDownloadTaskInfo();
            info.setId(id);
            tasks.put(id, info);
        }
        info.setPath(rootPath + path);
        info.setFilename(fileName);
        info.setUrl(url);
        // A completed task added again downloads again; if its whole file is on disk and the
        // server answers the Range request with 416, it ends complete without reading data.
        info.setCompleted(false);
        info.setStatus(STATUS_WAITING);
        if (!waitingIds.contains(id)) {
            waitingIds.add(id);
        }
        // Listeners see WAITING first; schedule marking it RUNNING sends no event of its own.
        notifyProgress(info);
        schedule();
    }

    // A running download stops at its next read.
    void pauseTask(String id) {
        HHDownloadTaskInfo info = tasks.get(id);
        if (info != null && (info.getStatus() == STATUS_WAITING || info.getStatus() == STATUS_RUNNING)) {
            // A running task's thread sees PAUSED at its next read and ends; finished then leaves
            // the status alone because it is no longer RUNNING.
            waitingIds.remove(id);
            info.setStatus(STATUS_PAUSED);
            notifyProgress(info);
        }
    }

    // The file is deleted once no thread writes it any more.
    void cancelTask(String id) {
        // Removing the entry first lets the id be added again at once; schedule still holds that
        // new task back while the old thread's id is in runningIds.
        HHDownloadTaskInfo info = tasks.remove(id);
        if (info == null) return;
        waitingIds.remove(id);
        info.setStatus(STATUS_CANCELED);
        // With a thread still writing, deletion waits for finished, which sees CANCELED on the
        // info that thread holds.
        if (!runningIds.contains(id)) {
            deleteCanceled(info);
        }
    }

    private void deleteCanceled(final HHDownloadTaskInfo info) {
        new File(info.getPath(), info.getFilename()).delete();
        notifyListeners(new Event() {
            public void send(HHDownloadManagerListener listener) {
                listener.onDownloadTaskCanceled(info);
            }
        });
    }

    // Starts waiting downloads while fewer than maxThreadCount threads run.
    private void schedule() {
        // Running downloads are marked WAITING; their threads stop at the next read, finished
        // leaves them queued, and they resume from the bytes on disk when Wi-Fi returns.
        if (wifiOnly && !NetworkUtils.isWifiConnected(context)) {
            for (String id : runningIds) {
                HHDownloadTaskInfo info = tasks.get(id);
                // Paused and canceled tasks whose threads are still ending are skipped; a canceled
                // one has no entry any more, hence the null check.
                if (info != null && info.getStatus() == STATUS_RUNNING) {
                    info.setStatus(STATUS_WAITING);
                    // Put at the front so they restart before newer tasks; among themselves the
                    // order is the HashSet's.
                    waitingIds.addFirst(id);
                }
            }
            if (!waitingIds.isEmpty() && !waitingForWifi) {
                waitingForWifi = true;
                notifyListeners(new Event() {
                    public void send(HHDownloadManagerListener listener) {
                        listener.onDownloadManagerError("No Wi-Fi: downloads wait, as they are set to Wi-Fi only");
                    }
                });
            }
            return;
        }
        waitingForWifi = false;
        Iterator<String> iterator = waitingIds.iterator();
        while (runningIds.size() < maxThreadCount && iterator.hasNext()) {
            String id = iterator.next();
            if (runningIds.contains(id)) continue; // its previous run has not stopped yet
            iterator.remove();
            runningIds.add(id);
            // Every queued id has an entry: only addTask and the Wi-Fi branch queue ids, both from
            // tasks, and cancelTask removes an id from both.
            final HHDownloadTaskInfo info = tasks.get(id);
            info.setStatus(STATUS_RUNNING);
            new Thread() {
                @Override
                public void run() {
                    download(info);
                }
            }.start();
        }
    }

    // Runs on a download thread while the status stays STATUS_RUNNING.
    private void download(final HHDownloadTaskInfo info) {
        boolean done = false;
        String refusal = null;
        HttpURLConnection connection = null;
        try {
            StorageUtils.mkdir(info.getPath());
            File file = new File(info.getPath(), info.getFilename());
            // length() is 0 when there is no file, so only existing bytes send a Range header:
            // 1000 bytes on disk ask for "bytes=1000-".
            long previous = file.length();
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (previous > 0) {
                connection.setRequestProperty("Range", "bytes=" + previous + "-");
            }
            int code = connection.getResponseCode();
            // Counts this run's bytes only; earlier runs are in previousFileSize.
            info.setDownloadSize(0);
            if (code == 416) { // the file on disk is already whole
                info.setPreviousFileSize(previous);
                info.setTotalSize(previous);
                done = true;
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                refusal = String.valueOf(code);
            } else {
                // A 200 means the Range header was ignored; previous 0 makes the stream below
                // overwrite instead of append.
                if (code == HttpURLConnection.HTTP_OK) previous = 0; // the server sends the whole file
                // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE;
                // the total then stays 0 until the end. A 206 with 4000 bytes after 1000 on disk
                // gives 5000.
                long length = connection.getContentLength();
                info.setPreviousFileSize(previous);
                info.setTotalSize(length < 0 ? 0 : previous + length);
                notifyProgress(info);
                InputStream in = connection.getInputStream();
                int count = 0;
                try (OutputStream out = new FileOutputStream(file, previous > 0)) {
                    byte[] buffer = new byte[8192];
                    long notified = System.currentTimeMillis();
                    // The status is checked before each read, so a pause, cancel or Wi-Fi stop
                    // takes effect after one buffer or one read timeout; count then holds the last
                    // read size, not -1.
                    while (info.getStatus() == STATUS_RUNNING && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        info.setDownloadSize(info.getDownloadSize() + count);
                        if (System.currentTimeMillis() - notified >= 500) {
                            notified = System.currentTimeMillis();
                            notifyProgress(info);
                        }
                    }
                }
                long size = previous + info.getDownloadSize();
                // A stream that ends short fails: 4200 of 5000 bytes throws, and the 4200 bytes
                // stay on disk for a later resume.
                if (count == -1 && info.getTotalSize() > size) {
                    throw new IOException("Connection closed after " + size + " of " + info.getTotalSize() + " bytes");
                }
                info.setTotalSize(Math.max(info.getTotalSize(), size));
                // A loop left by a status change leaves done false, which finished ignores since
                // the status is not RUNNING.
                done = count == -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        final boolean completed = done;
        final String refused = refusal;
        // Posting keeps finished in order with the commands that change statuses.
        handler.post(new Runnable() {
            @Override
            public void run() {
                finished(info, completed, refused);
            }
        });
    }

    private void finished(final HHDownloadTaskInfo info, boolean done, final String refusal) {
        // Removing first frees the slot for the schedule call at the end.
        runningIds.remove(info.getId());
        if (info.getStatus() == STATUS_CANCELED) {
            deleteCanceled(info);
        } else if (info.getStatus() == STATUS_RUNNING) { // not paused or sent back to wait meanwhile
            if (refusal != null) {
                // A refusal sends only the error event, not a progress change.
                info.setStatus(STATUS_REFUSED);
                notifyListeners(new Event() {
                    public void send(HHDownloadManagerListener listener) {
                        listener.onDownloadTaskError(info, refusal);
                    }
                });
            } else {
                info.setCompleted(done);
                info.setStatus(done ? STATUS_COMPLETE : STATUS_IO_ERROR);
                notifyProgress(info);
            }
        }
        // Fills the freed slot, and restarts this id if it was queued again while its thread ran.
        schedule();
    }

    // Called on the main thread, or posted there by a download thread.
    private void notifyProgress(final HHDownloadTaskInfo info) {
        // Listeners get the live info, so a posted event may show newer sizes than when it was
        // posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyProgress(info);
                }
            });
            return;
        }
        for (HHDownloadManagerListener listener : listeners) {
            listener.onDownloadTaskProgressChanged(info);
        }
    }

    private void notifyListeners(Event event) {
        for (HHDownloadManagerListener listener : listeners) {
            event.send(listener);
        }
    }

    private interface Event {
        void send(HHDownloadManagerListener listener);
    }
}
