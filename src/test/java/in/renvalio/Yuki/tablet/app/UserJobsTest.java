/*
 * Drives the account-side screens under Robolectric: login, the Mine tab, profiles and follow
 * lists, notifications, settings, nickname editing, promoted apps and the episode screen's login
 * and rating prompts. Each test builds or routes to an activity, clicks its views and takes the
 * started activity from AppRun.follow. Network work finishes asynchronously, so the tests poll
 * with AppRun.waitFor. Where a change should reach the server, they check it by calling the API
 * classes directly through followers, watched and unread. Robolectric does not hand activity
 * results back, so tests peek the request intent before following it and later deliver it with
 * receiveResult. Cached state is seeded with save.
 */
package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;


import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.api.NotificationListApi;
import in.renvalio.Yuki.tablet.api.UserAnimeListApi;
import in.renvalio.Yuki.tablet.api.UserAnimeWatchApi;
import in.renvalio.Yuki.tablet.api.UserFollowingApi;
import in.renvalio.Yuki.tablet.api.UserInfoApi;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.Notification;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.Yuki.tablet.misc.VideoPlayerUtil;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

/** Login, the Mine tab, profiles and follows, notifications, settings, nickname, promoted apps and reminders. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    /**
     * Context for the direct API calls, and the shadow whose started-activity queue the tests peek
     * and pop.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void reset() {
        AppRun.reset();
    }

    @Test
    public void weiboLoginFromMineCachesTheUserWhomTheServerThenKnows() {
        // Before anyone signs in, the Mine header shows the log-in prompt text instead of a user.
        RootActivity root = mineTab();
        assertTrue(AppRun.texts(root.findViewById(R.id.userInfo)).contains("登录同步追番纪录"));
        root.findViewById(R.id.userInfo).performClick();
        // Peek rather than pop, so the same request intent can be returned to root with
        // receiveResult once login finishes.
        Intent request = shadowOf(app).peekNextStartedActivity();
        LoginActivity login = AppRun.follow();
        login.findViewById(R.id.weiboBtn).performClick();
        // The Weibo login completes off the main thread, so poll until the activity finishes
        // instead of asserting right away.
        AppRun.waitFor(login::isFinishing);
        assertEquals(IntentKeyConstants.USER_INFO_RESULT, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("sina", false));

        User me = DataReader.getInstance().getCurrentUser();
        // The nickname is the assertion message, so a failing run prints what the server actually
        // returned.
        assertTrue(me.getNickname(), me.getNickname().startsWith("SinaWeibo_"));
        // Only after this hand-delivered result does the Mine header redraw with the cached user's
        // nickname.
        shadowOf(root).receiveResult(request, IntentKeyConstants.USER_INFO_RESULT, shadowOf(login).getResultIntent());
        assertTrue(AppRun.texts(root.findViewById(R.id.userInfo)).contains(me.getNickname()));

        // The notification list is the signed-in user's: the server took currentUserId and auth2.
        root.findViewById(R.id.userMsg).performClick();
        NotificationActivity notifications = AppRun.follow();
        AppRun.waitFor(() -> AppRun.texts(notifications.findViewById(R.id.listView)).contains("你还没有消息通知>.<"));
    }

    @Test
    public void qqLoginThatTheServerCannotAnswerShowsLoginFailed() {
        // setup() runs the activity through create, start and resume, so its buttons exist and are
        // clickable.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Save the real server address, then point at loopback port 1, where nothing listens, so
        // the QQ login request fails; the finally block restores the address even if the wait
        // times out.
        String server = System.getProperty("yuki.server");
        System.setProperty("yuki.server", "http://127.0.0.1:1");
        try {
            login.findViewById(R.id.qzoneBtn).performClick();
            AppRun.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("yuki.server", server);
        }
        // A failed login leaves the screen open and caches no user.
        assertFalse(login.isFinishing());
        assertNull(DataReader.getInstance().getCurrentUser());
    }

    @Test
    public void mineTabShowsTheUserAndHistoryAndOpensItsScreens() {
        // Rename the signed-in user and overwrite the cached "User" entry, so the Mine tab shows
        // 布丁君 from the cache.
        User me = AppRun.signIn("u1");
        me.setNickname("布丁君");
        save("User", me);
        RootActivity root = mineTab();
        assertTrue(AppRun.texts(root.findViewById(R.id.userInfo)).contains("布丁君"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.userMsg).getVisibility());
        ImageView avatar = root.findViewById(R.id.userImage);
        // The avatar starts as the global_avatar placeholder; once the drawable's resource id
        // differs, the real image has loaded.
        AppRun.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.global_avatar);

        ListView history = root.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(history).containsAll(List.of("星海的少女", "钢之轨道")));
        // Read row 0 from the adapter before clicking, so the expected anime id is whatever the
        // server listed first rather than a fixed value.
        UserAnime first = (UserAnime) history.getAdapter().getItem(0);
        history.performItemClick(history.getChildAt(0), 0, 0);
        assertEquals(first.getAnime().get_id(), ((AnimeActivity) AppRun.follow()).getIntent().getStringExtra("animeId"));

        // Each pair is a view id and the activity class its click must start; every follow in the
        // loop takes the activity started by the click just before it.
        Object[][] entries = {{R.id.userMsg, NotificationActivity.class}, {R.id.cachedOffline, MineDownloadActivity.class},
                {R.id.mineLeft, SettingActivity.class}};
        for (Object[] entry : entries) {
            root.findViewById((Integer) entry[0]).performClick();
            assertEquals(entry[1], AppRun.follow().getClass());
        }
        root.findViewById(R.id.mineActivity).performClick();
        UserActivity self = AppRun.follow();
        assertEquals("u1", self.getIntent().getStringExtra("userId"));
        // On the user's own profile, the follow button in the navigation bar is hidden.
        assertEquals(View.GONE, self.findViewById(R.id.naviRightBtn).getVisibility());
    }

    @Test
    public void removedHistoryRowGoesAndTheServerForgetsIt() {
        AppRun.signIn("u3");
        // Mark anime a5 as watched for u3 straight through the API, so the history list has a row
        // to remove.
        UserAnimeWatchApi watch = new UserAnimeWatchApi();
        watch.setAnimeId("a5");
        assertTrue(watch.call(app).isSucceeded());
        RootActivity root = mineTab();
        ListView history = root.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(history).contains("魔法商店街"));

        TextView edit = root.findViewById(R.id.mineRight);
        // The right-hand button toggles edit mode, and its label switches to 完成 while editing.
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        // Rows are located by text because the history order is not fixed.
        int row = rowOf(history, "魔法商店街");
        history.performItemClick(history.getChildAt(row), row, row);
        // In edit mode, an item click asks for confirmation, and the positive button removes the
        // row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Run the main looper's pending work so the adapter change is drawn before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppRun.texts(history).contains("魔法商店街"));
        // The removal reaches the server later, so poll the user's list until a5 is gone.
        AppRun.waitFor(() -> !watched("a5"));
    }

    @Test
    public void profileShowsNameCountsAndCommentsThatOpenTheirThread() {
        UserActivity profile = AppRun.route("user/u2");
        ListView list = profile.findViewById(R.id.listView);
        // The counts are rendered as a label followed by a number: 关注1 is one following and 粉丝2 is
        // two followers.
        AppRun.waitFor(() -> AppRun.texts(list).containsAll(List.of("小樱", "关注1", "粉丝2", "BGM 一响就燃起来了")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.naviRightBtn).getVisibility());

        // Row 1 holds the app's own Activity data class, written fully qualified because
        // android.app.Activity is imported; its related object is the comment whose id the thread
        // screen must receive.
        EpComment comment = (EpComment) ((in.renvalio.Yuki.tablet.data.Activity) list.getAdapter().getItem(1)).getRelatedObject();
        list.performItemClick(list.getChildAt(1), 1, 1);
        CommentReplyActivity thread = AppRun.follow();
        assertEquals(comment.get_id(), thread.getIntent().getStringExtra("commentId"));
    }

    @Test
    public void followOnTheProfileAndUnfollowInTheListAreKeptByTheServer() {
        // A fresh Weibo user does the following, so u5's follower count moves from 0 to 1 and back
        // because of this test alone.
        User me = weiboUser();
        UserActivity profile = AppRun.route("user/u5");
        TextView followBtn = profile.findViewById(R.id.naviRightBtn);
        AppRun.waitFor(() -> AppRun.texts(profile.findViewById(R.id.listView)).contains("粉丝0"));
        followBtn.performClick();
        // The button label and the follower count change at once on the screen; the server's own
        // count is polled afterwards.
        assertEquals("已关注", followBtn.getText().toString());
        assertTrue(AppRun.texts(profile.findViewById(R.id.listView)).contains("粉丝1"));
        AppRun.waitFor(() -> followers("u5") == 1);

        // On the follower's own profile, the following count of 1 is the follow just made.
        UserActivity mine = AppRun.route("user/" + me.get_id());
        AppRun.waitFor(() -> AppRun.texts(mine.findViewById(R.id.listView)).contains("关注1"));
        mine.findViewById(R.id.followText).performClick();
        UserFollowListActivity following = AppRun.follow();
        ListView list = following.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).containsAll(List.of("夜猫子", "已关注")));
        // The only row is u5, shown as followed; tapping its row button unfollows and flips the
        // label back to 关注.
        TextView rowBtn = list.getChildAt(0).findViewById(R.id.followBtn);
        rowBtn.performClick();
        assertEquals("关注", rowBtn.getText().toString());
        AppRun.waitFor(() -> followers("u5") == 0);
    }

    @Test
    public void followingAndFollowerListsShowTheUsersAndOpenOne() {
        UserActivity profile = AppRun.route("user/u1");
        TextView followText = profile.findViewById(R.id.followText);
        // The text matches 关注 plus digits only once the profile has loaded, so the click below
        // opens a filled list.
        AppRun.waitFor(() -> followText.getText().toString().matches("关注\\d+"));
        followText.performClick();
        UserFollowListActivity following = AppRun.follow();
        ListView list = following.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).containsAll(List.of("小樱", "阿宅")));
        // getCount includes header and footer views, so subtracting both leaves only the user
        // rows, here 2.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount());

        profile.findViewById(R.id.fansText).performClick();
        UserFollowListActivity fans = AppRun.follow();
        ListView fansList = fans.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(fansList).containsAll(List.of("小樱", "阿宅", "路人甲")));
        // The expected id comes from the adapter's first item rather than a fixed user.
        User first = (User) fansList.getAdapter().getItem(0);
        fansList.performItemClick(fansList.getChildAt(0), 0, 0);
        UserActivity user = AppRun.follow();
        assertEquals(first.get_id(), user.getIntent().getStringExtra("userId"));
    }

    @Test
    public void tapsOnAProfileThatFailedToLoadOrOnAnEmptyFollowListDoNothing() {
        AppRun.signIn("u1");
        UserActivity profile = AppRun.route("user/u404"); // no such user
        AppRun.waitFor(() -> AppRun.texts(profile.findViewById(R.id.listView)).contains("服务器开小差了，稍等一会吧...."));
        TextView followBtn = profile.findViewById(R.id.naviRightBtn);
        followBtn.performClick();
        assertEquals("", followBtn.getText().toString()); // nothing was toggled

        // u6 has no fans, so the list holds only the empty notice row.
        UserFollowListActivity fans = AppRun.open(new Intent(app, UserFollowListActivity.class).putExtra("userId", "u6"));
        ListView list = fans.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).equals(List.of("找不到粉丝或关注的人><")));
        AppRun.tap(list); // on the notice, the list's first row
        // Give any delayed start time to happen, so the null check below is meaningful.
        AppRun.settle(500);
        // getNextStartedActivity returns null when no activity was started since the last one was
        // popped.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void followingAsksTheServerForThePageItIsOn() {
        // The two calls differ only in the second argument, 0 then 1, and return different single
        // users, u2 then u3, so that argument selects the page.
        User[] page1 = new UserFollowingApi("u1", 0, 1).call(app).getData();
        User[] page2 = new UserFollowingApi("u1", 1, 1).call(app).getData();
        assertEquals(1, page1.length);
        assertEquals(1, page2.length);
        assertEquals("u2", page1[0].get_id());
        assertEquals("u3", page2[0].get_id());
    }

    @Test
    public void notificationsAreReadOneByOneOrAllAndTheMineFlagGoes() {
        AppRun.signIn("u5"); // u5 has two unread notifications
        RootActivity root = mineTab();
        // Mine sets unReadFlag once it learns the signed-in user has unread notifications.
        AppRun.waitFor(() -> root.unReadFlag);
        root.findViewById(R.id.userMsg).performClick();
        Intent request = shadowOf(app).peekNextStartedActivity();
        NotificationActivity page = AppRun.follow();
        ListView list = page.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).containsAll(List.of("小樱 关注了你", "你关注的《放学后的料理部》更新了第4话")));

        // With exactly two notifications, row is 0 or 1, so 1 - row below is the other one: a row
        // of 1 gives 0.
        int row = rowOf(list, "你关注的《放学后的料理部》更新了第4话");
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals("a2", ((AnimeActivity) AppRun.follow()).getIntent().getStringExtra("animeId"));
        // A read notification's content view is disabled, and the server count drops from 2 to 1.
        assertFalse(list.getChildAt(row).findViewById(R.id.content).isEnabled());
        AppRun.waitFor(() -> unread() == 1);

        // The navigation-bar button marks every notification read; both rows are then disabled and
        // the server reports 0.
        page.findViewById(R.id.naviRightBtn).performClick();
        AppRun.waitFor(() -> !list.getChildAt(1 - row).findViewById(R.id.content).isEnabled() && unread() == 0);

        // Even a cancelled result makes root clear the flag and set the Mine tab icon back to the
        // plain tabbar_btn_mine drawable.
        shadowOf(root).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(root.unReadFlag);
        assertEquals(R.drawable.tabbar_btn_mine, shadowOf(((RadioButton) root.findViewById(R.id.tabbar_btn_mine)).getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void settingsKeepsChoicesOpensPagesAndLogsOut() {
        AppRun.signIn("u1");
        // The stored path has no card behind it in this environment, yet settings still labels it
        // as the external card.
        save("Download.path", "/storage/card1"); // an external card chosen before
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        assertTrue(AppRun.texts(screen).containsAll(List.of("v1.0.0", "外置 SD 卡")));

        settings.findViewById(R.id.downloadPathBtn).performClick();
        assertEquals("/storage/card1", DataReader.getInstance().getDownloadRoot()); // the card is gone here, its path kept
        // Choose the internal card and confirm; reopening the dialog must show that radio button
        // still checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.sdRadioBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertPositiveBtn).performClick();
        settings.findViewById(R.id.downloadPathBtn).performClick(); // reopened, it keeps the choice
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.sdRadioBtn)).isChecked());
        dialog.findViewById(R.id.alertNegativeBtn).performClick();
        // Cancelling the reopened dialog leaves the confirmed choice, so the root is now
        // SDCARD_ROOT and the label reads 内置 SD 卡.
        assertEquals(StorageUtils.SDCARD_ROOT, DataReader.getInstance().getDownloadRoot());
        assertTrue(AppRun.texts(screen).contains("内置 SD 卡"));

        settings.findViewById(R.id.hwAccelerationBtn).performClick();
        // One click turns it on, so this assertion holds only when acceleration starts off.
        assertTrue(VideoPlayerUtil.isHWAccelerationEnable());
        settings.findViewById(R.id.fdText).performClick();

        settings.findViewById(R.id.joinText).performClick();
        assertEquals("加入我们", ((WebViewActivity) AppRun.follow()).getIntent().getStringExtra("title"));
        ViewGroup entrances = settings.findViewById(R.id.footerEntrance);
        AppRun.waitFor(() -> AppRun.texts(entrances).containsAll(List.of("推荐应用", "热门评论")));
        // Entrances are added in order, and the second-to-last one opens the promoted apps list.
        entrances.getChildAt(entrances.getChildCount() - 2).findViewById(R.id.entranceText).performClick();
        assertEquals(PromptedAppActivity.class, AppRun.follow().getClass());

        settings.findViewById(R.id.logoutBtn).performClick();
        AppRun.waitFor(() -> "当前账号已退出".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DataReader.getInstance().getCurrentUser());
        // Logging out drops the cached user but leaves the cached "Device" entry in place.
        assertNotNull(CachedData.readFromDatabase("Device").getData());
        assertEquals(View.GONE, settings.findViewById(R.id.logoutBtn).getVisibility());
        // The result code tells the caller that user info changed, the same code login uses.
        assertEquals(IntentKeyConstants.USER_INFO_RESULT, shadowOf(settings).getResultCode());
    }

    @Test
    public void newNicknameFromSettingsIsSavedCachedAndShown() {
        User me = weiboUser();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.userInfo).performClick();
        // Both requests are peeked before following, so info and settings can each be handed their
        // result later.
        Intent infoRequest = shadowOf(app).peekNextStartedActivity();
        UserInfoActivity info = AppRun.follow();
        assertTrue(AppRun.texts(info.getWindow().getDecorView()).contains(me.getNickname()));
        info.findViewById(R.id.userNameConfig).performClick();
        Intent editRequest = shadowOf(app).peekNextStartedActivity();
        UsernameEditActivity edit = AppRun.follow();

        // Appending the user id gives each run's fresh user a name the server has not seen yet,
        // since taken names are refused.
        String name = "新名字" + me.get_id();
        ((EditText) edit.findViewById(R.id.nameEdit)).setText(name);
        edit.findViewById(R.id.naviRightBtn).performClick();
        AppRun.waitFor(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(name, DataReader.getInstance().getCurrentUser().getNickname());
        // The editor's own result code goes to info, which then shows the new name; settings
        // refreshes even on a cancelled result.
        shadowOf(info).receiveResult(editRequest, shadowOf(edit).getResultCode(), null);
        assertTrue(AppRun.texts(info.getWindow().getDecorView()).contains(name));
        shadowOf(settings).receiveResult(infoRequest, Activity.RESULT_CANCELED, null);
        assertTrue(AppRun.texts(settings.getWindow().getDecorView()).contains(name));
    }

    @Test
    public void takenNicknameShowsTheServersReasonAndBackLeaves() {
        weiboUser();
        UsernameEditActivity edit = Robolectric.buildActivity(UsernameEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("布丁君");
        edit.findViewById(R.id.naviRightBtn).performClick();
        // The toast carries the server's reason, and the editor stays open.
        AppRun.waitFor(() -> "保存失败：昵称已被使用或为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.naviBackBtn).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void promotedAppsListTheServersAppsAndOpenOne() {
        PromptedAppActivity apps = AppRun.route("promoted_apps");
        ListView list = apps.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).containsAll(List.of("布丁漫画", "看漫画的应用", "布丁音乐")));
        // Rows are found by text because the server's app order is not fixed.
        int row = rowOf(list, "布丁音乐");
        list.performItemClick(list.getChildAt(row), row, row);
        WebViewActivity page = AppRun.follow();
        assertEquals("布丁音乐", page.getIntent().getStringExtra("title"));
        assertEquals("http://apps.example/music", page.getIntent().getStringExtra("url"));
    }

    @Test
    public void guestCommentAsksToLogInAndTheThirdPlayAsksForARating() {
        // No user is signed in here, so the comment button leads to a login prompt.
        AnimeEpisodeActivity episode = AppRun.open(new Intent(app, AnimeEpisodeActivity.class)
                .putExtra("animeId", "a1").putExtra("epNumber", 1).putExtra("animeName", "星海的少女"));
        episode.findViewById(R.id.commentBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertPositiveBtn).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Register a store activity for the market URI, so the rating choice's intent has
        // something to resolve to.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "market.example";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        ViewGroup sources = episode.findViewById(R.id.sourceContainer);
        AppRun.waitFor(() -> sources.getChildCount() > 0);
        // No rating dialog may exist before plays 1, 2 and 3; the dialog appears only after the
        // third play's result is delivered.
        for (int i = 1; i <= 3; i++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            sources.getChildAt(0).performClick();
            AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent player = shadowOf(app).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            // Feeding each player result back is what lets the episode screen count finished
            // plays.
            shadowOf(episode).receiveResult(player, Activity.RESULT_CANCELED, null);
        }
        // The dialog's first item opens the store page for this package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), rate.getData());
    }

    private RootActivity mineTab() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        root.findViewById(R.id.tabbar_btn_mine).performClick();
        // Idle the main looper so the tab switch and its posted work are done before the caller
        // reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /** Logs in a new Weibo user through LoginActivity. */
    private static User weiboUser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.weiboBtn).performClick();
        AppRun.waitFor(login::isFinishing);
        // The returned user is whatever login cached as the current user.
        return DataReader.getInstance().getCurrentUser();
    }

    /**
     * Scans only the visible children, so the index is usable with getChildAt and
     * performItemClick; if the text is missing, it throws an AssertionError that lists every text
     * in the list.
     */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + AppRun.texts(list));
    }

    private int followers(String userId) {
        // Asks the server for the user's profile, so this shows the stored count, not the
        // screen's.
        return new UserInfoApi(userId).call(app).getData().getFollowerCount();
    }

    private boolean watched(String animeId) {
        // True if any entry in the signed-in user's anime list on the server has this anime id.
        for (UserAnime userAnime : new UserAnimeListApi().call(app).getData()) {
            if (userAnime.getAnime().get_id().equals(animeId)) {
                return true;
            }
        }
        return false;
    }

    private int unread() {
        int unread = 0;
        for (Notification notification : new NotificationListApi().call(app).getData()) {
            // Counts the entries whose isRead is false: two unread out of any number of
            // notifications gives 2.
            unread += notification.getIsRead() ? 0 : 1;
        }
        return unread;
    }

    /**
     * Wraps the value in CachedData, stamps it with the current time and stores it under the key,
     * the same way cached entries are later read.
     */
    private static void save(String key, Object value) {
        CachedData data = new CachedData();
        data.setData(value);
        data.setUpdatedAt(System.currentTimeMillis());
        data.save(DataMgr.getInstance(), key);
    }
}
