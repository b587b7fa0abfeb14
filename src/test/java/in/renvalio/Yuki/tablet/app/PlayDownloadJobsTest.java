/*
 * Robolectric tests drive the app's episode, player, download-choice and offline-download screens
 * against a local HTTP server. They check the intents, toasts, cached settings, API replies, files
 * and download tasks that result. Each test starts with the DOWNLOADS info directories removed,
 * Wi‑Fi as the active network and a listener copying every finished API call into replies, and
 * ends by removing those directories again and calling AppRun.reset. A test that downloads must
 * first call downloadRoot so the download library runs with a root under the app's files; add or
 * download then queue tasks, and info finds them by video id. Helpers click a source by its
 * visible text, drag the seek bar through its listener and read the shared LibVLC instance as the
 * playback engine.
 */
package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.WebVideoActivity;
import in.renvalio.Yuki.tablet.api.VideoPlayInfoApi;
import in.renvalio.Yuki.tablet.api.VideoPlayerReportApi;
import in.renvalio.Yuki.tablet.api.VideoWatchApi;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoSection;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadManager;
import in.renvalio.Yuki.tablet.download.VideoDownloadManagerListener;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.download.VideoDownloadUtils;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;

import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

/** Playing episodes, the video player and downloads, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PlayDownloadJobsTest {
    /**
     * setUp and reset delete exactly these directories under the download info path, so a task
     * that a test leaves there is not read back from its video_info.json by a later test; a new
     * download in a test needs its entry here.
     */
    private static final String[] DOWNLOADS = {"a5-2", "a7-1", "a7-2", "a8-1"}; // <anime>-<ep> of the downloads made here

    /**
     * Tests clear this list before an action so that reply sees only the calls that action caused;
     * a CopyOnWriteArrayList lets the listener append while a test is streaming over it.
     */
    private final List<ApiCallResponse<?>> replies = new CopyOnWriteArrayList<>();
    private Application app;

    /**
     * Runs once for the class, so the server is up before the first test; add calls AppRun.server
     * again only to read its URL.
     */
    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Removes directories left on disk before this test runs, not only those from the previous
        // test in this class.
        deleteDownloads();
        // restart sends is_wifi_only true, so downloads proceed only while the active network is
        // Wi‑Fi; tests that need a download to wait switch to TYPE_MOBILE.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(replies::add);
    }

    @After
    public void reset() throws Exception {
        // Runs even when the test fails, so a half-written task does not reach the next test.
        deleteDownloads();
        AppRun.reset();
    }

    @Test
    public void playOnlineOpensThePlayerAtTheStoredQualityAndRecordsTheWatch() {
        // Type 2 saved under VideoPlayer.QualitySelection is what the play info request must come
        // back with, as checked below.
        saveQuality(2); // as the player stores a choice
        AnimeEpisodeActivity episode = episode("a4", 3, "夏日风铃");
        click(episode, "优酷");
        Intent player = AppRun.started(VideoPlayerActivity.class);
        VideoPlayInfo info = (VideoPlayInfo) player.getSerializableExtra("videoPlayInfo");
        assertEquals("a4e3v1", info.getVideoId());
        assertEquals(2, info.getQuality().getType());
        assertEquals(2, info.getSections().length);
        assertEquals("a4e3", player.getStringExtra("episodeId"));
        assertEquals("夏日风铃 第 3 话", player.getStringExtra("title"));
        // Starting playback also records the watch, and the server must accept it.
        assertTrue(reply(VideoWatchApi.class).isSucceeded());

        // The recorded watch marks episode 3 on the anime screen: in the four-button grid it is
        // child index 2, while child 0 (episode 1) stays unselected.
        AnimeActivity anime = AppRun.open(new Intent(app, AnimeActivity.class).putExtra("animeId", "a4"));
        GridLayout eps = anime.findViewById(R.id.epsLayout);
        AppRun.waitFor(() -> eps.getChildCount() == 4);
        assertTrue(eps.getChildAt(2).findViewById(R.id.epsBtn).isSelected());
        assertFalse(eps.getChildAt(0).findViewById(R.id.epsBtn).isSelected());
    }

    @Test
    public void aSourceNotPlayedDirectlyOpensTheWebVideoAndAFailedReplyShowsAnError() {
        AnimeEpisodeActivity episode = episode("a3", 2, "钢之轨道");
        click(episode, "乐视");
        Intent web = AppRun.started(WebVideoActivity.class);
        assertEquals("http://v.example/a3e2/203.html", ((VideoPlayInfo) web.getSerializableExtra("videoPlayInfo")).getVideoPageUrl());
        assertEquals("a3e2", web.getStringExtra("episodeId"));

        // Pointing yuki.server at port 1 on the loopback address makes the play info request fail;
        // the finally block restores the old value so later tests reach the server again.
        String server = System.getProperty("yuki.server");
        System.setProperty("yuki.server", "http://127.0.0.1:1"); // nothing answers
        try {
            // Cleared so that reply returns this failed call and not the successful one from the
            // first click.
            replies.clear();
            source(episode, "乐视").performClick();
            assertFalse(reply(VideoPlayInfoApi.class).isSucceeded());
        } finally {
            System.setProperty("yuki.server", server);
        }
        assertEquals("加载数据出错", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void localButtonPlaysTheDownloadedFiles() throws Exception {
        downloadRoot();
        download(1, "a7e1v1", "3");
        AnimeEpisodeActivity episode = episode("a7", 1, "猫咪侦探社");
        click(episode, "本地");
        Intent intent = AppRun.started(VideoPlayerActivity.class);
        assertTrue(intent.getBooleanExtra("playLocalFile", false));
        VideoPlayInfo info = (VideoPlayInfo) intent.getSerializableExtra("videoPlayInfo");
        assertEquals(2, info.getSections().length);
        for (int i = 0; i < 2; i++) {
            assertEquals("file://" + new File(root(), "PuddingAnime/a7-1/" + i).getPath(), info.getSections()[i].getVideoUrl());
        }
        assertTrue(reply(VideoWatchApi.class).isSucceeded());

        // Cleared just before the player opens, so the check below covers only calls that the
        // player makes; the 200 ms settle gives a report time to arrive if one were sent.
        replies.clear();
        VideoPlayerActivity player = AppRun.open(intent);
        AppRun.waitFor(() -> engine().isPlaying());
        AppRun.settle(200);
        assertTrue(replies.stream().noneMatch(r -> r.getApi() instanceof VideoPlayerReportApi)); // local files are not reported
        assertFalse(player.isFinishing());
    }

    @Test
    public void aDownloadWithoutFilesIsReportedBroken() throws Exception {
        // A completed task with no section files, saved as video_info.json in the info directory
        // named by its getPath; the local button must see it as broken and start no player.
        VideoDownloadTaskInfo info = new VideoDownloadTaskInfo(); // finished, but no section was kept
        info.setAnimeId("a8");
        info.setEpNumber(1);
        info.setVideoId("a8e1v1");
        info.setBasePath(VideoDownloadUtils.getBasePath());
        info.setCompleted(true);
        File dir = new File(VideoDownloadUtils.getDownloadInfoPath(), info.getPath());
        dir.mkdirs();
        DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValue(new File(dir, "video_info.json"), info);

        AnimeEpisodeActivity episode = episode("a8", 1, "第七宇宙防卫队");
        click(episode, "本地");
        assertEquals("下载文件损坏，请重新尝试下载。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playerShowsTitleTimeAndSeekBarPlaysPausesSeeksAndOpensTheWebPage() {
        VideoPlayerActivity player = player();
        assertTrue(reply(VideoPlayerReportApi.class).isSucceeded()); // videoLoadStart reached the server
        View play = player.findViewById(R.id.play);
        // Lets playback run so the seek bar has moved past 0 before it is read.
        AppRun.settle(300);
        touch(player); // shows the overlay
        assertTrue(AppRun.texts(player.getWindow().getDecorView()).contains("夏日风铃 第 3 话"));
        SeekBar seekBar = player.findViewById(R.id.player_overlay_seekbar);
        // The seek bar counts milliseconds: a max of 180000 ms matches the 3:00 length label.
        assertEquals(180000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);
        assertEquals("3:00", ((TextView) player.findViewById(R.id.player_overlay_length)).getText().toString());
        assertTrue(play.isSelected());
        play.performClick();
        AppRun.settle(50);
        assertFalse(engine().isPlaying());
        assertFalse(play.isSelected());
        play.performClick();
        AppRun.settle(50);
        assertTrue(engine().isPlaying());

        seek(seekBar, 120000); // the engine's clip is 10 minutes long, so this stays in the first section
        AppRun.settle(50);
        assertTrue(engine().isPlaying());
        // Allows up to 1.5 s of playback after the seek: a seek to 120000 ms must land between
        // 120000 and 121499 ms.
        assertTrue(String.valueOf(engine().getTime()), engine().getTime() >= 120000 && engine().getTime() < 121500);
        assertTrue(((TextView) player.findViewById(R.id.player_overlay_time)).getText().toString().startsWith("2:0"));

        // The web-page button starts WebVideoActivity with the same episode and finishes the
        // player.
        player.findViewById(R.id.ShowWebButton).performClick();
        Intent web = AppRun.started(WebVideoActivity.class);
        assertEquals("a4e3", web.getStringExtra("episodeId"));
        assertEquals("http://v.example/a4e3/201.html", ((VideoPlayInfo) web.getSerializableExtra("videoPlayInfo")).getVideoPageUrl());
        assertTrue(player.isFinishing());
    }

    @Test
    public void theQualityListReloadsThePlayInfoAtTheChosenQuality() {
        VideoPlayerActivity player = player();
        ViewGroup qualities = player.findViewById(R.id.QualityContainer);
        TextView quality = player.findViewById(R.id.QualityText);
        // No quality was saved in this test, so the label shows the quality that the server's
        // reply named.
        assertEquals("高清", quality.getText().toString()); // the server's default
        player.findViewById(R.id.SelectedQuality).performClick();
        assertEquals(View.VISIBLE, qualities.getVisibility());
        assertEquals(List.of("流畅", "标清", "高清"), AppRun.texts(qualities));

        replies.clear();
        // Child 0 is 流畅, type 1: the choice is stored under the same key saveQuality writes, and
        // play info is requested again at type 1, after which playback restarts.
        qualities.getChildAt(0).performClick();
        assertEquals("流畅", quality.getText().toString());
        assertEquals(1, CachedData.readFromDatabase("VideoPlayer.QualitySelection").getData());
        ApiCallResponse<?> reload = reply(VideoPlayInfoApi.class);
        assertEquals(1, ((VideoPlayInfo) reload.getData()).getQuality().getType());
        AppRun.waitFor(() -> engine().isPlaying());
    }

    @Test
    public void progressIsSavedAndResumedTwoSecondsEarly() {
        VideoPlayerActivity player = player();
        AppRun.settle(300);
        touch(player);
        seek(player.findViewById(R.id.player_overlay_seekbar), 60000);
        // The back button saves the position under VideoPlayer.PlayProgress followed by the
        // episode id, here a4e3; a seek to 60000 ms must save 60000 to 60999.
        player.findViewById(R.id.backText).performClick();
        long saved = (Long) CachedData.readFromDatabase("VideoPlayer.PlayProgressa4e3").getData();
        assertTrue(String.valueOf(saved), saved >= 60000 && saved < 61000);

        click(episode("a4", 3, "夏日风铃"), "优酷");
        long before = SystemClock.uptimeMillis();
        // played bounds how far the engine may have run since it started. Example: saved 60400 ms
        // means the engine starts at 58400 ms, so it must read between 58400 and 58400 + played.
        AppRun.follow(); // the player starts the engine as it opens
        long played = SystemClock.uptimeMillis() - before;
        assertTrue(engine().getTime() + " vs " + saved, engine().getTime() >= saved - 2000 && engine().getTime() <= saved - 2000 + played);
    }

    @Test
    public void withoutPlayInfoOrAParsedUrlThePlayerSaysSoAndCloses() {
        // With no videoPlayInfo extra the player shows a toast and finishes as it opens.
        VideoPlayerActivity player = AppRun.open(new Intent(app, VideoPlayerActivity.class).putExtra("title", "夏日风铃 第 3 话"));
        assertTrue(player.isFinishing());
        assertEquals("获取视频信息失败", ShadowToast.getTextOfLatestToast());

        // The section has no video URL, only a host page and a script, so the player must parse
        // the page to get one.
        VideoSection section = new VideoSection(); // its URL comes from a page script
        section.setDirectParseHost("http://v.example/a4e3/201.html");
        section.setDirectParseScript("<script>AndroidUtils.setResult('{}')</script>");
        VideoPlayInfo info = new VideoPlayInfo();
        info.setSections(new VideoSection[] {section});
        VideoPlayerActivity parsing = AppRun.open(new Intent(app, VideoPlayerActivity.class).putExtra("videoPlayInfo", info));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The result carries a duration but no URL, so playback cannot start from it.
        parsing.new JavaScriptHandler().setResult("{\"duration\":180}"); // as the script calls it, with no URL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After 11 s of idle main-looper time in total the player has given up and is finishing.
        assertTrue(parsing.isFinishing()); // by the parse timeout, not parsed again
    }

    @Test
    public void chooseEpisodesStartsThemAtTheChosenQuality() {
        downloadRoot();
        AnimeActivity anime = AppRun.open(new Intent(app, AnimeActivity.class).putExtra("animeId", "a5"));
        // The download button gets its listener only after the anime data loads, so the test waits
        // for both the view and the listener.
        AppRun.waitFor(() -> anime.findViewById(R.id.downloadBtn) != null && anime.findViewById(R.id.downloadBtn).hasOnClickListeners());
        anime.findViewById(R.id.downloadBtn).performClick();
        AnimeDownloadActivity download = AppRun.follow();
        Spinner sources = download.findViewById(R.id.sourceSpinner);
        Spinner qualities = download.findViewById(R.id.qualitySpinner);
        GridLayout eps = download.findViewById(R.id.epsLayout);
        // Two sources and two episodes must load before any choice is made.
        AppRun.waitFor(() -> sources.getCount() == 2 && eps.getChildCount() == 2);
        assertTrue(items(sources).containsAll(List.of("优酷", "乐视")));

        sources.setSelection(items(sources).indexOf("优酷"));
        AppRun.waitFor(() -> qualities.getCount() == 3);
        qualities.setSelection(2); // 高清, which 乐视 does not offer
        AppRun.settle(200);
        sources.setSelection(items(sources).indexOf("乐视"));
        AppRun.waitFor(() -> qualities.getCount() == 2);
        assertEquals(List.of("流畅", "标清"), items(qualities)); // 标清 only from the later episode's video
        // Switching to 乐視 drops the selection back to 流畅, with both episodes enabled.
        AppRun.waitFor(() -> "流畅".equals(qualities.getSelectedItem()) && eps.getChildAt(0).isEnabled() && eps.getChildAt(1).isEnabled());
        qualities.setSelection(1);
        // Picking 标清 disables episode 1, whose video lacks that quality, and leaves episode 2
        // enabled.
        AppRun.waitFor(() -> eps.getChildCount() == 2 && !eps.getChildAt(0).isEnabled() && eps.getChildAt(1).isEnabled());

        // Choose-all selects only enabled episodes, so the button counts 1.
        download.findViewById(R.id.chooseAllBtn).performClick();
        TextView start = download.findViewById(R.id.downloadBtn);
        assertEquals("缓存 (1)", start.getText().toString());
        start.performClick();
        assertEquals("已开始缓存", ShadowToast.getTextOfLatestToast());
        assertTrue(download.isFinishing());
        // Skips recorded service starts such as the HHDownloadService commands from downloadRoot
        // until it reaches the VideoDownloadService ADD command.
        Intent command = shadowOf(app).getNextStartedService();
        while (!VideoDownloadService.class.getName().equals(command.getComponent().getClassName()) || command.getIntExtra("command", 0) != Constant.Command.ADD) {
            command = shadowOf(app).getNextStartedService();
        }
        assertEquals("a5e2v2", command.getStringExtra("videoId"));
        assertEquals("2", command.getStringExtra("quality_type")); // 标清, the chosen quality
        assertEquals("2", command.getStringExtra("epNumber"));
        assertEquals("乐视", command.getStringExtra("sourceDescription"));
        assertEquals("魔法商店街", command.getStringExtra("animeName"));
        // Sends the captured ADD command to the service, then waits until the task for a5e2v2
        // completes.
        app.startService(command);
        AppRun.waitFor(() -> info("a5e2v2") != null && info("a5e2v2").isCompleted());
        // The chosen type 2 reaches the downloaded section's URL as quality=2.
        assertTrue(info("a5e2v2").getVideoPlayInfo().getSections()[0].getVideoUrl().contains("quality=2"));
    }

    @Test
    public void anAnimeWithoutDownloadableVideosSaysSo() {
        AnimeDownloadActivity download = AppRun.open(new Intent(app, AnimeDownloadActivity.class)
                .putExtra("animeId", "a10").putExtra("naviTitle", "连载作品10"));
        // Anime a10 offers nothing to download, so the screen shows a toast and finishes by
        // itself.
        AppRun.waitFor(download::isFinishing);
        assertEquals("没有可缓存的源", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadEngineWritesTheSectionsUnderTheRootAndResumesAtTheNextStart() throws Exception {
        downloadRoot();
        // Under the Wi‑Fi-only rule the task is created and its two sections are known, but no
        // section file is written and it stays incomplete.
        setNetwork(ConnectivityManager.TYPE_MOBILE); // Wi-Fi only: the download waits
        List<Long> progress = new CopyOnWriteArrayList<>();
        add(2, "a7e2v1", "2");
        AppRun.waitFor(() -> info("a7e2v1") != null && info("a7e2v1").getSectionCount() == 2);
        File dir = new File(root(), "PuddingAnime/a7-2");
        assertTrue(dir.isDirectory());
        assertFalse(new File(dir, "0").exists());
        assertFalse(info("a7e2v1").isCompleted());

        // The next start of the app reads the task back from video_info.json and downloads it.
        AppRun.reset();
        DataMgr.init(app);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        VideoDownloadManager.getInstance(app).addListener(new Progress() {
            @Override
            public void onVideoDownloadTaskProgressChanged(VideoDownloadTaskInfo info) {
                progress.add(info.getDownloadedSize());
            }
        });
        restart();
        // The START command makes the service resume the task it read back from video_info.json.
        app.startService(new Intent(app, VideoDownloadService.class).putExtra("command", Constant.Command.START));
        AppRun.waitFor(() -> info("a7e2v1").isCompleted());
        // Section 1's bytes are fetched from the server, and each section file must have the same
        // length. With n bytes per section, downloaded and total sizes are both 2n.
        byte[] video = bytes(info("a7e2v1").getVideoPlayInfo().getSections()[1].getVideoUrl());
        for (String section : new String[] {"0", "1"}) {
            assertEquals(video.length, new File(dir, section).length());
        }
        assertEquals(2L * video.length, info("a7e2v1").getDownloadedSize());
        assertEquals(2L * video.length, info("a7e2v1").getTotalSize());
        assertFalse(progress.isEmpty());
        assertTrue(new File(VideoDownloadUtils.getDownloadInfoPath(), "a7-2/video_info.json").isFile());

        // DELETE removes both the section directory and the task.
        app.startService(new Intent(app, VideoDownloadService.class).putExtra("command", Constant.Command.DELETE).putExtra("videoId", "a7e2v1"));
        AppRun.waitFor(() -> !dir.exists() && info("a7e2v1") == null);
    }

    @Test
    public void offlineDownloadsListTheAnimeDeleteInEditModeAndOpenTheManager() throws Exception {
        downloadRoot();
        download(1, "a7e1v1", "3");
        RootActivity root = AppRun.open(new Intent(app, RootActivity.class));
        root.findViewById(R.id.tabbar_btn_mine).performClick();
        AppRun.waitFor(() -> root.findViewById(R.id.cachedOffline) != null);
        root.findViewById(R.id.cachedOffline).performClick();
        MineDownloadActivity mine = AppRun.follow();
        String storage = ((TextView) mine.findViewById(R.id.storageText)).getText().toString();
        // The storage line has both an available-space part and a total-space part, and the bar
        // shows some space in use.
        assertTrue(storage, storage.startsWith("可用空间：") && storage.contains("，总空间："));
        assertTrue(((ProgressBar) mine.findViewById(R.id.progressBar)).getProgress() > 0);
        ListView list = mine.findViewById(R.id.listView);
        AppRun.settle(50);
        int row = rowOf(list, "猫咪侦探社");
        // The row for a7 counts one downloaded episode and shows a full progress bar.
        assertTrue(AppRun.texts(list.getChildAt(row)).contains("已缓存：1话"));
        assertEquals(100, ((ProgressBar) list.getChildAt(row).findViewById(R.id.progressBar)).getProgress());

        // Outside edit mode, tapping the row opens the anime's download manager with its id and
        // title.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent manager = AppRun.started(AnimeDownloadManagerActivity.class);
        assertEquals("a7", manager.getStringExtra("animeId"));
        assertEquals("猫咪侦探社", manager.getStringExtra("naviTitle"));

        TextView edit = mine.findViewById(R.id.naviRightBtn);
        // Edit mode relabels the button and shows delete buttons on the rows; tapping a row then
        // asks for confirmation, and the positive button deletes the anime's downloads.
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        AppRun.settle(50);
        assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.deleteBtn).getVisibility());
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(50);
        assertEquals(-1, rowOf(list, "猫咪侦探社"));
        AppRun.waitFor(() -> info("a7e1v1") == null && !new File(root(), "PuddingAnime/a7-1").exists());
    }

    @Test
    public void theDownloadListsRefreshEachSecondOnlyWhileTheirScreensAreShown() {
        ActivityController<MineDownloadActivity> mine = Robolectric.buildActivity(MineDownloadActivity.class).setup();
        ActivityController<AnimeDownloadManagerActivity> manager = Robolectric.buildActivity(AnimeDownloadManagerActivity.class,
                new Intent(app, AnimeDownloadManagerActivity.class).putExtra("animeId", "a7")).setup();
        int[] refreshes = new int[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            ((ListView) (i == 0 ? mine.get() : manager.get()).findViewById(R.id.listView)).getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshes[n]++;
                }
            });
        }
        // With one screen stopped and the other destroyed, 3 s of idle time must bring no refresh
        // at all.
        mine.pause().stop();
        manager.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertArrayEquals(new int[2], refreshes);
        mine.restart().resume();
        // Zeroed after resume so that only refreshes from the timer are counted.
        refreshes[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // In 3 s a timer fires at 0, 1, 2 and 3 s, giving 4; two timers running at once would give
        // 8.
        assertEquals(4, refreshes[0]); // one timer again: at once, then each second
    }

    @Test
    public void animeDownloadManagerPausesStartsPlaysDeletesAndOpensTheAnime() throws Exception {
        downloadRoot();
        download(1, "a7e1v1", "3");
        setNetwork(ConnectivityManager.TYPE_MOBILE); // the second episode waits for Wi-Fi
        add(2, "a7e2v1", "3");
        AppRun.waitFor(() -> info("a7e2v1") != null && info("a7e2v1").getSectionCount() == 2);
        AnimeDownloadManagerActivity manager = AppRun.open(new Intent(app, AnimeDownloadManagerActivity.class)
                .putExtra("animeId", "a7").putExtra("naviTitle", "猫咪侦探社"));
        ListView list = manager.findViewById(R.id.listView);
        AppRun.settle(50);
        View done = list.getChildAt(rowOf(list, "第 1 话"));
        View waiting = list.getChildAt(rowOf(list, "第 2 话"));
        // Episode 1 is complete: 0.02MB of 0.02MB, a full bar and a play action. Episode 2 waits
        // for Wi‑Fi with 0.0MB and a pause action.
        assertTrue(text(done, R.id.descriptionTextView).startsWith("已缓存: 0.02MB / 0.02MB"));
        assertEquals("播放", text(done, R.id.actionBtn));
        assertEquals(100, ((ProgressBar) done.findViewById(R.id.progressBar)).getProgress());
        assertTrue(text(waiting, R.id.descriptionTextView).startsWith("缓存中: 0.0MB"));
        assertEquals("暂停", text(waiting, R.id.actionBtn));

        waiting.findViewById(R.id.actionBtn).performClick(); // pause
        AppRun.waitFor(() -> info("a7e2v1").isPaused());
        View paused = list.getChildAt(rowOf(list, "第 2 话"));
        // The row text changes only at the next refresh, so the test waits for the new 等待中 text.
        AppRun.waitFor(() -> text(paused, R.id.descriptionTextView).startsWith("等待中: ")); // the screen refreshes each second
        assertEquals("开始", text(paused, R.id.actionBtn));
        // Wi‑Fi must be back before start, or the task would keep waiting.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        paused.findViewById(R.id.actionBtn).performClick(); // start
        AppRun.waitFor(() -> info("a7e2v1").isCompleted());

        // Play on a completed row starts the local player with the anime name and episode in the
        // title.
        done.findViewById(R.id.actionBtn).performClick(); // play
        Intent play = AppRun.started(VideoPlayerActivity.class);
        assertTrue(play.getBooleanExtra("playLocalFile", false));
        assertEquals("猫咪侦探社 第 1 话", play.getStringExtra("title"));
        assertEquals(2, ((VideoPlayInfo) play.getSerializableExtra("videoPlayInfo")).getSections().length);

        TextView edit = manager.findViewById(R.id.naviRightBtn);
        edit.performClick();
        assertEquals(View.VISIBLE, manager.findViewById(R.id.footerBtn).getVisibility());
        AppRun.settle(50);
        // One row is picked first and choose-all then adds the other, so the delete button counts
        // 2; deleting empties the list and removes the tasks and files.
        list.getChildAt(rowOf(list, "第 1 话")).findViewById(R.id.deleteBtn).performClick(); // one picked, then all
        manager.findViewById(R.id.chooseAllBtn).performClick();
        TextView delete = manager.findViewById(R.id.deleteAllBtn);
        assertEquals("删除 (2)", delete.getText().toString());
        delete.performClick();
        AppRun.settle(50);
        assertEquals(0, list.getAdapter().getCount());
        AppRun.waitFor(() -> info("a7e1v1") == null && info("a7e2v1") == null && !new File(root(), "PuddingAnime/a7-1").exists());

        // Leaving edit mode makes the footer entrance open the anime screen for a7.
        edit.performClick();
        manager.findViewById(R.id.footerEntrance).performClick();
        assertEquals("a7", AppRun.started(AnimeActivity.class).getStringExtra("animeId"));
    }

    // ---- helpers ----

    /** The episode screen as AnimeActivity's episode button starts it, once its sources show. */
    private AnimeEpisodeActivity episode(String animeId, int number, String animeName) {
        AnimeEpisodeActivity episode = AppRun.open(new Intent(app, AnimeEpisodeActivity.class).putExtra("epNumber", number)
                .putExtra("animeId", animeId).putExtra("naviTitle", animeName).putExtra("animeName", animeName));
        // The screen shows its sources only after its data loads; 优酷 appearing means the source
        // rows can be clicked.
        AppRun.waitFor(() -> AppRun.texts(episode.getWindow().getDecorView()).contains("优酷"));
        return episode;
    }

    /** The online player of a4's third episode, started from its 优酷 source. */
    private VideoPlayerActivity player() {
        click(episode("a4", 3, "夏日风铃"), "优酷");
        VideoPlayerActivity player = AppRun.follow();
        // Returns only once the shared engine reports that playback has started.
        AppRun.waitFor(() -> engine().isPlaying());
        return player;
    }

    private void click(Activity activity, String sourceName) {
        // Clears replies, clicks, then waits until either an activity start is recorded or some
        // toast has been shown.
        replies.clear();
        source(activity, sourceName).performClick();
        AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
    }

    private static View source(Activity activity, String sourceName) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains sourceName; the parent of the
        // first match is taken as the clickable source row. Without a match, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, sourceName, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    private static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (10, 10) goes straight to the activity's onTouchEvent, and idling
        // the main looper runs the work it posts, such as showing the overlay.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the seek bar to a position, as a user does. */
    private static void seek(SeekBar seekBar, int position) {
        // Calls the listener around setProgress as a drag does, so the player's stop-tracking
        // handler performs the seek; setProgress alone would not signal a drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(position);
        listener.onStopTrackingTouch(seekBar);
    }

    private static LibVLC engine() {
        try {
            // Wraps the checked exception in an AssertionError so lambdas passed to AppRun.waitFor
            // can call this.
            return LibVLC.getInstance(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void saveQuality(int type) {
        CachedData quality = new CachedData();
        quality.setData(type);
        quality.setUpdatedAt(System.currentTimeMillis());
        // Writes the key that the player reads for its quality and writes when a quality is
        // chosen.
        quality.save(DataMgr.getInstance(), "VideoPlayer.QualitySelection");
    }

    private File root() {
        // The download root, inside the app's files directory.
        return new File(app.getFilesDir(), "downloads");
    }

    /**
     * Downloads go under the app's files, saved as "Download.path" as SettingActivity does; the app
     * hands the root to the download library when it starts, so this starts it as after a restart.
     */
    private void downloadRoot() {
        CachedData path = new CachedData();
        path.setData(root().getPath());
        path.setUpdatedAt(System.currentTimeMillis());
        path.save(DataMgr.getInstance(), "Download.path");
        restart();
    }

    /** The download library's start commands, as YukiApplication sends them. */
    private void restart() {
        // Two commands: the first passes one download thread and the base path as the root, and
        // the second turns on Wi‑Fi-only downloading.
        app.startService(new Intent(app, HHDownloadService.class).putExtra("type", 2)
                .putExtra("max_download_thread_count", 1).putExtra("root_path", VideoDownloadUtils.getBasePath()));
        app.startService(new Intent(app, HHDownloadService.class).putExtra("type", 12).putExtra("is_wifi_only", true));
    }

    /** Adds the video of an episode of a7 to the downloads, as AnimeDownloadActivity does. */
    private void add(int ep, String videoId, String quality) {
        // The quality and the episode number travel as strings, as the ADD command expects them.
        app.startService(new Intent(app, VideoDownloadService.class).putExtra("command", Constant.Command.ADD).putExtra("animeId", "a7")
                .putExtra("animeName", "猫咪侦探社")
                .putExtra("animeImageUrl", AppRun.server().url() + "/media/anime7.png").putExtra("epNumber", "" + ep)
                .putExtra("sourceDescription", "优酷").putExtra("videoId", videoId).putExtra("quality_type", quality));
    }

    private void download(int ep, String videoId, String quality) {
        add(ep, videoId, quality);
        // Waits for completion, so a caller may use the finished files at once.
        AppRun.waitFor(() -> info(videoId) != null && info(videoId).isCompleted());
    }

    private VideoDownloadTaskInfo info(String videoId) {
        // A linear scan of the manager's current tasks; returns null when no task has this video
        // id.
        for (VideoDownloadTaskInfo info : VideoDownloadManager.getInstance(app).getAllTaskInfos()) {
            if (videoId.equals(info.getVideoId())) {
                return info;
            }
        }
        return null;
    }

    private void deleteDownloads() throws Exception {
        for (String dir : DOWNLOADS) {
            // FileUtils.deleteDirectory does nothing when the directory is missing, so entries
            // without files on disk are fine.
            FileUtils.deleteDirectory(new File(VideoDownloadUtils.getDownloadInfoPath(), dir));
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type; downloads read it
        // when deciding whether Wi‑Fi-only tasks may run.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static byte[] bytes(String url) throws Exception {
        // Reads the whole response body from the URL, closing the stream afterwards.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits until the app has had a reply to a request of this type, and returns the last one. */
    private ApiCallResponse<?> reply(Class<?> api) {
        // Waits until at least one matching reply exists; reduce keeps the last one, so the latest
        // call wins when there are several.
        AppRun.waitFor(() -> replies.stream().anyMatch(r -> api.isInstance(r.getApi())));
        return replies.stream().filter(r -> api.isInstance(r.getApi())).reduce((a, b) -> b).get();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // The cast assumes that the spinner's adapter holds strings.
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    private static int rowOf(ListView list, String text) {
        // Only rows created as children are searched, which means the rows on screen; -1 when none
        // contains the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A download listener that only hears progress. */
    private abstract static class Progress implements VideoDownloadManagerListener {
        public void onVideoDownloadTaskFinished(VideoDownloadTaskInfo info) {
        }

        public void onVideoDownloadTaskCanceled(VideoDownloadTaskInfo info) {
        }

        public void onVideoDownloadTaskError(VideoDownloadTaskInfo info, String errorDescription) {
        }

        public void onDownloadManagerError(String errorDescription) {
        }
    }
}
