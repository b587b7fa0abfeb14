/*
 * Robolectric tests that drive the app's group and topic screens at a 1280x800 landscape size,
 * checking both what the screens show and, through call(), what the server holds afterwards. Tests
 * sign in through AppRun where they need a user, open a screen by route or intent, and wait with
 * AppRun.waitFor until data has loaded before tapping views. Setup calls AppRun.server() once for
 * the class, touch mode is set before every test, and AppRun.reset() runs after every test. The
 * helpers fake input Robolectric does not give by itself: scrolling, the soft keyboard, album
 * picks and camera shots. One helper also supplies an image whose upload is held back by a latch,
 * so that uploads finish out of order.
 */
package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.GroupInfoApi;
import in.renvalio.Yuki.tablet.api.GroupTopicSaveApi;
import in.renvalio.Yuki.tablet.api.TopicApi;
import in.renvalio.Yuki.tablet.api.TopicListApi;
import in.renvalio.Yuki.tablet.api.TopicReplyListApi;
import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.Yuki.tablet.data.TopicReply;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Groups and topics against the stand-in server, at the size the app starts with. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GroupJobsTest {
    /**
     * Runs once before the first test of the class, ahead of every per-test setup and teardown.
     */
    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    /** The user works the touch screen, so lists select no row of their own. */
    @Before
    public void touch() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void reset() {
        // Cleanup after every test goes through AppRun.reset(); the tests below change the
        // signed-in user and server data such as joins, votes, new topics and replies.
        AppRun.reset();
    }

    @Test
    public void groupTabShowsBannerMyGroupsAndRecommendedAndOpensOne() {
        // Signed in as u5, the tab must show u5's groups in its header, at least three list items
        // and a visible banner before anything is tapped.
        AppRun.signIn("u5");
        View tab = groupTab();
        ViewGroup mine = tab.findViewById(R.id.mineGroupContainer);
        ListView list = tab.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(mine).contains("画师交流") && items(list) >= 3
                && tab.findViewById(R.id.featureBanner).getVisibility() == View.VISIBLE);
        // A finger's tap on the header's "我的小组" title, which is no link, opens nothing.
        float y = ((View) tab.findViewById(R.id.mineShowAll).getParent()).getTop() + 1;
        // DOWN and UP share the down time t and are 50 ms apart, which is short enough to count as
        // a tap and not a long press.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, y, 0));
        // Gives any delayed click handling time to run before checking that no screen was started.
        AppRun.settle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Rows can lie below the fold, so the texts are gathered while scrolling to the end.
        assertTrue(scrolledTexts(list).containsAll(List.of("新番讨论组", "声优控", "画师交流")));

        // The header's first group view is expected to open g3 for u5.
        mine.getChildAt(0).performClick();
        assertEquals("g3", AppRun.started(GroupActivity.class).getStringExtra("groupId"));
        // Clicks the last visible row; its child index is row minus the first visible position,
        // e.g. row 7 with position 2 at the top is child 5.
        int row = list.getLastVisiblePosition();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        assertEquals(((Group) list.getItemAtPosition(row)).get_id(), AppRun.started(GroupActivity.class).getStringExtra("groupId"));
    }

    @Test
    public void groupTabAsksAGuestToLogIn() {
        // Nobody is signed in here, so the header holds only the login prompt, and clicking it
        // must start LoginActivity for a result.
        View tab = groupTab();
        ViewGroup mine = tab.findViewById(R.id.mineGroupContainer);
        AppRun.waitFor(() -> items(tab.findViewById(R.id.listView)) > 0);
        assertEquals(List.of("登录查看我的小组"), AppRun.texts(mine));
        mine.getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void joinedGroupsListsTheUsersGroupsAndOpensOne() {
        JoinedGroupActivity page = AppRun.route("joined_group/u2");
        ListView list = page.findViewById(R.id.listView);
        // items() leaves out header and footer rows, so this counts groups only.
        AppRun.waitFor(() -> items(list) >= 2);
        assertTrue(AppRun.texts(list).containsAll(List.of("新番讨论组", "声优控")));
        assertFalse(AppRun.texts(list).contains("画师交流"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(((Group) list.getItemAtPosition(1)).get_id(), AppRun.started(GroupActivity.class).getStringExtra("groupId"));

        // u6 joined none: the notice shows, and a finger's tap on it opens nothing.
        JoinedGroupActivity none = AppRun.route("joined_group/u6");
        ListView empty = none.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(empty).equals(List.of("你还没加入任何小组=_=")));
        AppRun.tap(empty); // on the notice, the list's first row
        AppRun.settle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Back from another screen, the list loads again: the notice shows once.
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(none);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(none);
        // Gives the reload time to finish; comparing against a one-element list shows the notice
        // was not added a second time.
        AppRun.settle(1000);
        assertEquals(List.of("你还没加入任何小组=_="), AppRun.texts(empty));
    }

    @Test
    public void groupPageShowsHeaderAndTopicsAndOpensCreatorAndTopic() {
        // The expected header and topics are fetched from the server first, so counts and contents
        // are not written into the test.
        Group group = call(new GroupInfoApi("g1"));
        Topic[] topics = call(new TopicListApi("g1", 0, 10));
        GroupActivity page = AppRun.route("group/g1");
        ListView list = page.findViewById(R.id.listView);
        AppRun.waitFor(() -> page.findViewById(R.id.mainView).getVisibility() == View.VISIBLE && items(list) == topics.length);
        // The stats line is built exactly as the screen shows it, with two spaces on each side of
        // the bar.
        assertTrue(AppRun.texts(list).containsAll(List.of("新番讨论组", "聊聊本季新番", "组长：布丁君",
                "成员: " + group.getMemberCount() + "  |  帖子: " + group.getTopicCount(), topics[0].getContent())));

        page.findViewById(R.id.groupCreator).performClick();
        assertEquals("u1", AppRun.started(UserActivity.class).getStringExtra("userId"));
        // With the list at its top, the first topic's position follows the header rows and equals
        // its child index.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals(topics[0].get_id(), AppRun.started(TopicActivity.class).getStringExtra("topicId"));
    }

    @Test
    public void groupTopicsLoadTheNextPageAtTheEndOfTheList() {
        AppRun.signIn("u5");
        // Posts as u5 until the server lists at least 11 topics for g3, so more exist than the 10
        // shown first; nanoTime keeps each content distinct.
        while (call(new TopicListApi("g3", 0, 20)).length < 11) {
            GroupTopicSaveApi save = new GroupTopicSaveApi("g3");
            save.setContent("画 " + System.nanoTime());
            call(save);
        }
        GroupActivity page = AppRun.route("group/g3");
        ListView list = page.findViewById(R.id.listView);
        AppRun.waitFor(() -> items(list) == 10);
        // Scrolling to the end of the list is what makes the screen ask for the next page.
        scrolledTexts(list);
        AppRun.waitFor(() -> items(list) > 10);
    }

    @Test
    public void joinAndQuitAGroupIsKeptByTheServerAndShownOnTheGroupTab() {
        // u4 is expected to start outside g3, so the button first reads as not joined.
        AppRun.signIn("u4");
        GroupActivity page = AppRun.route("group/g3");
        TextView join = page.findViewById(R.id.joinBtn);
        AppRun.waitFor(() -> join.getVisibility() == View.VISIBLE);
        assertEquals("加入", join.getText().toString());
        join.performClick();
        // The button text changes on click, before the server confirms; the server state is then
        // polled separately.
        assertEquals("已加入", join.getText().toString());
        AppRun.waitFor(() -> call(new GroupInfoApi("g3")).getJoined());
        View tab = groupTab();
        AppRun.waitFor(() -> AppRun.texts(tab.findViewById(R.id.mineGroupContainer)).contains("画师交流"));

        // A second click on the same button quits the group.
        join.performClick();
        assertEquals("加入", join.getText().toString());
        AppRun.waitFor(() -> !call(new GroupInfoApi("g3")).getJoined());
    }

    @Test
    public void voteAndUnvoteATopicInTheListAndOnItsPage() {
        AppRun.signIn("u3");
        // The vote count is read from the server before voting, so each expected count is relative
        // to it.
        int votes = call(new TopicApi("t2")).getVoteCount();
        GroupActivity page = AppRun.route("group/g1");
        ListView list = page.findViewById(R.id.listView);
        AppRun.waitFor(() -> items(list) >= 4);
        View row = rowOf(list, "t2");
        row.findViewById(R.id.diggView).performClick();
        // The row's count rises by one at once on click, without waiting for the server.
        assertEquals("" + (votes + 1), ((TextView) row.findViewById(R.id.diggText)).getText().toString());
        // Scrolling t2 away lets its row view be reused; fetching the row again shows the vote was
        // kept in the list's data and not just in the old view.
        list.setSelection(0); // t2 scrolls away, and back
        AppRun.settle(50);
        row = rowOf(list, "t2");
        assertEquals("" + (votes + 1), ((TextView) row.findViewById(R.id.diggText)).getText().toString());
        assertTrue(row.findViewById(R.id.diggIcon).isSelected());
        AppRun.waitFor(() -> call(new TopicApi("t2")).getVoted());

        TopicActivity topic = AppRun.route("topic/t2");
        TextView count = topic.findViewById(R.id.diggText);
        // The topic page shows one child in voteContainer per voter, so its size tracks the vote
        // count.
        AppRun.waitFor(() -> count.getText().toString().equals("" + (votes + 1))
                && ((ViewGroup) topic.findViewById(R.id.voteContainer)).getChildCount() == votes + 1);
        assertTrue(topic.findViewById(R.id.diggIcon).isSelected());
        topic.findViewById(R.id.diggView).performClick();
        assertEquals("" + votes, count.getText().toString());
        AppRun.waitFor(() -> !call(new TopicApi("t2")).getVoted()
                && ((ViewGroup) topic.findViewById(R.id.voteContainer)).getChildCount() == votes);
    }

    @Test
    public void postATopicWithAlbumAndCameraImagesUploadedOutOfOrder() throws Exception {
        AppRun.signIn("u2");
        GroupActivity group = AppRun.route("group/g2");
        AppRun.waitFor(() -> group.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        group.findViewById(R.id.commentBtn).performClick();
        TopicPostActivity post = AppRun.follow();
        String content = "帖子 " + System.nanoTime();
        // The keyboard is raised while typing and lowered before the image buttons are used, as a
        // user would see it.
        keyboard(post, 300);
        ((EditText) post.findViewById(R.id.content)).setText(content);
        post.findViewById(R.id.cameraBtn).performClick();
        keyboard(post, 0);
        // The sinaImage button must lead to its success toast before any image is added.
        post.findViewById(R.id.sinaImage).performClick();
        AppRun.waitFor(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()));

        // The latch holds back the album image's upload until it is opened below.
        CountDownLatch gate = new CountDownLatch(1);
        pickFromAlbum(post, gatedPng(gate));
        pickFromAlbum(post, Uri.fromFile(new File(post.getFilesDir(), "gone.png"))); // adds nothing
        takePhoto(post);
        // Only the album PNG and the camera photo are shown; the missing file added no view.
        assertEquals(2, ((ViewGroup) post.findViewById(R.id.imageContainer)).getChildCount());
        post.findViewById(R.id.naviRightBtn).performClick();
        AppRun.settle(1000); // the camera image (second) is uploaded while the album one waits
        // Opening the gate lets the album image's upload finish after the camera image's.
        gate.countDown();
        AppRun.waitFor(() -> "帖子发表成功^_^".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing()); // the screen stays live under the toast, then closes
        AppRun.waitFor(post::isFinishing);

        GroupActivity shown = AppRun.route("group/g2");
        ListView list = shown.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).contains(content));
        // The new topic is expected at the first position after the header rows.
        Topic topic = (Topic) list.getItemAtPosition(list.getHeaderViewsCount());
        assertEquals(content, topic.getContent());
        assertUploaded(topic.getImages());
        // imageCount sums the images over the rows of the topic row's image container.
        assertEquals(2, imageCount(rowOf(list, topic.get_id()).findViewById(R.id.imageContainer)));
    }

    @Test
    public void topicPostTakesAtMostSixImages() throws Exception {
        TopicPostActivity post = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), TopicPostActivity.class)
                .putExtra("groupId", "g2").putExtra("groupName", "声优控"));
        Uri png = png(); // added before the keyboard ever showed
        // Six picks of the same file fill the limit.
        for (int i = 0; i < 6; i++) {
            pickFromAlbum(post, png);
        }
        // Comparing dialogs by identity shows that the seventh attempt opened no new chooser, only
        // the toast.
        Dialog before = ShadowDialog.getLatestDialog();
        post.findViewById(R.id.selectImageBtn).performClick();
        assertEquals("最多只能添加6张图片", ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedUploadTellsWhichImageAndPostsNothing() throws Exception {
        AppRun.signIn("u2");
        // The server's topic count is read first so that the end can show no topic was created.
        int topics = call(new GroupInfoApi("g2")).getTopicCount();
        TopicPostActivity post = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), TopicPostActivity.class)
                .putExtra("groupId", "g2").putExtra("groupName", "声优控"));
        keyboard(post, 300);
        ((EditText) post.findViewById(R.id.content)).setText("发不出去");
        Uri png = png();
        pickFromAlbum(post, png);
        pickFromAlbum(post, png()); // this one uploads
        // The first image was added while its file existed; deleting it now makes reading it fail
        // at upload time, and the toast names image 1.
        new File(png.getPath()).delete();
        post.findViewById(R.id.naviRightBtn).performClick();
        AppRun.waitFor(() -> "第1张图片上传失败，下次再试吧ˊ_>ˋ".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be closed once the failure toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppRun.settle(300);
        // The 300 ms settle gives any late post time to reach the server before the count is
        // compared.
        assertEquals(topics, call(new GroupInfoApi("g2")).getTopicCount());
    }

    @Test
    public void topicPageShowsTopicImagesVotersRepliesAndSavesAnImage() {
        Topic data = call(new TopicApi("t1"));
        TopicActivity page = AppRun.route("topic/t1");
        ListView list = page.findViewById(R.id.listView);
        ViewGroup voters = page.findViewById(R.id.voteContainer);
        // The page is ready when its main view shows, one voter view exists per vote and at least
        // three list items are loaded.
        AppRun.waitFor(() -> page.findViewById(R.id.mainView).getVisibility() == View.VISIBLE
                && voters.getChildCount() == data.getVoteCount() && items(list) >= 3);
        List<String> texts = scrolledTexts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("新番讨论组", "布丁君", "本季最期待哪部？", "钢之轨道！", "星海的少女", "@阿宅：都不错")));
        // imageContainer's first child is a row of image views, and topic t1's row holds two.
        ViewGroup grid = (ViewGroup) ((ViewGroup) page.findViewById(R.id.imageContainer)).getChildAt(0);
        assertEquals(2, grid.getChildCount());

        grid.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.viewPagerContainer).getVisibility());
        // Clicking the second image opens the viewer at index 1.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.imageViewer)).getCurrentItem());
        page.findViewById(R.id.downloadBtn).performClick();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("图片保存至"));
        // The toast text after its prefix is the saved file's path.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("图片保存至".length()));
        assertEquals(new File(StorageUtils.SDCARD_ROOT, "CrazyPudding"), saved.getParentFile());
        assertTrue(saved.length() > 0);

        page.findViewById(R.id.groupName).performClick();
        assertEquals("g1", AppRun.started(GroupActivity.class).getStringExtra("groupId"));
    }

    @Test
    public void replyToATopicWithImagesUploadedOutOfOrder() throws Exception {
        AppRun.signIn("u4");
        TopicActivity page = AppRun.route("topic/t2");
        ListView list = page.findViewById(R.id.listView);
        AppRun.waitFor(() -> page.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        String content = "回复 " + System.nanoTime();
        keyboard(page, 300);
        ((EditText) page.findViewById(R.id.replyEditText)).setText(content);
        keyboard(page, 0);
        // The camera button here opens the image picker, which must become visible.
        page.findViewById(R.id.cameraBtn).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.imagePicker).getVisibility());
        CountDownLatch gate = new CountDownLatch(1);
        pickFromAlbum(page, gatedPng(gate));
        pickFromAlbum(page, Uri.fromFile(new File(page.getFilesDir(), "gone.png"))); // adds nothing
        takePhoto(page);
        page.findViewById(R.id.replySendBtn).performClick();
        AppRun.settle(1000); // the camera image (second) is uploaded while the album one waits
        gate.countDown();
        AppRun.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()) && AppRun.texts(list).contains(content));

        TopicReply[] replies = call(new TopicReplyListApi("t2"));
        TopicReply reply = replies[replies.length - 1];
        assertEquals(content, reply.getContent());
        assertUploaded(reply.getImages());
        assertEquals(2, imageCount(rowOf(list, reply.get_id()).findViewById(R.id.itemContainer)));
        // After a sent reply, the picked images are cleared from the input area.
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.imageContainerView)).getChildCount());
        assertEquals(1, AppRun.listLoaders()); // the reload's loader replaced the first one
    }

    @Test
    public void aReplyWhoseImageFailsToUploadIsNotPosted() throws Exception {
        AppRun.signIn("u4");
        // The reply count is read first so that the end can show no reply was added.
        int replies = call(new TopicReplyListApi("t3")).length;
        TopicActivity page = AppRun.route("topic/t3");
        AppRun.waitFor(() -> page.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        keyboard(page, 300);
        ((EditText) page.findViewById(R.id.replyEditText)).setText("发不出去");
        Uri png = png();
        pickFromAlbum(page, png);
        pickFromAlbum(page, png()); // this one uploads
        new File(png.getPath()).delete();
        page.findViewById(R.id.replySendBtn).performClick();
        AppRun.waitFor(() -> "第1张图片上传失败，下次再试吧ˊ_>ˋ".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.settle(300);
        assertEquals(replies, call(new TopicReplyListApi("t3")).length);
    }

    @Test
    public void aFailedReplyClosesItsProgressDialog() {
        TopicActivity page = AppRun.route("topic/t2");
        AppRun.waitFor(() -> page.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        // The sign-in changes after the page has loaded, so only the reply request fails.
        AppRun.signIn("u9"); // a login the server no longer knows
        ((EditText) page.findViewById(R.id.replyEditText)).setText("没登录上");
        page.findViewById(R.id.replySendBtn).performClick();
        // Sending shows a progress dialog at once; the test then waits for it to close after the
        // failure.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppRun.waitFor(() -> !progress.isShowing());
    }

    // ---- helpers ----

    /** Starts the app's root screen and taps the group tab; returns the tab's view. */
    private static View groupTab() {
        // setup() runs the activity through create, start and resume; the tab bar is then awaited
        // before the group tab button is clicked.
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AppRun.waitFor(() -> root.findViewById(R.id.tabbar).isShown());
        root.findViewById(R.id.tabbar_btn_group).performClick();
        AppRun.settle(50);
        // The selected tab's view is found under the root's content container.
        return root.findViewById(R.id.content);
    }

    /** Asks the server directly, as the signed-in user, through the app's own API class. */
    private static <T> T call(AbsApi<T> api) {
        // A failed call fails the test with the server's error message; String.valueOf turns a
        // null message into "null".
        ApiCallResponse<T> response = api.call(RuntimeEnvironment.getApplication());
        assertTrue(String.valueOf(response.getErrorMessage()), response.isSucceeded());
        return response.getData();
    }


    /**
     * Without an adapter the list holds no items; otherwise header and footer rows are removed,
     * e.g. 13 rows with 2 headers and 1 footer give 10.
     */
    private static int items(ListView list) {
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The texts a user sees scrolling the list from where it is down to its end. */
    private static List<String> scrolledTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // At most 50 steps of half the list's height each, e.g. 400 px for an 800 px list;
        // overlapping steps can add the same text more than once.
        for (int i = 0; i < 50; i++) {
            texts.addAll(AppRun.texts(list));
            // Stops once the last adapter position is on screen.
            if (list.getLastVisiblePosition() >= list.getCount() - 1) {
                break;
            }
            list.scrollListBy(list.getHeight() / 2);
            AppRun.settle(20);
        }
        return texts;
    }

    /** The shown row of the list item with this id (a Topic or TopicReply). */
    private static View rowOf(ListView list, String id) {
        // Positions include header rows; the instanceof checks skip items that are neither Topic
        // nor TopicReply.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if ((item instanceof Topic && ((Topic) item).get_id().equals(id))
                    || (item instanceof TopicReply && ((TopicReply) item).get_id().equals(id))) {
                // Scrolls the item on screen before its view is read; its child index is its
                // position minus the first visible position.
                list.setSelection(i);
                AppRun.settle(50);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // No matching item fails the test.
        throw new AssertionError("no row for " + id);
    }

    /**
     * The soft keyboard takes the bottom px of the window (0: it is hidden), as when the user taps a
     * text field: what is left visible of the display shrinks and the window is laid out again.
     */
    private static void keyboard(Activity activity, int px) {
        View root = activity.getWindow().getDecorView();
        // The display height becomes the window's current height minus px, e.g. 800 and 300 give
        // 500.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - px);
        root.requestLayout();
        AppRun.settle(50);
    }

    /** The images in a container of rows of images. */
    private static int imageCount(ViewGroup container) {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each child of the container is a row ViewGroup, so its children are images; rows of
            // 3 and 1 give 4.
            count += ((ViewGroup) container.getChildAt(i)).getChildCount();
        }
        return count;
    }

    /** Both images are the uploaded PNG (320 x 240), served by the server at their URLs. */
    private static void assertUploaded(Image[] images) {
        assertEquals(2, images.length);
        for (Image image : images) {
            // Each URL must lie under the server's own URL, and its size must match the PNG that
            // was uploaded.
            assertTrue(image.getUrl(), image.getUrl().startsWith(AppRun.server().url() + "/"));
            assertEquals(320, image.getWidth());
            assertEquals(240, image.getHeight());
        }
    }

    private static byte[] pngBytes() throws IOException {
        // Reads the test resource whole; try-with-resources closes the stream.
        try (InputStream in = GroupJobsTest.class.getResourceAsStream("/stubserver/media/topic1.png")) {
            return in.readAllBytes();
        }
    }

    /** A file Uri of a small PNG written to the app's files. */
    private static Uri png() throws IOException {
        // The name comes from nanoTime, so each call writes a separate file and deleting one
        // leaves the others.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pngBytes());
        }
        return Uri.fromFile(file);
    }

    /** A content Uri of a PNG that shows at once, but whose upload reads wait until gate opens. */
    private static Uri gatedPng(CountDownLatch gate) throws IOException {
        byte[] png = pngBytes();
        // nanoTime makes the content Uri unique, so each gated image gets its own supplier.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        AtomicInteger opens = new AtomicInteger();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> opens.getAndIncrement() == 0 ? new ByteArrayInputStream(png) : new FilterInputStream(new ByteArrayInputStream(png)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            gate.await();
                        } catch (InterruptedException e) {
                            // An interrupted wait surfaces as a failed read.
                            throw new IOException(e);
                        }
                        return super.read(b, off, len);
                    }
                });
        return uri;
    }

    /** selectImageBtn, "相册", and the album hands back uri (request code 700). */
    private static void pickFromAlbum(Activity activity, Uri uri) {
        activity.findViewById(R.id.selectImageBtn).performClick();
        // Item 0 of the chooser dialog is the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result goes back through onActivityResult as if the album had returned uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** selectImageBtn, "拍照", and the camera writes a PNG where it was asked to (request code 900). */
    private static void takePhoto(Activity activity) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device has its storage card
        activity.findViewById(R.id.selectImageBtn).performClick();
        // Item 1 of the chooser dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity tells the camera where to write the photo through EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertFalse(output.getPath(), output.getLastPathSegment().contains(":")); // a FAT card refuses ':'
        // Writes the PNG at the path the activity asked for, as a camera would.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(pngBytes());
        }
        // The result carries no data, so the activity has to read the photo from the output path
        // it chose.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
