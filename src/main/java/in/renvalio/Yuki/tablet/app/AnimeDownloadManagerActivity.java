/*
 * Shows the downloaded and downloading episodes of one anime, chosen by the "animeId" extra, and
 * lets the user select and delete them. onCreate filters every task from VideoDownloadManager on
 * that id into an AnimeDownloadTaskInfo and gives its episode list to the list adapter. Progress
 * callbacks from the manager replace matching entries in that same list, and a handler timer
 * pushes the list back into the adapter each second, so rows show current progress. Edit mode
 * detaches the activity from manager callbacks while the user collects rows into
 * deletedVideoDownloadTaskInfos, and the delete button sends one DELETE command per selected row
 * to VideoDownloadService. onDestroy stops the timer and detaches the listener.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.download.AnimeDownloadTaskInfo;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadManager;
import in.renvalio.Yuki.tablet.download.VideoDownloadManagerListener;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.RemarkReminderWindow;
import in.renvalio.Yuki.tablet.view.RoundImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

// 动画缓存主界面
public class AnimeDownloadManagerActivity extends BaseActivity
        implements AnimeDownloadManagerListAdapter.OnDeleteBtnPressedListener,
        VideoDownloadManagerListener {

    /**
     * Filters tasks in onCreate and in the manager callbacks, and builds the "anime/<id>" route;
     * if it is null, no task matches and the list starts empty.
     */
    private String animeId;
    /**
     * Holds the anime's name, cover and episode list; that list is the single data source shared
     * by the adapter, the refresh timer, the progress callback and the delete button.
     */
    private AnimeDownloadTaskInfo animeDownloadTaskInfo;

    /**
     * Page name passed as the first argument to every TrackUtil call in this activity.
     */
    private String prefix = "anime_download_manage";

    private ListView listView;
    private AnimeDownloadManagerListAdapter adapter;

    /**
     * Rows marked for deletion; created lazily by the getter and replaced by a new empty list
     * after each delete.
     */
    private ArrayList<VideoDownloadTaskInfo> deletedVideoDownloadTaskInfos;
    private Button deleteAllBtn;
    private final Handler handler = new Handler(); // runs the refresh timer until onDestroy

    /**
     * Part of the adapter's listener interface; the lazy creation means the adapter never gets
     * null, and it keeps the same instance until a delete replaces the field.
     */
    @Override
    public ArrayList<VideoDownloadTaskInfo> getDeletedVideoDownloadTaskInfos() {
        if (deletedVideoDownloadTaskInfos == null) {
            deletedVideoDownloadTaskInfos = new ArrayList<VideoDownloadTaskInfo>();
        }
        return deletedVideoDownloadTaskInfos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager singleton is always fetched with the application context rather than this
        // activity.
        final Context context = YukiApplication.getInstance();
        // Android requires requestWindowFeature to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_anime_download_manager);

        TrackUtil.trackPageView(prefix);

        // 接收Intent中的参数
        Bundle extras = getIntent().getExtras();
        animeId = (String)extras.get("animeId");
        String naviTitle = (String)extras.get("naviTitle");

        ImageView naviBackBtn = (ImageView)findViewById(R.id.naviBackBtn);
        naviBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭 Activity
                finish();
            }
        });

        // 显示番剧名字
        if (naviTitle != null) {
            TextView naviTextView = (TextView)findViewById(R.id.naviTextView);
            naviTextView.setTypeface(FontUtil.getLTHTypeface());
            naviTextView.setText(naviTitle);
        }

        final TextView rightBtn = (TextView)findViewById(R.id.naviRightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("编辑");
        // Toggles edit mode; the adapter null check only matters if the button is clicked before
        // the adapter is created further down in onCreate.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter == null) {
                    adapter = new AnimeDownloadManagerListAdapter(AnimeDownloadManagerActivity.this);
                }

                if (!adapter.isInEditMode()) {  // Entering Edit Mode
                    TrackUtil.trackEvent(prefix, "ep.delete_enter");

                    // While editing, progress callbacks stop, so entries in the shown list are not
                    // swapped for new objects while the user is selecting them; the one-second
                    // timer keeps running.
                    VideoDownloadManager.getInstance(context).removeListener(
                            AnimeDownloadManagerActivity.this);

                    rightBtn.setText("完成");
                    adapter.setInEditMode(true);

                    LinearLayout footerEntrance = (LinearLayout)findViewById(R.id.footerEntrance);
                    footerEntrance.setVisibility(View.GONE);
                    LinearLayout footerBtn = (LinearLayout)findViewById(R.id.footerBtn);
                    footerBtn.setVisibility(View.VISIBLE);
                } else {  // Exiting Edit Mode
                    TrackUtil.trackEvent(prefix, "ep.delete_done");
                    // Leaving edit mode reattaches the listener so progress updates resume; the
                    // current selection is kept, not cleared.
                    VideoDownloadManager.getInstance(context).addListener(
                            AnimeDownloadManagerActivity.this);
                    rightBtn.setText("编辑");
                    adapter.setInEditMode(false);

                    LinearLayout footerEntrance = (LinearLayout)findViewById(R.id.footerEntrance);
                    footerEntrance.setVisibility(View.VISIBLE);
                    LinearLayout footerBtn = (LinearLayout)findViewById(R.id.footerBtn);
                    footerBtn.setVisibility(View.GONE);
                }
                // Redraws the rows so they reflect the new edit-mode state.
                adapter.notifyDataSetChanged();
            }
        });

        LinearLayout footerEntrance = (LinearLayout)findViewById(R.id.footerEntrance);
        footerEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtil.trackEvent(prefix, "anime.enter.btn.click");
                // For example, an animeId of "123" opens the route "anime/123" through Routable's
                // shared router.
                String url = "anime/" + animeId;
                Router.sharedRouter().open(url);
            }
        });

        // 根据传入参数初始化该番剧的缓存信息
        animeDownloadTaskInfo = new AnimeDownloadTaskInfo();
        animeDownloadTaskInfo.setAnimeId(animeId);
        VideoDownloadManager videoDownloadManager =
                VideoDownloadManager.getInstance(context);
        List<VideoDownloadTaskInfo> taskInfos =
                videoDownloadManager.getAllTaskInfos();
        // Name and image URL are copied only while still null, so they come from the first
        // matching task that has them; with five tasks of which two match, the list gets exactly
        // those two, in manager order.
        for (VideoDownloadTaskInfo videoDownloadTaskInfo : taskInfos) {
            if (videoDownloadTaskInfo.getAnimeId().equals(animeId)) {
                if (animeDownloadTaskInfo.getAnimeName() == null) {
                    String animeName = videoDownloadTaskInfo.getAnimeName();
                    animeDownloadTaskInfo.setAnimeName(animeName);
                }
                if (animeDownloadTaskInfo.getAnimeImage() == null) {
                    String imageUrl = videoDownloadTaskInfo.getAnimeImageUrl();
                    Image image = new Image();
                    image.setUrl(imageUrl);
                    animeDownloadTaskInfo.setAnimeImage(image);
                }
                animeDownloadTaskInfo.getVideoDownloadTaskInfos()
                        .add(videoDownloadTaskInfo);
            }
        }

        // 显示封面
        RoundImageView imageView = (RoundImageView)findViewById(R.id.imageView);
        // If no task matched, imageUrl stays null and Picasso shows only the placeholder.
        String imageUrl = null;
        Image image = animeDownloadTaskInfo.getAnimeImage();
        if (image != null) {
            // The view's layout-param width and height are passed to getUrl so the requested image
            // fits the cover view.
            int w = imageView.getLayoutParams().width;
            int h = imageView.getLayoutParams().height;
            imageUrl = image.getUrl(w, h);
        }
        Picasso.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(imageView);

        // 显示标题
        TextView titleView = (TextView)findViewById(R.id.titleView);
        titleView.setText(animeDownloadTaskInfo.getAnimeName());

        // 全选or全部取消
        final Button allSelectedBtn = (Button)findViewById(R.id.chooseAllBtn);
        allSelectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state records whether "select all" is active; pressing it
                // again clears the whole selection.
                if (allSelectedBtn.isSelected()) {
                    allSelectedBtn.setSelected(false);
                    allSelectedBtn.setText("全选");
                    deletedVideoDownloadTaskInfos.clear();
                    TrackUtil.trackEvent(prefix, "ep.delete_all");
                } else {
                    allSelectedBtn.setSelected(true);
                    allSelectedBtn.setText("全部取消");
                    // Selecting all replaces the selection with every row the adapter holds.
                    // Deselecting clears the selection entirely.
                    deletedVideoDownloadTaskInfos.clear();
                    // For example, with five rows the delete button then reads "删除 (5)" after
                    // setupDeleteBtn runs below.
                    deletedVideoDownloadTaskInfos.addAll(adapter.getVideoDownloadTaskInfos());
                }
                adapter.notifyDataSetChanged();
                setupDeleteBtn();
            }
        });

        deleteAllBtn = (Button)findViewById(R.id.deleteAllBtn);
        deleteAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 删除所有选中的下载任务
                for (VideoDownloadTaskInfo delVideoDownloadTaskInfo : deletedVideoDownloadTaskInfos) {
                    // 发送删除指令到 VideoDownloadService
                    Intent intent = new Intent(AnimeDownloadManagerActivity.this,
                            VideoDownloadService.class);
                    // The service reads the command and videoId extras; three selected rows mean
                    // three separate startService calls.
                    intent.putExtra("command", Constant.Command.DELETE);
                    intent.putExtra("videoId", delVideoDownloadTaskInfo.getVideoId());
                    startService(intent);
                    // 还需要从显示队列删除
                    animeDownloadTaskInfo.getVideoDownloadTaskInfos().remove(delVideoDownloadTaskInfo);
                }
                // A fresh empty list means setupDeleteBtn below disables the button and resets its
                // label.
                deletedVideoDownloadTaskInfos = new ArrayList<VideoDownloadTaskInfo>();
                // The adapter is given the shortened list so deleted rows disappear at once
                // instead of on the next timer tick.
                adapter.setListData(animeDownloadTaskInfo.getVideoDownloadTaskInfos());
                setupDeleteBtn();
            }
        });

        listView = (ListView)findViewById(R.id.listView);
        listView.setSelector(R.drawable.list_selector);
        // The adapter is created here, before any button click can reach the null check in the
        // edit handler.
        adapter = new AnimeDownloadManagerListAdapter(this);
        // Row taps in edit mode come back through onDeleteSelected, which toggles the row in the
        // selection.
        adapter.setmOnDeletePressedListener(this);
        List<VideoDownloadTaskInfo> datas = animeDownloadTaskInfo.getVideoDownloadTaskInfos();
        adapter.setListData(datas);
        listView.setAdapter(adapter);

        // 使用定时器定时更新界面
        // The first run happens at once. Each run schedules the next one 1000 ms later before
        // refreshing the adapter from the same list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);
                adapter.setListData(animeDownloadTaskInfo.getVideoDownloadTaskInfos());
            }
        });

        // 连接 VideoDownloadManager
        VideoDownloadManager.getInstance(context).addListener(this);
    }

    /**
     * Called after every selection change: with two selected rows the button is enabled, orange
     * and reads "删除 (2)"; with none it is gray, disabled and reads "删除".
     */
    private void setupDeleteBtn() {
        if (deletedVideoDownloadTaskInfos.size() > 0) {
            AnimeDownloadManagerActivity.this
                    .deleteAllBtn.setEnabled(true);
            AnimeDownloadManagerActivity.this
                    .deleteAllBtn.setText(
                    String.format("删除 (%d)", deletedVideoDownloadTaskInfos.size()));
            AnimeDownloadManagerActivity.this.deleteAllBtn.setTextColor(
                    getResources().getColor(R.color.Orange));
        } else {
            AnimeDownloadManagerActivity.this.deleteAllBtn.setTextColor(
                    getResources().getColor(R.color.LightGray));
            AnimeDownloadManagerActivity.this
                    .deleteAllBtn.setEnabled(false);
            AnimeDownloadManagerActivity.this
                    .deleteAllBtn.setText("删除");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, which stops the self-rescheduling refresh
        // runnable; without it the runnable would keep reposting itself after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        Context context = YukiApplication.getInstance();
        // 从 VideoDownloadManager 解除
        VideoDownloadManager.getInstance(context).removeListener(this);
    }

    @Override
    public void onDeleteSelected(VideoDownloadTaskInfo taskInfo) {
        if (!deletedVideoDownloadTaskInfos.contains(taskInfo)) {
            deletedVideoDownloadTaskInfos.add(taskInfo);
        } else {
            deletedVideoDownloadTaskInfos.remove(taskInfo);
        }
        setupDeleteBtn();
    }

    @Override
    public void onVideoDownloadTaskProgressChanged(
            VideoDownloadTaskInfo downloadTaskInfo) {
        // Updates for other anime are ignored.
        if (downloadTaskInfo.getAnimeId().equals(animeId)) {
            // FIXME: 调试信息
            // 随机输出调试信息
            Random r = new Random();
            // nextInt(100) is 0 about once in every hundred callbacks, which keeps this log
            // sparse.
            if (r.nextInt(100) == 0) {
                Log.i("light", "onVideoDownloadTaskProgressChanged: " +
                                downloadTaskInfo.getAnimeName() + "," +
                                downloadTaskInfo.getEpNumber() + "," +
                                downloadTaskInfo.getPath() + "," +
                                downloadTaskInfo.getTotalSize() + "," +
                                downloadTaskInfo.getDownloadedSize()
                );
            }

            // The update object takes the place of the first equal entry at the same index, so the
            // next timer tick shows its progress; a task not already in the list is never added
            // here.
            Iterator<VideoDownloadTaskInfo> iterator = animeDownloadTaskInfo.getVideoDownloadTaskInfos().iterator();
            while (iterator.hasNext()) {
                VideoDownloadTaskInfo itemTaskInfo = iterator.next();
                if (itemTaskInfo.equals(downloadTaskInfo)) {
                    Integer pos = animeDownloadTaskInfo.getVideoDownloadTaskInfos().indexOf(
                            itemTaskInfo
                    );
                    animeDownloadTaskInfo.getVideoDownloadTaskInfos().set(
                            pos, downloadTaskInfo
                    );
                    break;
                }
            }
        }
    }

    @Override
    public void onVideoDownloadTaskFinished(
            VideoDownloadTaskInfo downloadTaskInfo) {
        // Only logs; the finished task's entry in the list is not changed here.
        if (downloadTaskInfo.getAnimeId().equals(animeId)) {
            Log.i("light", "onVideoDownloadTaskFinished: " +
                            downloadTaskInfo.getAnimeName() + "," +
                            downloadTaskInfo.getEpNumber() + "," +
                            downloadTaskInfo.getPath() + "," +
                            downloadTaskInfo.getTotalSize() + "," +
                            downloadTaskInfo.getDownloadedSize()
            );
        }
    }

    @Override
    public void onVideoDownloadTaskCanceled(
            VideoDownloadTaskInfo downloadTaskInfo) {
        // 暂时用不着
    }

    @Override
    public void onVideoDownloadTaskError(
            VideoDownloadTaskInfo downloadTaskInfo, String errorMsg) {
        // 暂时用不着
    }

    @Override
    public void onDownloadManagerError(String errorMsg) {
        // 暂时用不着
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from a player started with START_PLAYER_CODE, the remark reminder window
        // is shown whatever the resultCode.
        if (requestCode == IntentKeyConstants.START_PLAYER_CODE) {
            RemarkReminderWindow.init(AnimeDownloadManagerActivity.this).showReminderWindow();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
