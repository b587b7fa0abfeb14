/*
 * Drives the anime detail, episode, comment and timeline screens in Robolectric against the
 * StubServer that AppRun starts, acting as a user would and checking visible texts, views and the
 * requests sent. Every finished API call is recorded in replies through NetworkMgr's listener;
 * reply() waits on that list, so a test clears it before an action when an earlier reply of the
 * same type would otherwise end the wait. AppRun.waitFor runs the main looper and queued service
 * starts between checks, and reset after each test drops the app's singletons so the next test
 * starts without a signed-in user or cached stores.
 */
package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;


import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.CommentAllApi;
import in.renvalio.Yuki.tablet.api.CommentDetailApi;
import in.renvalio.Yuki.tablet.api.CommentReplyApi;
import in.renvalio.Yuki.tablet.api.CommentSearchApi;
import in.renvalio.Yuki.tablet.api.CommentUnvoteApi;
import in.renvalio.Yuki.tablet.api.CommentVoteApi;
import in.renvalio.Yuki.tablet.api.EpCommentApi;
import in.renvalio.Yuki.tablet.api.EpCommentListApi;
import in.renvalio.Yuki.tablet.api.UserAnimeListApi;
import in.renvalio.Yuki.tablet.api.UserAnimeShowApi;
import in.renvalio.Yuki.tablet.api.UserAnimeUnwatchApi;
import in.renvalio.Yuki.tablet.api.UserAnimeWatchApi;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.download.VideoDownloadUtils;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Anime detail, episodes, comments and the comment timeline, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AnimeCommentJobsTest {
    /**
     * Copy-on-write iteration walks a snapshot, so the streams in reply() never fail if a reply
     * arrives while they run.
     */
    private final List<ApiCallResponse<?>> replies = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void server() {
        // Once per class, before any application exists, so the app reads the yuki.server property
        // that points at the server.
        AppRun.server();
    }

    @Before
    public void listen() {
        // Each test adds its own recorder; replies starts empty for every test since JUnit makes a
        // new instance per test.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(replies::add);
    }

    @After
    public void reset() {
        AppRun.reset();
    }

    @Test
    public void animeDetailShowsTheAnimeAndItsLinks() throws Exception {
        AppRun.signIn("u1"); // u1 last watched episode 1 of a3
        // A finished download of episode 1 makes the screen see a local copy; the finally block
        // deletes its folder so no other test sees it.
        File download = downloaded("a3", 1);
        try {
            AnimeActivity anime = AppRun.route("anime/a3");
            AppRun.waitFor(() -> screen(anime).contains("科幻"));
            assertTrue(screen(anime).containsAll(List.of("钢之轨道", "声优:", "宫野翔", "石田遥", "全部吐槽(2)", "看点:", "热血")));
            // The 9.1 score is expected halved onto the star bar, 4.55; the 0.5 tolerance accepts
            // 4.05 to 5.05, so star rounding passes.
            assertEquals(9.1f / 2, ((RatingBar) anime.findViewById(R.id.animeStar)).getRating(), 0.5f);
            ImageView cover = anime.findViewById(R.id.coverImageView);
            // Waits for the loaded cover itself, recognised by its bitmap height of 420.
            AppRun.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 420);
            GridLayout eps = anime.findViewById(R.id.epsLayout);
            assertEquals(3, eps.getChildCount());
            // Episode 1, the last watched and the downloaded one, is selected and flagged; episode
            // 2 is neither.
            assertTrue(eps.getChildAt(0).findViewById(R.id.epsBtn).isSelected());
            assertEquals(View.VISIBLE, eps.getChildAt(0).findViewById(R.id.flag).getVisibility());
            assertFalse(eps.getChildAt(1).findViewById(R.id.epsBtn).isSelected());
            assertEquals(View.GONE, eps.getChildAt(1).findViewById(R.id.flag).getVisibility());

            // A voice actor name opens the anime list with the name as keyword; a category tag
            // opens it with the category id.
            text(anime, "宫野翔").performClick();
            assertEquals("宫野翔", AppRun.started(AnimeListActivity.class).getStringExtra("keyword"));
            text(anime, "热血").performClick();
            assertEquals("c1", AppRun.started(AnimeListActivity.class).getStringExtra("categoryId"));
        } finally {
            FileUtils.deleteDirectory(download);
        }
    }

    @Test
    public void followAndUnfollowAnAnime() {
        AppRun.signIn("u4");
        AnimeActivity anime = AppRun.route("anime/a6");
        TextView follow = anime.findViewById(R.id.naviRightBtn);
        // The follow state comes from the server, so the button text is checked only after it has
        // loaded.
        AppRun.waitFor(() -> "关注".contentEquals(follow.getText()));
        follow.performClick();
        // The text changes on the tap, before the reply is awaited.
        assertEquals("已关注", follow.getText().toString());
        assertTrue(reply(UserAnimeWatchApi.class).isSucceeded());
        assertTrue(mineHistory().contains("天空城的旅人"));

        // A second, new screen shows the followed state as loaded from the server, not as kept by
        // the first screen.
        AnimeActivity again = AppRun.route("anime/a6");
        TextView unfollow = again.findViewById(R.id.naviRightBtn);
        AppRun.waitFor(() -> "已关注".contentEquals(unfollow.getText()));
        unfollow.performClick();
        assertEquals("关注", unfollow.getText().toString());
        assertTrue(reply(UserAnimeUnwatchApi.class).isSucceeded());
        assertFalse(mineHistory().contains("天空城的旅人"));
    }

    @Test
    public void episodePagesSwitchTheGrid() {
        AnimeActivity anime = AppRun.route("anime/a9"); // 20 episodes aired
        TextView pages = anime.findViewById(R.id.episodeTextView);
        GridLayout eps = anime.findViewById(R.id.epsLayout);
        AppRun.waitFor(() -> eps.getChildCount() > 0);
        // With 20 episodes and 15 per page there are two pages, 1-15 and 16-20.
        assertEquals("选集：1-15", pages.getText().toString());
        assertEquals(15, eps.getChildCount());

        pages.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // Picking the second entry closes the dialog and rebuilds the grid with the remaining 5
        // episodes, starting at 16.
        list.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("选集：16-20", pages.getText().toString());
        assertEquals(5, eps.getChildCount());
        assertEquals("16", ((TextView) eps.getChildAt(0).findViewById(R.id.epsBtn)).getText().toString());
    }

    @Test
    public void openAnEpisodeShowsItsSources() throws Exception {
        File download = downloaded("a3", 1);
        try {
            AnimeActivity anime = AppRun.route("anime/a3");
            GridLayout eps = anime.findViewById(R.id.epsLayout);
            AppRun.waitFor(() -> eps.getChildCount() > 0);
            eps.getChildAt(0).findViewById(R.id.epsBtn).performClick();
            AnimeEpisodeActivity episode = AppRun.follow();
            // Waits for the last source to show, so all of them are on screen before the order
            // check.
            AppRun.waitFor(() -> screen(episode).contains("乐视"));
            List<String> texts = screen(episode);
            assertTrue(texts.containsAll(List.of("第 1 话", "本地", "优酷", "乐视")));
            // The local download is listed before the online sources.
            assertTrue(texts.indexOf("本地") < texts.indexOf("优酷"));
        } finally {
            FileUtils.deleteDirectory(download);
        }
    }

    @Test
    public void allCommentsArePagedAndOpenTheirThread() {
        AnimeActivity anime = AppRun.route("anime/a1");
        AppRun.waitFor(() -> anime.findViewById(R.id.scrollContainer).getVisibility() == View.VISIBLE);
        anime.findViewById(R.id.commentView).performClick();
        CommentAllActivity all = AppRun.follow();
        ListView list = all.findViewById(R.id.listView);
        // The first page holds 20 comments.
        AppRun.waitFor(() -> items(list).size() == 20);
        assertTrue(AppRun.texts(list.getChildAt(0)).stream().anyMatch(t -> t.startsWith("#EP")));

        list.setSelection(19); // scrolling to the end loads the next page
        AppRun.waitFor(() -> items(list).size() > 20);

        // Tapping the top visible row must open that row's comment, not the one at position 0 of
        // the list.
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
        Intent thread = AppRun.started(CommentReplyActivity.class);
        assertEquals(((EpComment) list.getItemAtPosition(list.getFirstVisiblePosition())).get_id(), thread.getStringExtra("commentId"));
        // The extra defaults to true here, so the test sees a false that was really set.
        assertFalse(thread.getBooleanExtra("episodePage", true));
    }

    @Test
    public void similarAnimeListsAnimeSharingCategories() {
        AnimeActivity anime = AppRun.route("anime/a1");
        AppRun.waitFor(() -> anime.findViewById(R.id.scrollContainer).getVisibility() == View.VISIBLE);
        anime.findViewById(R.id.similarView).performClick();
        AnimeListActivity similar = AppRun.follow();
        // The similar list is asked for with the current anime's id.
        assertEquals("a1", similar.getIntent().getStringExtra("animeId"));
        AppRun.waitFor(() -> screen(similar).contains("钢之轨道")); // shares 热血 and 科幻 with a1
        assertTrue(screen(similar).contains("类似动画"));
    }

    @Test
    public void episodeCommentsHotAndNew() {
        AnimeEpisodeActivity episode = episode("a1", 1);
        ListView list = episode.findViewById(R.id.listView);
        AppRun.waitFor(() -> !items(list).isEmpty());
        assertEquals("cm1", ((EpComment) items(list).get(0)).get_id()); // the most voted and replied

        // Clearing makes reply() wait for the load the new order starts, not the first hot load.
        replies.clear();
        episode.findViewById(R.id.newRemark).performClick();
        reply(EpCommentListApi.class);
        List<Object> latest = items(list);
        assertFalse("cm1".equals(((EpComment) latest.get(0)).get_id()));
        // Each comment is no newer than the one above it, so the new list runs newest first.
        for (int i = 1; i < latest.size(); i++) {
            assertTrue(((EpComment) latest.get(i - 1)).getInsertedTime() >= ((EpComment) latest.get(i)).getInsertedTime());
        }
    }

    @Test
    public void postAnEpisodeCommentShowsItInTheNewList() {
        AppRun.signIn("u2");
        AnimeEpisodeActivity episode = episode("a1", 2);
        ListView list = episode.findViewById(R.id.listView);
        AppRun.waitFor(() -> !items(list).isEmpty());
        replies.clear();
        episode.findViewById(R.id.newRemark).performClick(); // "new" is showing when the comment is posted
        reply(EpCommentListApi.class);

        episode.findViewById(R.id.commentBtn).performClick();
        EpisodeCommentActivity write = AppRun.follow();
        // The episode id joins the anime id and the episode number.
        assertEquals("a1e2", write.getIntent().getStringExtra("episodeId"));
        ((EditText) write.findViewById(R.id.commentEditText)).setText("第二话的新吐槽");
        write.findViewById(R.id.naviRightBtn).performClick();
        AppRun.waitFor(write::isFinishing);
        assertEquals("吐槽成功", ShadowToast.getTextOfLatestToast());

        // Even a canceled result makes the episode screen reload, and the new comment then heads
        // the list.
        shadowOf(episode).receiveResult(write.getIntent(), Activity.RESULT_CANCELED, null);
        AppRun.waitFor(() -> !items(list).isEmpty() && "第二话的新吐槽".equals(((EpComment) items(list).get(0)).getContent()));
    }

    @Test
    public void voteAndUnvoteAComment() {
        AppRun.signIn("u5");
        AnimeEpisodeActivity episode = episode("a4", 1);
        ListView list = episode.findViewById(R.id.listView);
        AppRun.waitFor(() -> !items(list).isEmpty());
        View row = row(list, "配音演员好评"); // cm30, no votes yet
        TextView count = row.findViewById(R.id.diggText);
        assertEquals("0", count.getText().toString());
        row.findViewById(R.id.diggView).performClick();
        // The count and icon change on the tap itself; the vote reply is checked afterwards.
        assertEquals("1", count.getText().toString());
        assertTrue(row.findViewById(R.id.diggIcon).isSelected());
        assertTrue(reply(CommentVoteApi.class).isSucceeded());

        CommentReplyActivity thread = AppRun.route("comment/cm30");
        TextView threadCount = thread.findViewById(R.id.listView).findViewById(R.id.diggText);
        ViewGroup voters = thread.findViewById(R.id.voteContainer);
        // The thread shows the vote from the server: a count of 1 and one voter.
        AppRun.waitFor(() -> "1".contentEquals(threadCount.getText()) && voters.getChildCount() == 1);
        replies.clear();
        ((View) threadCount.getParent()).performClick();
        assertEquals("0", threadCount.getText().toString());
        assertTrue(reply(CommentUnvoteApi.class).isSucceeded());
        // The voter row goes once the unvote has gone through.
        AppRun.waitFor(() -> voters.getChildCount() == 0);
    }

    @Test
    public void timelineHotAndLatest() {
        RootActivity root = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RootActivity.class));
        ((RadioGroup) root.findViewById(R.id.tabbar)).check(R.id.tabbar_btn_circle);
        AppRun.waitFor(() -> root.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CommentFragment);
        CommentFragment comments = (CommentFragment) root.getSupportFragmentManager().findFragmentById(R.id.content);
        // getFragments may be null before the pager adds its pages, hence the check before the
        // size.
        AppRun.waitFor(() -> comments.getChildFragmentManager().getFragments() != null && comments.getChildFragmentManager().getFragments().size() == 2);
        ListView hot = null, latest = null;
        for (Fragment page : comments.getChildFragmentManager().getFragments()) {
            ListView list = page.getView().findViewById(R.id.listView);
            if (page instanceof CommentHotListFragment) {
                hot = list;
            } else {
                latest = list;
            }
        }
        // Effectively final copies, so the lambdas below can use them.
        ListView hotList = hot, latestList = latest;
        AppRun.waitFor(() -> hotList.getChildCount() > 1 && items(latestList).size() > 1);
        // The hot list holds timeline items wrapping comments; comment() unwraps them.
        assertEquals("cm1", comment(items(hotList).get(0)).get_id());
        List<Object> feed = items(latestList);
        // The latest feed runs newest first by posted time.
        for (int i = 1; i < feed.size(); i++) {
            assertTrue(((in.renvalio.Yuki.tablet.data.Activity) feed.get(i - 1)).getPostedTime()
                    >= ((in.renvalio.Yuki.tablet.data.Activity) feed.get(i)).getPostedTime());
        }

        // Scrolling to the top makes child 0 the first item, the cm1 row.
        hotList.setSelection(0);
        AppRun.waitFor(() -> hotList.getFirstVisiblePosition() == 0);
        View row = hotList.getChildAt(0);
        // Each part of a row opens its own screen: the avatar the user, the episode card the
        // anime, the row itself the thread.
        row.findViewById(R.id.userImage).performClick();
        assertEquals("u1", AppRun.started(UserActivity.class).getStringExtra("userId"));
        row.findViewById(R.id.epModule).performClick();
        assertEquals("a1", AppRun.started(AnimeActivity.class).getStringExtra("animeId"));
        hotList.performItemClick(row, 0, 0);
        assertEquals("cm1", AppRun.started(CommentReplyActivity.class).getStringExtra("commentId"));
    }

    @Test
    public void commentThreadShowsCommentEpisodeVotersAndReplies() {
        CommentReplyActivity thread = AppRun.route("comment/cm1");
        ListView list = thread.findViewById(R.id.listView);
        ViewGroup voters = thread.findViewById(R.id.voteContainer);
        // The reply, the episode card and the voters load separately, so all three are awaited
        // together.
        AppRun.waitFor(() -> screen(thread).contains("@阿宅：是的") && screen(thread).contains("星海的少女 EP1") && voters.getChildCount() >= 2);
        assertTrue(screen(thread).containsAll(List.of("布丁君", "这一集作画太棒了 #神作#", "热血/科幻", "同意！", "作画监督换人了吧")));

        list.findViewById(R.id.epModule).performClick();
        assertEquals("a1", AppRun.started(AnimeActivity.class).getStringExtra("animeId"));
    }

    @Test
    public void replyToACommentAndToAReply() {
        AppRun.signIn("u3");
        CommentReplyActivity thread = AppRun.route("comment/cm3");
        ListView list = thread.findViewById(R.id.listView);
        EditText edit = thread.findViewById(R.id.replyEditText);
        // The thread has no replies yet, shown by its empty prompt.
        AppRun.waitFor(() -> screen(thread).contains("来第一个回复吧 >.<"));
        edit.setText("燃到不行");
        thread.findViewById(R.id.replySendBtn).performClick();
        View mine = row(list, "燃到不行");
        // The toast is checked once the new row shows.
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());

        // Tapping a reply sets the hint to reply to its author, u3 itself here; the next reply
        // shows with that name quoted.
        list.performItemClick(mine, list.getPositionForView(mine), 0);
        assertEquals("回复阿宅: ", edit.getHint().toString());
        edit.setText("楼中楼");
        thread.findViewById(R.id.replySendBtn).performClick();
        row(list, "@阿宅：楼中楼");
    }

    @Test
    public void shareACommentThroughWeibo() {
        CommentReplyActivity thread = AppRun.route("comment/cm1");
        AppRun.waitFor(() -> screen(thread).contains("这一集作画太棒了 #神作#"));
        thread.findViewById(R.id.naviRightBtn).performClick();
        // The share in the test setup ends with the success toast, and its dialog is closed by
        // then.
        AppRun.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchCommentsByTag() {
        CommentSearchActivity search = AppRun.route("comment/search/神作");
        ListView list = search.findViewById(R.id.listView);
        AppRun.waitFor(() -> !items(list).isEmpty());
        // Every result holds the tag searched for.
        for (Object item : items(list)) {
            assertTrue(((EpComment) item).getContent().contains("神作"));
        }
        assertTrue(screen(search).containsAll(List.of("神作", "星海的少女 EP1")));
    }

    @Test
    public void tappingATagLinkInACommentOpensTheSearch() {
        CommentReplyActivity thread = AppRun.route("comment/cm1");
        TextView content = thread.findViewById(R.id.listView).findViewById(R.id.content);
        // The tag is turned into a link, one URLSpan, only after the comment has loaded.
        AppRun.waitFor(() -> content.getText() instanceof Spanned && ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length == 1);
        ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class)[0].onClick(content);

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link's ACTION_VIEW intent must resolve in the manifest to RootActivity, which then
        // starts the search with the tag, hash signs kept, as keyword.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(RootActivity.class.getName(), handler.activityInfo.name);
        AppRun.open(view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name));
        CommentSearchActivity search = AppRun.follow();
        assertEquals("#神作#", search.getIntent().getStringExtra("keyword"));
        ListView list = search.findViewById(R.id.listView);
        AppRun.waitFor(() -> !items(list).isEmpty());
        assertTrue(((EpComment) items(list).get(0)).getContent().contains("#神作#"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn, so a long intro is cut
    public void introOffersExpandOnlyWhenItIsCut() {
        AnimeActivity longIntro = AppRun.route("anime/a9");
        TextView intro = longIntro.findViewById(R.id.introTextView);
        View arrow = longIntro.findViewById(R.id.introArrow);
        // A click listener is set only when the intro is cut, so waiting for it waits for the
        // measurement.
        AppRun.waitFor(intro::hasOnClickListeners);
        intro.performClick();
        // Expanded shows up to 30 lines and selects the arrow; a second tap goes back to 3.
        assertEquals(30, intro.getMaxLines());
        assertTrue(arrow.isSelected());
        intro.performClick();
        assertEquals(3, intro.getMaxLines());

        AnimeActivity shortIntro = AppRun.route("anime/a3");
        AppRun.waitFor(() -> shortIntro.findViewById(R.id.introArrow).getVisibility() == View.GONE);
        // A short intro hides the arrow and stays untappable.
        assertFalse(shortIntro.findViewById(R.id.introTextView).hasOnClickListeners());
    }

    @Test
    public void guestGetsTheLoginReminderInsteadOfCommentingOrVoting() {
        AnimeEpisodeActivity episode = episode("a1", 1);
        ListView list = episode.findViewById(R.id.listView);
        AppRun.waitFor(() -> !items(list).isEmpty());
        episode.findViewById(R.id.commentBtn).performClick();
        // No user is signed in, so writing a comment shows the login reminder instead of the write
        // screen.
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请先登录，再继续当前操作（≧∇≦）"));
        ShadowDialog.getLatestDialog().dismiss();

        View row = row(list, "这一集作画太棒了 #神作#");
        String count = ((TextView) row.findViewById(R.id.diggText)).getText().toString();
        row.findViewById(R.id.diggView).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The vote count stays, and no screen is started.
        assertEquals(count, ((TextView) row.findViewById(R.id.diggText)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyEpisodeShowsTheFirstCommentPrompt() {
        AnimeEpisodeActivity episode = episode("a5", 1);
        // Episode 1 of a5 has no comments, so only the prompt shows.
        AppRun.waitFor(() -> screen(episode).contains("来第一个吐槽吧 >.<"));
    }

    @Test
    public void blankCommentSendsNothing() {
        AppRun.signIn("u2");
        EpisodeCommentActivity write = writeComment("a1e1", "   ");
        // Gives a request time to go out; none should, and no progress dialog or finish follows.
        AppRun.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(write.isFinishing());
        assertTrue(replies.stream().noneMatch(r -> r.getApi() instanceof EpCommentApi));
    }

    @Test
    public void failedCommentClosesTheDialogAndKeepsTheText() {
        AppRun.signIn("u2");
        // An unknown episode makes the server refuse the post.
        EpisodeCommentActivity write = writeComment("no-such-episode", "好看");
        assertFalse(reply(EpCommentApi.class).isSucceeded());
        assertEquals("吐槽失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(write.isFinishing());
        // The text stays in the box for another try.
        assertEquals("好看", ((EditText) write.findViewById(R.id.commentEditText)).getText().toString());
    }

    @Test
    public void emptyReplyIsRefused() {
        AppRun.signIn("u2");
        CommentReplyActivity thread = AppRun.route("comment/cm2");
        ((EditText) thread.findViewById(R.id.replyEditText)).setText("  ");
        thread.findViewById(R.id.replySendBtn).performClick();
        // The toast comes at once, before any request could be made.
        assertEquals("回复内容为空", ShadowToast.getTextOfLatestToast());
        AppRun.settle(300);
        assertTrue(replies.stream().noneMatch(r -> r.getApi() instanceof CommentReplyApi));
    }

    // ---- helpers ----

    /** The episode screen as AnimeActivity's episode button starts it. */
    private static AnimeEpisodeActivity episode(String animeId, int number) {
        // Sets the extras AnimeActivity passes; the title and name are just the id here.
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), AnimeEpisodeActivity.class)
                .putExtra("epNumber", number).putExtra("animeId", animeId).putExtra("naviTitle", animeId).putExtra("animeName", animeId));
    }

    private static EpisodeCommentActivity writeComment(String episodeId, String text) {
        // Taps send and returns at once; callers wait for what follows.
        EpisodeCommentActivity write = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), EpisodeCommentActivity.class)
                .putExtra("episodeId", episodeId));
        ((EditText) write.findViewById(R.id.commentEditText)).setText(text);
        write.findViewById(R.id.naviRightBtn).performClick();
        return write;
    }

    /** A finished download of an episode, as the download service leaves it. */
    private static File downloaded(String animeId, int number) throws Exception {
        VideoDownloadTaskInfo info = new VideoDownloadTaskInfo();
        info.setAnimeId(animeId);
        info.setEpNumber(number);
        // The video id joins the anime id, "e", the episode number and "v1": a3 and 1 give
        // "a3e1v1".
        info.setVideoId(animeId + "e" + number + "v1");
        info.setBasePath(VideoDownloadUtils.getBasePath());
        info.setCompleted(true);
        // The folder sits under the download info path at the task's own path; callers delete it
        // when done.
        File dir = new File(VideoDownloadUtils.getDownloadInfoPath(), info.getPath());
        dir.mkdirs();
        DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValue(new File(dir, "video_info.json"), info);
        return dir;
    }

    /** The anime in the Mine tab's watch history, once it has loaded. */
    private List<String> mineHistory() {
        // Clearing makes reply() wait for the list this call loads.
        replies.clear();
        RootActivity root = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RootActivity.class));
        ((RadioGroup) root.findViewById(R.id.tabbar)).check(R.id.tabbar_btn_mine);
        reply(UserAnimeListApi.class);
        List<String> names = new ArrayList<>();
        // The Mine tab's fragment is the one in the content frame.
        for (Object item : items(root.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.listView))) {
            names.add(((UserAnime) item).getAnime().getName());
        }
        return names;
    }

    /** Waits until the app has had a reply to a request of this type, and returns the last one. */
    private ApiCallResponse<?> reply(Class<?> api) {
        // After the reply, 50 ms more let the screen's callbacks run; reduce keeps the last reply
        // of the type.
        AppRun.waitFor(() -> replies.stream().anyMatch(r -> api.isInstance(r.getApi())));
        AppRun.settle(50);
        return replies.stream().filter(r -> api.isInstance(r.getApi())).reduce((a, b) -> b).get();
    }

    private static List<String> screen(Activity activity) {
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    private static TextView text(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, so the filter keeps
        // exact matches; get() fails the test when there is none.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.stream().filter(v -> text.contentEquals(((TextView) v).getText())).findFirst().get();
    }

    /** The list's items, without its headers and footers. */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        // Null items are left out; headers and footers added without data come through the
        // wrapping adapter as null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) {
                items.add(list.getAdapter().getItem(i));
            }
        }
        return items;
    }

    private static EpComment comment(Object activity) {
        // Timeline items are Activity entries whose related object is the comment.
        return (EpComment) ((in.renvalio.Yuki.tablet.data.Activity) activity).getRelatedObject();
    }

    /** The row on screen that shows this text, once it shows. */
    private static View row(ListView list, String text) {
        // Only rows on screen are searched, so the text must be scrolled into view.
        AppRun.waitFor(() -> findRow(list, text) != null);
        return findRow(list, text);
    }

    private static View findRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // ---- anime screens and their lists ----

    @Test
    public void animeThatFailsToLoadSaysSoAndStopsLoading() {
        AnimeActivity anime = AppRun.route("anime/no-such-anime");
        // The failed load ends with an error toast and the loading view hidden.
        assertFalse(reply(UserAnimeShowApi.class).isSucceeded());
        assertEquals("加载数据出错", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, anime.findViewById(R.id.LoadingContainer).getVisibility());
    }

    @Test
    public void switchingCommentOrderLeavesOneLoaderListening() {
        AnimeEpisodeActivity episode = episode("a1", 1);
        AppRun.waitFor(() -> !items(episode.findViewById(R.id.listView)).isEmpty());
        episode.findViewById(R.id.newRemark).performClick();
        episode.findViewById(R.id.hotRemark).performClick();
        AppRun.waitFor(() -> !items(episode.findViewById(R.id.listView)).isEmpty());
        // After switching to new and back to hot, only one list loader still listens to
        // NetworkMgr.
        assertEquals(1, AppRun.listLoaders());
    }

    @Test
    public void aVoteSurvivesItsRowBeingBoundAgain() {
        AppRun.signIn("u4");
        AnimeEpisodeActivity episode = episode("a4", 1);
        ListView list = episode.findViewById(R.id.listView);
        View row = row(list, "BGM 一响就燃起来了"); // cm27, no votes yet
        row.findViewById(R.id.diggView).performClick();
        assertTrue(reply(CommentVoteApi.class).isSucceeded());
        // The list wraps the comment adapter in a HeaderViewListAdapter; positions are offset by
        // the header count.
        BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        adapter.getView(list.getPositionForView(row) - list.getHeaderViewsCount(), row, list); // as when it scrolls back into view
        // The rebound row still shows the vote made through it.
        assertEquals("1", ((TextView) row.findViewById(R.id.diggText)).getText().toString());
        assertTrue(row.findViewById(R.id.diggIcon).isSelected());
        row.findViewById(R.id.diggView).performClick();
        assertTrue(reply(CommentUnvoteApi.class).isSucceeded());
    }

    @Test
    public void aRecycledRowKeepsNothingOfTheItemBefore() throws Exception {
        CommentSearchActivity search = AppRun.route("comment/search/神作"); // rows with episode cards
        ListView list = search.findViewById(R.id.listView);
        View row = row(list, "星海的少女 EP1");
        ImageView avatar = row.findViewById(R.id.userImage);
        // Waits for the loaded avatar, recognised by its bitmap width of 96.
        AppRun.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96);
        Drawable loaded = avatar.getDrawable();
        EpisodeCommentAdapter comments = (EpisodeCommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The one new item has no episode and no avatar URL, so every field set by the old item
        // must be reset.
        comments.setListData(List.of(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
                "{\"_id\":\"x\",\"content\":\"无名\",\"user\":{\"_id\":\"u9\",\"nickname\":\"无名\"}}", EpComment.class)));
        comments.getView(0, row, list); // no episode, no avatar
        assertEquals(View.GONE, row.findViewById(R.id.epModule).getVisibility());
        // The avatar no longer shows the old item's image, and tapping it opens nothing.
        assertNotSame(loaded, avatar.getDrawable());
        avatar.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        UserAnimeListAdapter mine = new UserAnimeListAdapter();
        mine.setListData(List.of(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue("{\"latestWatchedEpNumber\":2,\"anime\":{}}", UserAnime.class),
                DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue("{\"anime\":{}}", UserAnime.class)));
        // Row 0, with a watched episode, is passed back in as the view to reuse for row 1; nothing
        // of row 0 may stay in the categories text.
        View watched = mine.getView(1, mine.getView(0, null, list), list);
        assertEquals("", ((TextView) watched.findViewById(R.id.categoriesTextView)).getText().toString());
    }

    // ---- comment screens ----

    @Test
    public void emptyCommentListsShowOnePromptAfterARestart() {
        // An anime with no comments and a word with no hits must each show one prompt header after
        // a restart, not one more per start.
        assertEquals(1, headersAfterARestart(CommentAllActivity.class, "animeId", "a5", CommentAllApi.class));
        assertEquals(1, headersAfterARestart(CommentSearchActivity.class, "keyword", "无此词", CommentSearchApi.class));
    }

    @Test
    public void voteBeforeTheCommentHasLoadedDoesNothing() {
        AppRun.signIn("u4");
        // The comment fails to load, so a vote tap has nothing to vote on and sends nothing.
        CommentReplyActivity thread = AppRun.route("comment/no-such-comment");
        assertFalse(reply(CommentDetailApi.class).isSucceeded());
        thread.findViewById(R.id.diggView).performClick();
        AppRun.settle(300);
        assertTrue(replies.stream().noneMatch(r -> r.getApi() instanceof CommentVoteApi));
    }

    @Test
    public void firstReplyDropsThePromptAndDestroyLeavesNoLoader() {
        AppRun.signIn("u4");
        // Built with a controller so the test can destroy it at the end.
        ActivityController<CommentReplyActivity> thread = Robolectric.buildActivity(CommentReplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentReplyActivity.class).putExtra("commentId", "cm12")).setup();
        AppRun.waitFor(() -> screen(thread.get()).contains("来第一个回复吧 >.<"));
        ((EditText) thread.get().findViewById(R.id.replyEditText)).setText("沙发");
        thread.get().findViewById(R.id.replySendBtn).performClick();
        row(thread.get().findViewById(R.id.listView), "沙发");
        assertFalse(screen(thread.get()).contains("来第一个回复吧 >.<"));

        thread.destroy();
        // Destroying the screen leaves no list loader listening to NetworkMgr.
        assertEquals(0, AppRun.listLoaders());
    }

    @Test
    public void timelineVoteSurvivesScrollingAway() {
        AppRun.signIn("u4");
        RootActivity root = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RootActivity.class));
        ((RadioGroup) root.findViewById(R.id.tabbar)).check(R.id.tabbar_btn_circle);
        AppRun.waitFor(() -> root.findViewById(R.id.listView) != null && ((ListView) root.findViewById(R.id.listView)).getChildCount() > 1);
        ListView hot = root.findViewById(R.id.listView);
        assertEquals("cm1", comment(hot.getItemAtPosition(0)).get_id());
        scroll(hot, 0);
        String count = ((TextView) hot.getChildAt(0).findViewById(R.id.diggText)).getText().toString();
        hot.getChildAt(0).findViewById(R.id.diggView).performClick(); // vote, scroll away and back, unvote
        // Scrolling 12 rows away lets the list reuse the row; back at the top it must still show
        // the vote, and unvoting restores the first count.
        scroll(hot, 12);
        scroll(hot, 0);
        assertTrue(hot.getChildAt(0).findViewById(R.id.diggIcon).isSelected());
        hot.getChildAt(0).findViewById(R.id.diggView).performClick();
        assertEquals(count, ((TextView) hot.getChildAt(0).findViewById(R.id.diggText)).getText().toString());
        assertTrue(reply(CommentUnvoteApi.class).isSucceeded());
    }

    private static void scroll(ListView list, int position) {
        list.setSelection(position);
        // setSelection lays out later, so the wait covers the layout pass.
        AppRun.waitFor(() -> list.getFirstVisiblePosition() == position);
    }

    /** Shows the screen, stops and starts it as leaving it and coming back does, and counts its list's headers once it has reloaded. */
    private <T extends Activity> int headersAfterARestart(Class<T> type, String extra, String value, Class<?> api) {
        // Built with the one extra the screen needs, then the first load is awaited.
        ActivityController<T> screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, value)).setup();
        reply(api);
        replies.clear();
        // Clearing replies and running the lifecycle as on leaving and coming back lets reply()
        // wait for the reload, not the first load.
        screen.pause().stop().restart().start().resume();
        reply(api);
        return ((ListView) screen.get().findViewById(R.id.listView)).getHeaderViewsCount();
    }
}
