/*
 * Downloads one episode as a sequence of sections. start() registers this object with the network
 * manager and the download manager, then requests the episode's play info. On success it works
 * through the sections in order from currentDownloadingSection. A section with a URL goes straight
 * to the download service; a section with only a parse script first runs in a WebView, whose
 * JavaScript calls back with the URL. Progress and finish callbacks advance the index or call
 * finish(), and the task info is rewritten as JSON after most state changes.
 */
package in.renvalio.Yuki.tablet.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import in.renvalio.Yuki.tablet.api.VideoDownloadInfoApi;
import in.renvalio.Yuki.tablet.data.VideoParseResult;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoSection;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;
import tv.renvalio.hhdownloadmanager.service.HHDownloadManager;
import tv.renvalio.hhdownloadmanager.service.HHDownloadManagerListener;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;
import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

/**
 * Listens both to API results and to download-manager events; the API callback checks for its own
 * API object, and the progress and finish callbacks check section IDs, before changing any state.
 */
public class VideoDownloadTask implements NetworkMgr.OnApiCallFinishedListener, HHDownloadManagerListener {
    /**
     * Name of the JSON snapshot of taskInfo that updateTaskInfoFile writes into this episode's
     * folder under the download-info root.
     */
    public static final String INFO_FILE_NAME = "video_info.json";
    /**
     * Created for each section that needs script parsing; kept so JavaScriptHandler can turn
     * JavaScript off once a result arrives.
     */
    private WebView directParseWebView;
    private final Context context;
    private final VideoDownloadTaskInfo taskInfo;
    private final VideoDownloadTaskListener mTaskListener;
    private VideoDownloadInfoApi videoDownloadInfoApi;

    /**
     * Sits under getDownloadInfoPath() plus the episode path, apart from the video files under
     * taskInfo.getBasePath(); init() creates that folder, so it should run before the first write.
     */
    private File jsonFile;

    /**
     * With no listener, finish and progress events are only saved to the JSON file, not reported.
     */
    public VideoDownloadTask(Context context, VideoDownloadTaskInfo taskInfo) {
        this(context, taskInfo, null);
    }

    public VideoDownloadTask(Context context, VideoDownloadTaskInfo taskInfo, VideoDownloadTaskListener listener) {
        this.context = context;
        this.taskInfo = taskInfo;
        this.mTaskListener = listener;

        this.videoDownloadInfoApi = new VideoDownloadInfoApi();

        jsonFile = new File(VideoDownloadUtils.getDownloadInfoPath() + taskInfo.getPath(),
                INFO_FILE_NAME);
    }

    /**
     * Creates the video folder and the info folder, each with an episode subfolder, then writes
     * the first JSON snapshot; if any folder fails it logs and returns without tracking or
     * writing.
     */
    public void init() {
        try {
            String videoFolder = taskInfo.getBasePath();
            StorageUtils.mkdir(videoFolder);
            StorageUtils.mkdir(videoFolder + taskInfo.getPath());
            StorageUtils.mkdir(VideoDownloadUtils.getDownloadInfoPath());
            StorageUtils.mkdir(VideoDownloadUtils.getDownloadInfoPath() + taskInfo.getPath());
        } catch (IOException e) {
            Log.i("light", "create folder failed.");
            return;
        }
        TrackUtil.trackEvent("VideoDownloadTask", "init");
        updateTaskInfoFile();
    }

    /**
     * Listeners are added before the request is sent so its result is not missed; the quality is
     * passed to the API only when it is not null.
     */
    protected void start() {
        System.out.println("VideoDownloadTask start.");

        TrackUtil.trackEvent("VideoDownloadTask", "start");
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        HHDownloadManager.getInstance(context).addListener(this);
        videoDownloadInfoApi.setVideoId(taskInfo.getVideoId());
        if (taskInfo.getQualityType() != null) {
            videoDownloadInfoApi.setQuality(taskInfo.getQualityType());
        }
        NetworkMgr.getInstance().startSync(videoDownloadInfoApi);
    }

