/*
 * These Robolectric tests drive the app's start-up, push clicks, URL routing, the main tab shell
 * and the home tab's screens against the HTTP server that AppRun starts once per class. Most tests
 * open an activity, wait with AppRun.waitFor until text fetched from the server shows up, then
 * click and check the next started activity's class or extras. Replies from the app's NetworkMgr
 * can be collected into the shared replies list and awaited by API class. Some tests repoint the
 * app by changing the yuki.server system property, and each restores it in a finally block so that
 * later tests reach the usual server again.
 */
package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ViewSwitcher;

import com.huewu.pla.lib.MultiColumnListView;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.DeviceSaveApi;
import in.renvalio.Yuki.tablet.api.PushClickedApi;
import in.renvalio.Yuki.tablet.api.UserConfigApi;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.DeviceSpecification;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.data.OnairAnime;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.download.VideoDownloadUtils;
import in.renvalio.Yuki.tablet.view.FlipperFrame;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.FlingImage;

import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

/** Start-up, push and links, the main shell and the home tab's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Written by the NetworkMgr listener and read by reply() from the test thread while waitFor
     * polls, so it uses a copy-on-write list to avoid concurrent modification. JUnit makes a new
     * instance for each test method, so every test starts with an empty list.
     */
    private final List<ApiCallResponse<?>> replies = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void server() {
        // Runs once before any test. Later code calls AppRun.server().url() to get the same
        // server's base address back.
        AppRun.server();
    }

    @After
    public void reset() {
        // Runs after every test, so no test depends on state left by an earlier one.
        AppRun.reset();
    }

    @Test
    public void startUpMapsRoutesSavesTheDeviceAndStartsTheDownloadServices() {
        // Application start-up has already run by the time the test body starts, so the shadow
        // holds every service started so far. The checks need exactly three, in this order.
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> services = shadowOf(app).getAllStartedServices();
        assertEquals(3, services.size());
        assertEquals(HHDownloadService.class.getName(), services.get(0).getComponent().getClassName());
        assertEquals(2, services.get(0).getIntExtra("type", 0));
        assertEquals(VideoDownloadUtils.getBasePath(), services.get(0).getStringExtra("root_path"));
        // The second intent's component class is not checked, only its type and its wifi-only
        // flag.
        assertEquals(12, services.get(1).getIntExtra("type", 0));
        assertTrue(services.get(1).getBooleanExtra("is_wifi_only", false));
        assertEquals(VideoDownloadService.class.getName(), services.get(2).getComponent().getClassName());
        assertEquals(Constant.Command.START, services.get(2).getIntExtra("command", 0));

        // The listener only records replies that finish after this call. The device-save reply
        // must therefore arrive later than this line, or reply() will keep waiting for it.
        watchReplies();
        ApiCallResponse<?> saved = reply(DeviceSaveApi.class);
        assertTrue(saved.isSucceeded());

        // The route string has no scheme. Its last path segment becomes the topicId extra of the
        // started TopicActivity.
        Router.sharedRouter().open("topic/t1");
        Intent topic = shadowOf(app).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("t1", topic.getStringExtra("topicId"));
    }

    @Test
    public void pushClickOpensItsAnimeAndReportsTheClick() {
        watchReplies();
        // The custom field carries a pudding URL, and the extra key is what the click report sends
        // along.
        UMessage msg = new UMessage();
        msg.custom = "pudding://anime/a2";
        msg.extra.put("key", "push-1");
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).onNotificationClicked(msg);
        AnimeActivity anime = AppRun.follow();
        assertEquals("a2", anime.getIntent().getStringExtra("animeId"));
        assertTrue(reply(PushClickedApi.class).isSucceeded());

        // A custom value that is not a route, with no key extra, makes the click fall back to
        // opening RootActivity.
        msg.custom = "hello";
        msg.extra.clear();
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).onNotificationClicked(msg);
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), root.getComponent().getClassName());
    }

    @Test
    public void openUrlShowsAServicePageWithKeysAndOpensPuddingRoutes() {
        // A URL on the service host gets apiKey and deviceKey query parameters appended before it
        // is opened. The WebView loads exactly that extended URL.
        YukiApplication.getInstance().openUrl("http://service.example/help");
        WebViewActivity web = AppRun.follow();
        String url = web.getIntent().getStringExtra("url");
        assertTrue(url, url.startsWith("http://service.example/help?apiKey=YOUR_API_KEY&deviceKey="));
        assertTrue(AppRun.texts(web.getWindow().getDecorView()).contains("布丁动画"));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // A pudding-scheme URL goes through the router instead of the web view, so the group id
        // reaches GroupActivity as an extra.
        YukiApplication.getInstance().openUrl("pudding://group/g1");
        GroupActivity group = AppRun.follow();
        assertEquals("g1", group.getIntent().getStringExtra("groupId"));
    }

    @Test
    public void rootShowsSplashThenTabsFlagsUnreadCachesSpecAndLeavesOnSecondBack() {
        AppRun.signIn("u1"); // u1 has unread notifications
        // Must be false before RootActivity starts, so the later true result can only come from a
        // fetch made during this test.
        assertFalse(DeviceSpecification.isVlcHardwareAccelerationDisabledByRemote()); // nothing cached yet
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ViewSwitcher container = root.findViewById(R.id.container);
        // Child 0 of the switcher is the splash and child 1 is the tab shell.
        assertEquals(0, container.getDisplayedChild());
        // All three conditions must hold together: the splash has given way, the unread flag is
        // set, and the device specification has been written to the cache.
        AppRun.waitFor(() -> container.getDisplayedChild() == 1
                && root.unReadFlag && CachedData.readFromDatabase("DeviceSpecification") != null);
        RadioButton mine = root.findViewById(R.id.tabbar_btn_mine);
        // getCompoundDrawables returns the left, top, right and bottom drawables in that order, so
        // index 1 is the tab's top icon, here the variant that carries the unread flag.
        assertEquals(R.drawable.tabbar_btn_mine_flag, shadowOf(mine.getCompoundDrawables()[1]).getCreatedFromResId());
        assertTrue(DeviceSpecification.getInstance().isVlcHardwareAccelerationDisabled());
        assertTrue(DeviceSpecification.isVlcHardwareAccelerationDisabledByRemote());

        // The loop ends on the home tab so the shell is left in its default state. The two arrays
        // are matched by index.
        int[] tabs = {R.id.tabbar_btn_circle, R.id.tabbar_btn_group, R.id.tabbar_btn_mine, R.id.tabbar_btn_home};
        Class<?>[] fragments = {CommentFragment.class, GroupFragment.class, MineFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            root.findViewById(tabs[i]).performClick();
            // Fragment transactions commit on the main looper, so it must be idled before the
            // content fragment is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragments[i].isInstance(root.getSupportFragmentManager().findFragmentById(R.id.content)));
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        root.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // The second back press exits the process. This manager allows every permission check, so
        // installing and restoring it still works, but it turns System.exit into an exception that
        // carries the status. That keeps the JVM running and lets the exit code be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            root.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored even if the assertion fails, so other tests run without the interception.
            System.setSecurityManager(before);
        }
        // Holds whether or not the exit call was reached, because the activity is finished either
        // way.
        assertTrue(root.isFinishing());
    }

    @Test
    public void onairWaterfallShowsServerAnimeAndOpensOne() {
        RootActivity root = home();
        MultiColumnListView waterfall = find(root.getWindow().getDecorView(), MultiColumnListView.class);
        AppRun.waitFor(() -> AppRun.texts(waterfall).contains("星海的少女"));
        List<String> texts = AppRun.texts(waterfall);
        assertTrue(texts.toString(), texts.contains("更新到 5 话") && texts.contains("12 话全") && texts.contains("连载作品21"));
        assertFalse(texts.contains("连载作品22")); // the 21st is on the next page of 20

        // Scrolling to the bottom is what triggers loading of the next page of the on-air list.
        waterfall.scrollTo(0, Integer.MAX_VALUE);
        AppRun.waitFor(() -> AppRun.texts(waterfall).contains("连载作品22"));

        // When banners exist, child 0 is the FlipperFrame header, so the first anime row is child
        // 1. Without banners it is child 0.
        int first = waterfall.getChildAt(0) instanceof FlipperFrame ? 1 : 0;
        waterfall.getChildAt(first).performClick();
        AnimeActivity anime = AppRun.follow();
        assertEquals("a1", anime.getIntent().getStringExtra("animeId"));
    }

    @Test
    public void bannerAboveTheWaterfallOpensItsUrl() {
        RootActivity root = home();
        MultiColumnListView waterfall = find(root.getWindow().getDecorView(), MultiColumnListView.class);
        // The cast needs banners in the config reply. Otherwise child 0 is an anime row and the
        // cast fails.
        FlipperFrame banner = (FlipperFrame) waterfall.getChildAt(0);
        // Banner images are added only after the config reply is handled, so the test waits until
        // a FlingImage exists inside the frame.
        AppRun.waitFor(() -> find(banner, FlingImage.class) != null);
        AppRun.tap(find(banner, FlingImage.class));
        AnimeActivity anime = AppRun.follow();
        assertEquals("a1", anime.getIntent().getStringExtra("animeId"));
    }

    @Test
    public void categoriesShowEntrancesFirstThenCategoriesAndOpenThem() {
        RootActivity root = home();
        GridView grid = categories(root);
        List<String> texts = AppRun.texts(grid);
        // The two entrance cells come before the categories, so the first category sits at
        // position 2.
        assertEquals("本季热门", texts.get(0));
        assertEquals("推荐应用", texts.get(1));
        assertEquals("热血", texts.get(2));

        // Clicking a category cell passes both its id and its name on to the list screen.
        grid.getChildAt(2).findViewById(R.id.categoryView1).performClick();
        AnimeListActivity list = AppRun.follow();
        assertEquals("c1", list.getIntent().getStringExtra("categoryId"));
        assertEquals("热血", list.getIntent().getStringExtra("naviTitle"));

        grid.getChildAt(1).findViewById(R.id.categoryView1).performClick(); // the entrance's url: pudding://promoted_apps
        assertTrue(AppRun.follow() instanceof PromptedAppActivity);
    }

    @Test
    public void categoriesOfALockedUserStayOpenWithoutASharePrompt() {
        AppRun.signIn("u1"); // the server keeps u1's categories locked
        watchReplies();
        RootActivity root = home();
        GridView grid = categories(root);
        // The user config reply carries the lock state. Idling the main looper afterwards applies
        // any UI update it caused before every visible cell is checked.
        assertTrue(reply(UserConfigApi.class).isSucceeded());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            assertTrue(cell.findViewById(R.id.categoryView1).isEnabled());
            assertEquals(View.GONE, cell.findViewById(R.id.lockView1).getVisibility());
            assertEquals(View.GONE, cell.findViewById(R.id.shareView).getVisibility());
        }
    }

    @Test
    public void animeListOfACategoryShowsItsAnimeAndOpensOne() {
        // Opens the list directly with a category id, skipping the home screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeListActivity.class)
                .putExtra("categoryId", "c3").putExtra("naviTitle", "治愈");
        AnimeListActivity list = AppRun.open(intent);
        ListView listView = list.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(listView).contains("夏日风铃"));
        List<String> texts = AppRun.texts(list.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("治愈") && texts.contains("魔法商店街") && texts.contains("天空城的旅人"));

        // Position 0 is the first anime row of category c3.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        AnimeActivity anime = AppRun.follow();
        assertEquals("a4", anime.getIntent().getStringExtra("animeId"));
    }

    @Test
    public void searchSuggestsAndOpensTheListForTheKeyword() {
        RootActivity root = home();
        root.findViewById(R.id.searchBtn).performClick();
        SearchEntranceActivity search = AppRun.follow();
        EditText field = search.findViewById(R.id.searchEditText);
        ListView suggestions = search.findViewById(R.id.listView);
        // Typing alone fetches suggestions; no button press is needed for them.
        field.setText("料理");
        AppRun.waitFor(() -> AppRun.texts(suggestions).contains("放学后的料理部"));

        // The search button starts the list screen with the typed text as its keyword.
        search.findViewById(R.id.searchButton).performClick();
        AnimeListActivity list = AppRun.follow();
        assertEquals("料理", list.getIntent().getStringExtra("keyword"));
        AppRun.waitFor(() -> AppRun.texts(list.getWindow().getDecorView()).contains("放学后的料理部"));

        // Enter in the field starts the same search as the button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("料理", shadowOf(search).getNextStartedActivity().getStringExtra("keyword"));

        // Tapping a suggestion searches for the suggestion's own title instead of the typed text.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("放学后的料理部", shadowOf(search).getNextStartedActivity().getStringExtra("keyword"));
    }

    @Test
    public void timetableShowsTheWeekAndOpensAnAnime() {
        RootActivity root = home();
        root.findViewById(R.id.timeTableBtn).performClick();
        TimeTableActivity table = AppRun.follow();
        ListView rows = table.findViewById(R.id.listView);
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 7 + 1); // the days and the loading footer
        rows.setSelection(0); // back to the top, as a finger would scroll
        AppRun.waitFor(() -> AppRun.texts(rows).contains("第七宇宙防卫队"));
        View first = rows.getChildAt(0).findViewById(R.id.animesView);
        List<String> day = AppRun.texts(first);
        // The first day's row lists its anime in server order, so child 1 of this view is the
        // second title.
        assertEquals("[星海的少女, 第七宇宙防卫队]", day.toString());

        ((ViewGroup) first).getChildAt(1).performClick();
        AnimeActivity anime = AppRun.follow();
        assertEquals("a8", anime.getIntent().getStringExtra("animeId"));
    }

    // ---- rules and error paths ----

    @Test
    public void categoriesLoadTheirNextPageAfterARestart() {
        // The activity is kept through its controller so its lifecycle can be driven by hand
        // below.
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity root = controller.get();
        AppRun.waitFor(() -> ((ViewSwitcher) root.findViewById(R.id.container)).getDisplayedChild() == 1);
        GridView grid = categories(root);
        // The pause, stop, restart, resume sequence puts the activity back in the foreground.
        // Paging must keep working afterwards.
        controller.pause().stop().restart().resume(); // another screen was opened and closed
        // Selecting the last cell is what asks the grid for its next page.
        grid.setSelection(grid.getCount() - 1);
        AppRun.waitFor(() -> AppRun.texts(grid).contains("魔法")); // the 19th, on the second page of 18
    }

    @Test
    public void reloadsThatFailAfterAFinishedLoadShowWhyInTheTimetableAndTheOnairList() {
        // Both screens first load everything successfully, so the reloads triggered below happen
        // after a finished load.
        ActivityController<TimeTableActivity> table = Robolectric.buildActivity(TimeTableActivity.class).setup();
        ListView rows = table.get().findViewById(R.id.listView);
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 7 + 1);
        // Position 7 follows the seven day rows, so it is the footer, here a Button whose text
        // shows the load status.
        Button footer = (Button) rows.getAdapter().getView(7, null, rows);
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        AppRun.waitFor(() -> ((ViewSwitcher) home.get().findViewById(R.id.container)).getDisplayedChild() == 1);
        MultiColumnListView waterfall = find(home.get().getWindow().getDecorView(), MultiColumnListView.class);
        AppRun.waitFor(() -> AppRun.texts(waterfall).contains("星海的少女"));
        waterfall.scrollTo(0, Integer.MAX_VALUE);
        AppRun.waitFor(() -> AppRun.texts(waterfall).contains("连载作品22")); // the last page
        // Saved so the finally block can put the original address back.
        String server = System.getProperty("yuki.server");
        // Nothing listens on port 1, so every request after this point fails to connect.
        System.setProperty("yuki.server", "http://127.0.0.1:1");
        try {
            // Restarting each screen starts a reload, which now fails and must put an error
            // message in the footer and in the on-air list.
            table.pause().stop().restart().resume();
            home.pause().stop().restart().resume();
            AppRun.waitFor(() -> footer.getText().toString().startsWith("服务器开小差了")
                    && AppRun.texts(waterfall).contains("服务器开小差了，稍等一会吧...."));
        } finally {
            System.setProperty("yuki.server", server);
        }
        // The footer stays visible after the failure, so the message remains readable.
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void openUrlAddsKeysOnlyForTheServiceHost() {
        // A URL on another host is passed to the web screen unchanged, with no keys added.
        YukiApplication.getInstance().openUrl("http://apps.example/comic");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://apps.example/comic", web.getStringExtra("url"));
    }

    @Test
    public void deviceSpecificationIsFetchedOnlyWhenTheCacheIsOlderThan12Hours() {
        // One hour is 3,600,000 ms. A cache 11 hours old (39,600,000 ms) is inside the 12-hour
        // window, and 13 hours (46,800,000 ms) is outside it.
        long hour = 60 * 60 * 1000L;
        long fresh = cacheSpecification(11 * hour);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // After a one-second settle, the unchanged timestamp shows that no fetch replaced the
        // fresh cache.
        AppRun.settle(1000);
        assertEquals(fresh, CachedData.readFromDatabase("DeviceSpecification").getUpdatedAt());

        long stale = cacheSpecification(13 * hour);
        Robolectric.buildActivity(RootActivity.class).setup();
        // A stale cache is fetched again, and the newly saved entry has a later updatedAt than the
        // one stored here.
        AppRun.waitFor(() -> CachedData.readFromDatabase("DeviceSpecification").getUpdatedAt() > stale);
    }

    @Test
    public void noBannersRemoveTheHeaderAndNoEntrancesStillLoadTheCategories() throws Exception {
        // A config reply of an empty JSON object has no banners and no entrances, while every
        // other request still reaches the usual server through the proxy.
        HttpServer empty = configServer("{}");
        try {
            RootActivity root = home();
            MultiColumnListView waterfall = find(root.getWindow().getDecorView(), MultiColumnListView.class);
            GridView grid = categories(root);
            // With no entrances, the first grid cell is already a category.
            assertEquals("热血", AppRun.texts(grid).get(0));
            assertNull(find(waterfall, FlipperFrame.class));
        } finally {
            // Restored before the proxy stops, so later tests reach the usual server again.
            System.setProperty("yuki.server", AppRun.server().url());
            empty.stop(0);
        }
    }

    @Test
    public void emptyAnimeListSaysNothingWasFound() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeListActivity.class)
                .putExtra("keyword", "不存在的番").putExtra("naviTitle", "不存在的番");
        AnimeListActivity list = AppRun.open(intent);
        AppRun.waitFor(() -> AppRun.texts(list.getWindow().getDecorView()).contains("布丁娘找不到更多结果了，求主人调教><"));
    }

    @Test
    public void anEmptySearchFieldSearchesNothing() {
        SearchEntranceActivity search = Robolectric.buildActivity(SearchEntranceActivity.class).setup().get();
        EditText field = search.findViewById(R.id.searchEditText);
        // A whitespace-only keyword counts as empty. Neither the button nor Enter starts a search.
        field.setText("  ");
        search.findViewById(R.id.searchButton).performClick();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Opens the main screen as the launcher does and waits for the splash to give way. */
    private RootActivity home() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ViewSwitcher container = root.findViewById(R.id.container);
        // Waits for child 1 of the switcher, the tab shell, to replace the splash.
        AppRun.waitFor(() -> container.getDisplayedChild() == 1);
        return root;
    }

    /** Shows the categories page of the home tab and waits for its grid to fill. */
    private GridView categories(RootActivity root) {
        // Switches the home tab from its on-air page to its categories page.
        root.findViewById(R.id.text2).performClick();
        GridView grid = find(root.getWindow().getDecorView(), GridView.class);
        // Waits for the first category name, so the grid holds server data before callers read its
        // cells.
        AppRun.waitFor(() -> AppRun.texts(grid).contains("热血"));
        return grid;
    }

    /** Collects every reply the app's NetworkMgr hands out from now on. */
    private void watchReplies() {
        // The method reference appends every finished response to the replies list.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(replies::add);
    }

    private ApiCallResponse<?> reply(Class<?> api) {
        // Waits until any collected reply belongs to an API of the given class. Once the wait
        // succeeds, the filter always finds a match, so get() returns the earliest such reply.
        AppRun.waitFor(() -> replies.stream().anyMatch(r -> api.isInstance(r.getApi())));
        return replies.stream().filter(r -> api.isInstance(r.getApi())).findFirst().get();
    }

    /**
     * Stores a default DeviceSpecification whose timestamp lies age milliseconds in the past. It
     * returns that timestamp so a test can tell whether a later fetch replaced it.
     */
    private long cacheSpecification(long age) {
        CachedData data = new CachedData();
        data.setData(new DeviceSpecification());
        data.setUpdatedAt(System.currentTimeMillis() - age);
        data.save(DataMgr.getInstance(), "DeviceSpecification");
        return data.getUpdatedAt();
    }

    /**
     * Depth-first search in child order that also checks the starting view itself. It returns the
     * first view of the given type, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Points the app at a server whose config reply is the given JSON and which passes every other
     * request on to the stand-in server.
     */
    private static HttpServer configServer(String config) throws Exception {
        String upstream = AppRun.server().url();
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body;
            int status;
            // Only paths under the config endpoint get the given JSON. Every other request is
            // forwarded to the usual server with its method, path and query.
            if (exchange.getRequestURI().getPath().startsWith("/api/v1/config")) {
                status = 200;
                body = config.getBytes("UTF-8");
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(upstream + exchange.getRequestURI()).openConnection();
                connection.setRequestMethod(exchange.getRequestMethod());
                status = connection.getResponseCode();
                // HttpURLConnection throws on getInputStream for error statuses, so replies of 400
                // and above are read from the error stream.
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    body = in.readAllBytes();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // An empty body has length 0, which this server treats as chunked encoding. Closing
            // the stream right after ends that empty reply.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // From here on the app sends its requests to this proxy until a caller restores the
        // property.
        System.setProperty("yuki.server", "http://127.0.0.1:" + http.getAddress().getPort());
        return http;
    }

    // ---- the on-air list ----

    @Test
    public void onairEntriesWithoutAnimeShowAndTapWithoutACrash() {
        RootActivity root = home();
        MultiColumnListView waterfall = find(root.getWindow().getDecorView(), MultiColumnListView.class);
        AppRun.waitFor(() -> AppRun.texts(waterfall).contains("星海的少女"));
        OnairAnime pictured = new OnairAnime(); // an image of its own, no anime
        pictured.setImage(new Image());
        ((OnairAnimeListAdapter) waterfall.getAdapter()).setListData(List.of(pictured, new OnairAnime())); // the second has neither
        // Skips the banner header, if present, so the click lands on the first of these two
        // entries.
        int first = waterfall.getChildAt(0) instanceof FlipperFrame ? 1 : 0;
        waterfall.getChildAt(first).performClick();
        // Tapping an entry that has no anime must start no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
