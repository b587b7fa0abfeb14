/*
 * Lists offline video downloads grouped by anime, with device storage usage and an edit mode for
 * deleting all of one anime's downloads. onStart rebuilds the groups from VideoDownloadManager's
 * task list and starts a one-second timer on handler that pushes the same list into the adapter
 * again, and onStop cancels that timer. Between onResume and onPause the activity is a download
 * listener, and progress callbacks swap updated task objects into that list so the next tick shows
 * them. Tapping a row opens AnimeDownloadManagerActivity for that anime, or in edit mode asks to
 * delete it.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.download.AnimeDownloadTaskInfo;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadManager;
import in.renvalio.Yuki.tablet.download.VideoDownloadManagerListener;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

public class MineDownloadActivity extends BaseActivity implements VideoDownloadManagerListener {
    private TextView editBtn;
    private ListView listView;
    private MineDownloadedListAdapter adapter;
    private TextView storageText;
    private ProgressBar progressBar;
    /**
     * When true, row taps open the delete dialog instead of the anime's download page. Only
     * showEdit toggles it.
     */
    private boolean editable = false;
    /**
     * This list is built in onStart and shared by the refresh timer and the progress callback,
     * which read it and change its groups in place.
     */
    private List<AnimeDownloadTaskInfo> animeDownloadTaskInfos;
    private final Handler handler = new Handler(); // runs the refresh timer from onStart to onStop

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mine_download);

        TrackUtil.trackPageView("mine-download");

        initLayout();
    }

    private void initLayout() {
        // title
        TextView title = (TextView) findViewById(R.id.naviTextView);
        title.setText("离线缓存");
        title.setTypeface(FontUtil.getLTHTypeface());

        listView = (ListView) findViewById(R.id.listView);
        storageText = (TextView) findViewById(R.id.storageText);
        editBtn = (TextView) findViewById(R.id.naviRightBtn);
        editBtn.setTypeface(FontUtil.getLTHTypeface());
        editBtn.setText("编辑");
        editBtn.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        fetchStorageInfo();
        adapter = new MineDownloadedListAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackUtil.trackEvent("mine-download", "anime.download_manager.click");
                // The item is cast straight to AnimeDownloadTaskInfo, the type of every element
                // handed to the adapter in onStart.
                final AnimeDownloadTaskInfo animeDownloadTaskInfo = (AnimeDownloadTaskInfo) listView
                        .getItemAtPosition(position);
                if (editable) {
                    showDeleteWindow(animeDownloadTaskInfo);
                } else {
                    Intent intent = new Intent(MineDownloadActivity.this,
                            AnimeDownloadManagerActivity.class);
                    intent.putExtra("naviTitle", animeDownloadTaskInfo.getAnimeName());
                    intent.putExtra("animeId", animeDownloadTaskInfo.getAnimeId());
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.naviBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEdit();
            }
        });
    }

    private void showDeleteWindow(final AnimeDownloadTaskInfo downloadTaskInfo) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("主人确定要删除?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row leaves the adapter at once. The deletion itself is left to
                        // VideoDownloadService, which gets one DELETE command carrying the id of
                        // each video.
                        adapter.removeItem(downloadTaskInfo);
                        if (downloadTaskInfo != null) {
                            for (VideoDownloadTaskInfo taskInfo : downloadTaskInfo
                                    .getVideoDownloadTaskInfos()) {
                                Intent intent = new Intent(MineDownloadActivity.this,
                                        VideoDownloadService.class);
                                intent.putExtra("command", Constant.Command.DELETE);
                                intent.putExtra("videoId", taskInfo.getVideoId());
                                startService(intent);
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void showEdit() {
        // The label names the action the next tap performs: the done label while editing, the edit
        // label otherwise.
        if (editable) {
            editBtn.setText("编辑");
        } else {
            editBtn.setText("完成");
        }
        editable = !editable;
        adapter.setEditable(editable);
    }

    private void fetchStorageInfo() {
        long avaliableMemory = StorageUtils.getAvailableExternalMemorySize();
        long totalMemory = StorageUtils.getTotalExternalMemorySize();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("可用空间：")
                .append(Formatter.formatFileSize(this, avaliableMemory)).append("，总空间：")
                .append(Formatter.formatFileSize(this, totalMemory));
        storageText.setText(stringBuilder.toString());
        // This gives the free share of external storage as a whole percent, with the
        // multiplication before the long division so small ratios are not cut to zero. For
        // example, 8000 MB free of 32000 MB gives 800000 / 32000 = 25.
        progressBar.setProgress((int) (avaliableMemory * 100 / totalMemory));
    }

    @Override
    public void onStart() {
        super.onStart();
        List<VideoDownloadTaskInfo> allVideoDownloadTaskInfos = VideoDownloadManager
                .getInstance(this).getAllTaskInfos();
        // The map is keyed by anime id, so the videos of one anime collect into a single group.
        HashMap<String, AnimeDownloadTaskInfo> animeDownloadTaskInfoHashMap = new HashMap<String, AnimeDownloadTaskInfo>();

        String animeId;
        String animeName;
        String animeImageUrl;
        Image animeImage;
        AnimeDownloadTaskInfo animeDownloadTaskInfo;
        for (VideoDownloadTaskInfo videoDownloadTaskInfo : allVideoDownloadTaskInfos) {
            animeId = videoDownloadTaskInfo.getAnimeId();
            animeName = videoDownloadTaskInfo.getAnimeName();
            animeImageUrl = videoDownloadTaskInfo.getAnimeImageUrl();
            animeImage = new Image();
            animeImage.setUrl(animeImageUrl);
            // Only the first video seen for an anime supplies the group's name and image; later
            // videos only join its list. For example, tasks A1, B1, A2, where A1 and A2 belong to
            // anime a, yield group a with [A1, A2] and group b with [B1].
            if (!animeDownloadTaskInfoHashMap.containsKey(animeId)) {
                animeDownloadTaskInfo = new AnimeDownloadTaskInfo();
                animeDownloadTaskInfo.setAnimeId(animeId);
                animeDownloadTaskInfo.setAnimeName(animeName);
                animeDownloadTaskInfo.setAnimeImage(animeImage);
                animeDownloadTaskInfoHashMap.put(animeId, animeDownloadTaskInfo);
            }
            animeDownloadTaskInfo = animeDownloadTaskInfoHashMap.get(animeId);
            animeDownloadTaskInfo.getVideoDownloadTaskInfos().add(videoDownloadTaskInfo);
        }

        animeDownloadTaskInfos = new ArrayList<AnimeDownloadTaskInfo>();
        // The group order follows HashMap iteration, not the order of the task list, so it is not
        // fixed.
        Iterator<AnimeDownloadTaskInfo> it = animeDownloadTaskInfoHashMap.values().iterator();
        while (it.hasNext()) {
            animeDownloadTaskInfo = it.next();
            animeDownloadTaskInfos.add(animeDownloadTaskInfo);
        }

        adapter.setListData(animeDownloadTaskInfos);

        // 定时刷新整个任务列表
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself first, which keeps it running every 1000 ms
                // until onStop clears the handler. Each tick resubmits the same list object that
                // the progress callback changes in place.
                handler.postDelayed(this, 1000);
                adapter.setListData(animeDownloadTaskInfos);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // A null token removes every pending callback and message, which stops the self-reposting
        // refresh runnable.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDownloadManagerError(String error) {
    }

    @Override
    public void onVideoDownloadTaskProgressChanged(VideoDownloadTaskInfo downloadTaskInfo) {
        // The method matches the anime by id, then the video task by equals, and overwrites that
        // slot with the incoming object. It does not touch the adapter; the timer shows the change
        // on its next tick.
        for (AnimeDownloadTaskInfo animeDownloadTaskInfo : animeDownloadTaskInfos) {
            if (animeDownloadTaskInfo.getAnimeId().equals(downloadTaskInfo.getAnimeId())) {
                for (VideoDownloadTaskInfo aVideoDownloadTaskInfo : animeDownloadTaskInfo
                        .getVideoDownloadTaskInfos()) {
                    if (aVideoDownloadTaskInfo.equals(downloadTaskInfo)) {
                        // indexOf also compares with equals, so it returns the first element equal
                        // to the incoming task.
                        Integer index = animeDownloadTaskInfo.getVideoDownloadTaskInfos().indexOf(
                                aVideoDownloadTaskInfo);
                        animeDownloadTaskInfo.getVideoDownloadTaskInfos().set(index,
                                downloadTaskInfo);
                        // This break ends only the search inside one anime's list; the outer loop
                        // still checks the remaining groups.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onVideoDownloadTaskFinished(VideoDownloadTaskInfo downloadTaskInfo) {
    }

    @Override
    public void onVideoDownloadTaskCanceled(VideoDownloadTaskInfo downloadTaskInfo) {
    }

    @Override
    public void onVideoDownloadTaskError(VideoDownloadTaskInfo downloadTaskInfo, String errorMsg) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener lives from onResume to onPause, a shorter span than the timer's onStart to
        // onStop. Progress updates therefore stop while the screen is paused, but the list keeps
        // refreshing until onStop.
        VideoDownloadManager.getInstance(this).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VideoDownloadManager.getInstance(this).addListener(this);
    }
}