    /**
     * Starts the section at currentDownloadingSection: an already completed recorded download is
     * skipped through onDownloadTaskFinished, a section without a URL but with a script is parsed
     * in a WebView, and anything else goes to the download service. The lint warning is suppressed
     * because the parse path needs JavaScript on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void startCurrentSectionDownloadTask() {
        updateTaskInfoFile();
        // check if section already downloaded completed.
        if (taskInfo.getSectionTaskInfos().size() > taskInfo.currentDownloadingSection) {
            HHDownloadTaskInfo sectionTaskInfo = taskInfo.getSectionTaskInfos().get(taskInfo.currentDownloadingSection);
            if (sectionTaskInfo.isCompleted()) {
                Log.i("light", "startCurrentSectionDownloadTask directly complete: " + taskInfo.currentDownloadingSection);
                // Goes through the normal finished path, which advances the index or calls
                // finish(), so sections already on disk are passed over on restart.
                onDownloadTaskFinished(sectionTaskInfo);
                return;
            }
        }
        VideoPlayInfo videoPlayInfo = taskInfo.getVideoPlayInfo();
        // Needs the play info stored by onApiCallFinished, and the index must fall within its
        // sections array.
        VideoSection currentSection = videoPlayInfo.getSections()[taskInfo.currentDownloadingSection];
        // check direct parse script
        if (currentSection.getVideoUrl() == null && currentSection.getDirectParseScript() != null) {
            String host = currentSection.getDirectParseHost();
            if (host == null) {
                host = "";
            }
            String script = currentSection.getDirectParseScript();
            Log.i("light", "start parse: " + host + "," + script);
            directParseWebView = new WebView(context);
            // The page script reaches JavaScriptHandler.setResult under the name AndroidUtils.
            directParseWebView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
            directParseWebView.getSettings().setJavaScriptEnabled(true);
            // The script text is loaded as an HTML document, with the host, or an empty string, as
            // its base URL.
            directParseWebView.loadDataWithBaseURL(host, script, "text/html", "utf-8", script);
        } else {
            Intent intent = new Intent(context, HHDownloadService.class);
            intent.putExtra("type", 6);
            // This ID is what isOwnSection matches later; e.g. anime 12, episode 3, section number
            // 2 gives 12-3-2. It uses the section's number, not the array index.
            intent.putExtra("id", "" + taskInfo.getAnimeId() + "-" + taskInfo.getEpNumber() + "-" + currentSection.getNumber());
            intent.putExtra("path", taskInfo.getPath());
            // Each section file is named by its section number inside the episode path folder.
            intent.putExtra("file_name", "" + currentSection.getNumber());
            intent.putExtra("url", currentSection.getVideoUrl());
            context.startService(intent);
        }
    }

    /**
     * If a recorded section is incomplete, its index becomes current and it restarts instead of
     * finishing. Only when every recorded section is complete does the task mark itself completed,
     * save, notify the listener and unregister.
     */
    private void finish() {
        Log.i("light", "VideoDownloadTask Finish.");
        // check if all parts are really downloaded.
        for (HHDownloadTaskInfo sectionTaskInfo : taskInfo.getSectionTaskInfos()) {
            if (!sectionTaskInfo.isCompleted()) {
                taskInfo.currentDownloadingSection = taskInfo.getSectionTaskInfos().indexOf(sectionTaskInfo);
                Log.i("light", "finish not complete: " + taskInfo.currentDownloadingSection);
                startCurrentSectionDownloadTask();
                return;
            }
        }

        TrackUtil.trackEvent("VideoDownloadTask", "finish");
        taskInfo.setCompleted(true);
        updateTaskInfoFile();

        if (mTaskListener != null) {
            mTaskListener.finishDownload(this);
        }
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        HHDownloadManager.getInstance(context).removeListener(this);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Responses to other API objects are ignored.
        if (response.getApi().equals(videoDownloadInfoApi)) {
            if (response.isSucceeded() && response.getData() != null) {
                VideoPlayInfo videoPlayInfo = (VideoPlayInfo) response.getData();
                taskInfo.setVideoPlayInfo(videoPlayInfo);
                // sectionCount lets getTotalSize estimate the episode size before every section
                // has reported one.
                taskInfo.setSectionCount(videoPlayInfo.getSections().length);
                updateTaskInfoFile();
                System.out.println("VideoDownloadTask onApiCallFinished: " + videoPlayInfo.getSections().length);
                // Downloading starts only if the first section has a URL or a parse script;
                // otherwise the play info is just saved and nothing else happens.
                if (videoPlayInfo.getSections().length > 0 &&
                        (videoPlayInfo.getSections()[0].getVideoUrl() != null ||
                                videoPlayInfo.getSections()[0].getDirectParseScript() != null)) {
                    startCurrentSectionDownloadTask();
                }
            } else {
                // No retry is made here.
                Log.i("light", "VideoDownloadTask onApiCallFinished error.");
            }
        }
    }

    @Override
    public void onDownloadTaskProgressChanged(HHDownloadTaskInfo downloadTaskInfo) {
        // Events for other episodes are dropped by ID before any state changes.
        if (!isOwnSection(downloadTaskInfo)) {
            TrackUtil.trackEvent("VideoDownloadTask", "onDownloadTaskProgressChanged wrongVideoDownloadTask");
            return;
        }
        // Logs about one progress event in a hundred.
        if (new Random().nextInt(100) == 0) {
            Log.i("light", "onDownloadTaskProgressChanged: " +
                    downloadTaskInfo.getStatus() + "," + downloadTaskInfo.getId() + "," + downloadTaskInfo.getFilename() +
                    "," + downloadTaskInfo.getPath()+ "," + downloadTaskInfo.getTotalSize() + "," + downloadTaskInfo.getDownloadSize() +
                    "," + downloadTaskInfo.getUrl());
        }

        // status 5: io error, retry the current section
        if (downloadTaskInfo.getStatus() == 5) {
            TrackUtil.trackEvent("VideoDownloadTask", "retry_because_of_io_error");
            Log.i("light", "retry because of io error.");
            // Restarts the same index without changing it; if that section's recorded info is
            // already complete, it is skipped instead.
            startCurrentSectionDownloadTask();
        } else {
            // The first event for a section appends its record, so the list order follows the
            // order in which sections first report. Later events replace the stored record only
            // while its total size is still 0.
            if (!taskInfo.getSectionTaskInfos().contains(downloadTaskInfo)) {
                taskInfo.getSectionTaskInfos().add(downloadTaskInfo);
                updateTaskInfoFile();
            } else {
                Integer index = taskInfo.getSectionTaskInfos().indexOf(downloadTaskInfo);
                HHDownloadTaskInfo sectionTaskInfo = taskInfo.getSectionTaskInfos().get(index);
                if (sectionTaskInfo.getTotalSize() == 0) {
                    taskInfo.getSectionTaskInfos().set(index, downloadTaskInfo);
                }
            }
            // Status 3 is handled like onDownloadTaskFinished: advance to the next section, or
            // call finish() after the last; e.g. with 4 sections, index 3 is the last.
            if (downloadTaskInfo.getStatus() == 3) {
                if (taskInfo.currentDownloadingSection < taskInfo.getVideoPlayInfo().getSections().length - 1) {
                    taskInfo.currentDownloadingSection++;
                    startCurrentSectionDownloadTask();
                } else {
                    finish();
                }
            } else {
                // Every other status is passed on to the listener as progress, if a listener is
                // set.
                if (mTaskListener != null) {
                    mTaskListener.updateProcess(this);
                }
            }
        }
    }

    @Override
    public void onDownloadTaskFinished(HHDownloadTaskInfo downloadTaskInfo) {
        Log.i("light", "onDownloadTaskFinished: " +
                downloadTaskInfo.getStatus() + "," + downloadTaskInfo.getId() + "," + downloadTaskInfo.getFilename() +
                "," + downloadTaskInfo.getPath() + "," + downloadTaskInfo.getTotalSize() + "," + downloadTaskInfo.getDownloadSize());
        // Finished events for other episodes are only logged.
        if (!isOwnSection(downloadTaskInfo)) {
            return;
        }

        updateTaskInfoFile();
        // With N sections the index runs from 0 to N-1; after N-1 the task calls finish(), which
        // may still restart an incomplete section.
        if (taskInfo.currentDownloadingSection < taskInfo.getVideoPlayInfo().getSections().length - 1) {
            taskInfo.currentDownloadingSection++;
            startCurrentSectionDownloadTask();
        } else {
            finish();
        }
    }

    @Override
    public void onDownloadTaskCanceled(HHDownloadTaskInfo downloadTaskInfo) {
        Log.i("light", "onDownloadTaskCanceled: " +
                downloadTaskInfo.getStatus() + "," + downloadTaskInfo.getId() + "," + downloadTaskInfo.getFilename() +
                "," + downloadTaskInfo.getPath() + "," + downloadTaskInfo.getTotalSize() + "," + downloadTaskInfo.getDownloadSize());
        // A cancel only saves the current state; the index and the listeners stay as they are.
        updateTaskInfoFile();
    }

    @Override
    public void onDownloadTaskError(HHDownloadTaskInfo downloadTaskInfo, String errorCode) {
        // Errors are only logged and tracked; unlike status 5 in progress events, they start no
        // retry.
        Log.i("light", "onDownloadTaskError: " + downloadTaskInfo.getId() + "," + errorCode);
        TrackUtil.trackEvent("VideoDownloadTask", "onDownloadTaskError: " + errorCode);
    }

    @Override
    public void onDownloadManagerError(String event) {
        Log.i("light", "onDownloadManagerError: " + event);
        TrackUtil.trackEvent("VideoDownloadTask", "onDownloadManagerError: " + event);
    }

    /**
     * Synchronized so concurrent calls write the file one at a time; write errors are printed and
     * otherwise ignored.
     */
    public synchronized void updateTaskInfoFile() {
        if (jsonFile != null) try {
            DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValue(jsonFile, taskInfo);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the task paused and sends a type 3 request for the last recorded section's ID, which
     * is the most recently appended record. It then unregisters both listeners and saves.
     */
    public void pause() {
        if (taskInfo != null) {
            taskInfo.setPaused(true);
            if (taskInfo.getSectionTaskInfos() != null && taskInfo.getSectionTaskInfos().size() != 0) {
                HHDownloadTaskInfo hhDownloadTaskInfo = taskInfo.getSectionTaskInfos().get(taskInfo.getSectionTaskInfos().size() - 1);
                Intent intent = new Intent(context.getApplicationContext(), HHDownloadService.class);
                intent.putExtra("type", 3);
                intent.putExtra("id", hhDownloadTaskInfo.getId());
                context.startService(intent);
            }

            NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
            HHDownloadManager.getInstance(context).removeListener(this);
            updateTaskInfoFile();
        }
    }

    /**
     * Sends a type 4 request for each recorded section that has an ID, deletes the episode's video
     * and info folders, then unregisters both listeners.
     */
    public void delete() {
        if (taskInfo.getSectionTaskInfos() != null) {
            for (int i = 0; i < taskInfo.getSectionTaskInfos().size(); i++) {
                HHDownloadTaskInfo hhDownloadTaskInfo = taskInfo.getSectionTaskInfos().get(i);
                if (hhDownloadTaskInfo != null &&
                        !TextUtils.isEmpty(hhDownloadTaskInfo.getId())) {
                    Intent intent = new Intent(context, HHDownloadService.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("id", hhDownloadTaskInfo.getId());
                    context.startService(intent);
                    System.out.println("VideoDownloadTask cancel hhDownloadTaskInfo: " + hhDownloadTaskInfo.getId());
                }
            }
        }
        if (!TextUtils.isEmpty(taskInfo.getPath())) {
            try {
                System.out.println("VideoDownloadTask deleteDirectory: " + taskInfo.getBasePath() + taskInfo.getPath());
                FileUtils.deleteDirectory(new File(taskInfo.getBasePath() + taskInfo.getPath()));
                FileUtils.deleteDirectory(new File(VideoDownloadUtils.getDownloadInfoPath() + taskInfo.getPath()));
                System.out.println("VideoDownloadTask deleteDirectory.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        HHDownloadManager.getInstance(context).removeListener(this);
        System.out.println("VideoDownloadTask delete finished.");
    }

    public VideoDownloadTaskInfo getTaskInfo() {
        return taskInfo;
    }

    // Section downloads are named <animeId>-<epNumber>-<section number>.
    private boolean isOwnSection(HHDownloadTaskInfo downloadTaskInfo) {
        // Pattern.quote keeps the episode prefix literal and \d+ requires a numeric suffix; e.g.
        // anime 12, episode 3 accepts 12-3-7 but rejects 12-31-7 and 12-3-.
        return downloadTaskInfo.getId().matches(Pattern.quote(taskInfo.getAnimeId() + "-" + taskInfo.getEpNumber()) + "-\\d+");
    }

    /**
     * Exposed to the parse WebView as AndroidUtils; setResult receives the script's result as
     * JSON.
     */
    public class JavaScriptHandler {
        @JavascriptInterface
        public void setResult(final String result) {
            // Called on the JavaScript bridge thread; the task and its WebView are used on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Results that arrive before the play info has set a section count are
                        // dropped.
                        if (taskInfo.getSectionCount().intValue() > 0) {
                            VideoParseResult videoParseResult = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result, VideoParseResult.class);
                            if (!TextUtils.isEmpty(videoParseResult.getUrl())) {
                                // Storing the URL in the current section makes
                                // startCurrentSectionDownloadTask take the service path instead of
                                // parsing again, and the saved JSON includes the URL.
                                taskInfo.getVideoPlayInfo().getSections()[taskInfo.currentDownloadingSection].setVideoUrl(videoParseResult.getUrl());
                                startCurrentSectionDownloadTask();
                                updateTaskInfoFile();
                            }
                        }
                        if (directParseWebView != null) {
                            // Runs after each delivered result, even one with an empty URL or a
                            // zero section count.
                            directParseWebView.getSettings().setJavaScriptEnabled(false);
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
