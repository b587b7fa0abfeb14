/*
 * Shows one anime's detail screen. It loads the user's record for the anime, then the anime's
 * categories, and fills in the title, follow button, rating, cover, voice-actor names, intro,
 * comments link and a paged grid of episode buttons. All server calls go through the shared
 * NetworkMgr singleton. onApiCallFinished tells replies apart by comparing each reply's Api object
 * by identity with the request fields kept here, so each field must hold the very object that was
 * started. The category request starts only after the user anime arrives, because it needs the
 * anime's id; the episode grid shows 15 episodes per page and flags episodes whose download has
 * completed.
 */
package in.renvalio.Yuki.tablet.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.WebVideoActivity;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.CategoryListOfAnimeApi;
import in.renvalio.Yuki.tablet.api.EpisodeApi;
import in.renvalio.Yuki.tablet.api.UserAnimeShowApi;
import in.renvalio.Yuki.tablet.api.UserAnimeUnwatchApi;
import in.renvalio.Yuki.tablet.api.UserAnimeWatchApi;
import in.renvalio.Yuki.tablet.api.VideoPlayInfoApi;
import in.renvalio.Yuki.tablet.api.VideoWatchApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.Category;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.Episode;
import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.Yuki.tablet.data.Video;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.download.VideoDownloadManager;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.misc.CounterUtils;
import in.renvalio.Yuki.tablet.misc.DeviceUtils;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.LineBreakLayout;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Registers itself as a NetworkMgr listener from onCreate until onDestroy.
 */
public class AnimeActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

    /**
     * Taken from the launching intent's "animeId" extra. It must be present, since onCreate casts
     * it and getCachedEps calls equals on it.
     */
    private String animeId;
    /**
     * Whether the follow tip was already used up, read from the "Anim.Concern" cache. It stays
     * null when the anime is already followed, which is why the follow click checks it for null
     * first.
     */
    private Boolean flagTips;

    /**
     * Request objects are kept so replies can be matched by reference in onApiCallFinished. A new
     * object is created for each call, so only the reply to the latest one is recognised.
     */
    private UserAnimeShowApi userAnimeShowApi;
    private UserAnimeWatchApi userAnimeWatchApi;
    private UserAnimeUnwatchApi userAnimeUnwatchApi;
    private CategoryListOfAnimeApi categoryListOfAnimeApi;
    private EpisodeApi episodeApi;
    private VideoPlayInfoApi playInfoApi;

    // View
    private TextView introTextView;
    /**
     * Label above the episode grid that shows the range of the current page.
     */
    private TextView episodeTextView;
    private LinearLayout staffContainer;
    /**
     * Follow tip popup. It is shown only for an unfollowed anime until the user has followed once,
     * and is dismissed on a follow click or in onDestroy.
     */
    private PopupWindow popTips;
    /**
     * The follow button; its label text is the only record of the follow state used when handling
     * clicks.
     */
    private TextView naviTitleBtn;

    // Model
    private UserAnime userAnime;
    /**
     * Categories of the anime, set from the second request and rendered as a clickable row.
     */
    private Category[] categories;

    // For current selected video source
    private String selectedEpId;

    // For video source selection
    private AlertDialog sourceChooseDialog;
    /**
     * The dialog is built once; this container is cleared and refilled with one entry per source
     * each time an episode reply arrives.
     */
    private ViewGroup selectionContainer;

    // For loading
    private View loadingContainer;
    private TextView loadingTips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_anime);

        TrackUtil.trackPageView("anime");

        // Throws if the intent carries no extras; callers must pass "animeId" as a String.
        this.animeId = (String) getIntent().getExtras().get("animeId");

        ImageView naviBackBtn = (ImageView) findViewById(R.id.naviBackBtn);
        naviBackBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AnimeActivity.this.finish();
            }
        });

        staffContainer = (LinearLayout) findViewById(R.id.staffContainer);

        // For video source selection
        View sourceChooseView = this.getLayoutInflater().inflate(R.layout.source_choose_view, null);
        // The dialog and its selection container are created up front, so episode replies only
        // need to fill the container and call show.
        selectionContainer = (ViewGroup) sourceChooseView.findViewById(R.id.SelectionContainer);
        this.sourceChooseDialog = new AlertDialog.Builder(this).setView(sourceChooseView).create();

        // For loading
        loadingContainer = this.findViewById(R.id.LoadingContainer);
        loadingTips = (TextView) this.findViewById(R.id.LoadingTips);
        // The loading overlay stays visible until the user anime reply arrives, whether it
        // succeeds or fails.
        showLoadingIndicator();

        userAnimeShowApi = new UserAnimeShowApi(this.animeId);
        // The listener is added before the request starts so the reply can't arrive unheard;
        // onDestroy removes it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().startSync(userAnimeShowApi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup window from outliving the activity whose window token it
        // uses.
        if (this.popTips != null && this.popTips.isShowing()) {
            this.popTips.dismiss();
        }
        // Without this, the singleton would keep a reference to the finished activity and keep
        // calling it.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Replies may arrive here for calls this activity did not start, so each branch matches by
        // identity, and anything not started through these fields falls through untouched.
        if (response.getApi() == userAnimeShowApi) {
            if (response.isSucceeded() && response.getData() != null) {
                this.userAnime = (UserAnime) response.getData();
                setupAfterUserAnimeLoaded();
                // The category request needs the anime's id, so it is chained here. Its failure is
                // ignored and just leaves the category row out.
                categoryListOfAnimeApi = new CategoryListOfAnimeApi(userAnime.getAnime().get_id());
                NetworkMgr.getInstance().startSync(categoryListOfAnimeApi);
            } else {
                Toast.makeText(getApplicationContext(), "加载数据出错", Toast.LENGTH_SHORT).show();
                // The loading overlay is hidden so the error toast can be seen; the scroll
                // container stays hidden because setup never ran.
                this.hideLoadingIndicator();
            }
        } else if (response.getApi() == categoryListOfAnimeApi) {
            if (response.isSucceeded() && response.getData() != null) {
                this.categories = (Category[]) response.getData();
                setupAfterCategoriesLoaded();
            }
        } else if (response.getApi() == episodeApi) {
            if (response.isSucceeded() && response.getData() != null) {
                Episode episode = (Episode) response.getData();
                final Video[] videos = episode.getVideos();

                // With two or more sources, the user picks one in the dialog and selectedEpId is
                // remembered for the player. With exactly one, the play flow starts at once. An
                // empty or null list counts as an error.
                if(videos != null && videos.length > 1) {
                    this.selectedEpId = episode.getId();
                    // Cleared first so entries from an earlier episode don't pile up.
                    selectionContainer.removeAllViews();
                    // video is final so each click handler plays its own source.
                    for ( final Video video : videos) {
                        TextView selection = (TextView) this.getLayoutInflater().inflate(R.layout.video_selection, null);
                        selection.setText(video.getSourceWording());
                        selectionContainer.addView(selection);

                        selection.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records a play count and asks for play info for the chosen
                                // source. The loading overlay stays up until the play info reply
                                // hides it at the end of the playInfoApi branch.
                                showLoadingIndicator();
                                VideoWatchApi videoWatchApi = new VideoWatchApi(video.getId());
                                CounterUtils.countEvent("field:video_play_stat;video_id:" + video.getId() + ";key:play");
                                NetworkMgr.getInstance().startSync(videoWatchApi);

                                playInfoApi = new VideoPlayInfoApi(video.getId());
                                // A quality choice stored under "VideoPlayer.QualitySelection" is
                                // applied when present; otherwise the request keeps its default
                                // quality.
                                CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.QualitySelection");
                                if (cachedData != null) {
                                    playInfoApi.setQuality((Integer) cachedData.getData());
                                }
                                NetworkMgr.getInstance().startSync(playInfoApi);
                                sourceChooseDialog.dismiss();
                            }
                        });
                    }
                    // Loading is hidden while the dialog waits for a choice.
                    this.sourceChooseDialog.show();
                    this.hideLoadingIndicator();
                } else if(videos != null && videos.length == 1) {
                    // Same play steps as a dialog click, but without asking; selectedEpId is left
                    // as it was.
                    VideoWatchApi videoWatchApi = new VideoWatchApi(videos[0].getId());
                    CounterUtils.countEvent("field:video_play_stat;video_id:" + videos[0].getId() + ";key:play");
                    NetworkMgr.getInstance().startSync(videoWatchApi);

                    playInfoApi = new VideoPlayInfoApi(videos[0].getId());
                    CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.QualitySelection");
                    if (cachedData != null) {
                        playInfoApi.setQuality((Integer) cachedData.getData());
                    }
                    NetworkMgr.getInstance().startSync(playInfoApi);
                } else {
                    Toast.makeText(getApplicationContext(), "加载数据出错", Toast.LENGTH_SHORT).show();
                    this.hideLoadingIndicator();
                }

            } else {
                Toast.makeText(getApplicationContext(), "get episode failed", Toast.LENGTH_SHORT).show();
            }
        } else if (response.getApi() == playInfoApi) {
            if (response.isSucceeded() && response.getData() != null) {
                // isPlayDirectly picks the native player over the web player. Both receive the
                // same play info and optional episode id, and both use the same request code.
                if (((VideoPlayInfo) response.getData()).isPlayDirectly()) {
                    Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                    intent.putExtra("videoPlayInfo", (VideoPlayInfo) response.getData());
                    if (!TextUtils.isEmpty(selectedEpId)) {
                        intent.putExtra("episodeId", selectedEpId);
                    }
                    startActivityForResult(intent, IntentKeyConstants.START_PLAYER_CODE);
                } else {
                    Intent intent = new Intent(getApplicationContext(), WebVideoActivity.class);
                    intent.putExtra("videoPlayInfo", (VideoPlayInfo) response.getData());
                    if (!TextUtils.isEmpty(selectedEpId)) {
                        intent.putExtra("episodeId", selectedEpId);
                    }
                    startActivityForResult(intent, IntentKeyConstants.START_PLAYER_CODE);
                }
            } else {
                Toast.makeText(getApplicationContext(), "加载数据出错", Toast.LENGTH_SHORT).show();
            }
            // Runs on success and failure alike, so the overlay shown by a source click always
            // ends here.
            this.hideLoadingIndicator();
        }
    }

    /**
     * Fills every view that depends on userAnime, attaches their click handlers, builds the
     * starting episode page and reveals the scroll container. It does nothing when userAnime is
     * null, and it runs once per successful load, before categories arrive.
     */
    private void setupAfterUserAnimeLoaded() {
        if (this.userAnime != null) {
            Context context = YukiApplication.getInstance();

            TextView naviTextView = (TextView) this.findViewById(R.id.naviTextView);
            naviTextView.setTypeface(FontUtil.getLTHTypeface());
            naviTextView.setText(this.userAnime.getAnime().getName());

            naviTitleBtn = (TextView) this.findViewById(R.id.naviRightBtn);
            naviTitleBtn.setVisibility(View.VISIBLE);
            // For an anime not yet followed, the tip popup appears unless "Anim.Concern" holds
            // true. saveConcernOperation stores that value under a fixed key after the first
            // follow, so the tip shows only until the user has followed any anime once.
            if (this.userAnime.getAnime().getWatched()) {
                naviTitleBtn.setText("已关注");
            } else {
                naviTitleBtn.setText("关注");
                CachedData data = CachedData.readFromDatabase("Anim.Concern");
                flagTips = false;
                if (data != null) {
                    flagTips = (Boolean) data.getData();
                }
                if (!flagTips) {
                    this.showPopWindow();
                }
            }
            naviTitleBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The label is the state. Following sends the watch call with the anime id;
                    // unfollowing sends the unwatch call with the user-anime id. The label flips
                    // at once without waiting for the reply.
                    if (naviTitleBtn.getText().equals("关注")) {
                        if (flagTips != null && !flagTips) {
                            if (popTips != null && popTips.isShowing()) {
                                popTips.dismiss();
                            }
                        }
                        TrackUtil.trackEvent("anime", "navi.bar_follow.click");
                        userAnimeWatchApi = new UserAnimeWatchApi();
                        userAnimeWatchApi.setAnimeId(userAnime.getAnime().get_id());
                        NetworkMgr.getInstance().startSync(userAnimeWatchApi);
                        naviTitleBtn.setText("已关注");
                        // Stores the flag so the tip is not offered again.
                        saveConcernOperation();
                    } else if (naviTitleBtn.getText().equals("已关注")) {
                        TrackUtil.trackEvent("anime", "navi.bar_unfollow.click");
                        userAnimeUnwatchApi = new UserAnimeUnwatchApi();
                        userAnimeUnwatchApi.setUserAnimeId(userAnime.get_id());
                        NetworkMgr.getInstance().startSync(userAnimeUnwatchApi);
                        naviTitleBtn.setText("关注");
                    }
                }
            });

            TextView downloadBtn = (TextView) findViewById(R.id.downloadBtn);
            downloadBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    TrackUtil.trackEvent("anime", "download.btn.click");
                    // The download screen gets the title, the id and the full-size image URL.
                    Intent intent = new Intent(YukiApplication.getInstance(), AnimeDownloadActivity.class);
                    intent.putExtra("naviTitle", userAnime.getAnime().getName());
                    intent.putExtra("animeId", userAnime.getAnime().get_id());
                    intent.putExtra("animeImageUrl", userAnime.getAnime().getImage().getUrl());
                    startActivity(intent);
                }

            });

            RatingBar star = (RatingBar) this.findViewById(R.id.animeStar);

            // A score of 0 hides the stars. Otherwise the score is halved, so 7 shows 3.5 stars.
            if (this.userAnime.getAnime().getScore() == 0) {
                star.setVisibility(View.GONE);
            } else {
                star.setVisibility(View.VISIBLE);
                star.setRating(this.userAnime.getAnime().getScore() / 2.0f);
            }

            RoundImageView coverImageView = (RoundImageView) this.findViewById(R.id.coverImageView);
            // The image URL is built for the view's layout size; for example, layout params of 200
            // by 280 ask for an image of that size.
            Integer width = coverImageView.getLayoutParams().width;
            Integer height = coverImageView.getLayoutParams().height;
            String imageUrl = this.userAnime.getAnime().getImage().getUrl(width, height);
            // A corner radius of 4dp, converted to pixels for the current density.
            coverImageView.setRectAdius(DensityUtil.dip2px(context, 4));
            Picasso.with(context).load(imageUrl).placeholder(R.drawable.placeholder).into(coverImageView);

            // LinkedHashMap keeps rows in insertion order. Only the voice-actor row is added, and
            // only when there is at least one name.
            LinkedHashMap<String, String[]> stuffInfo = new LinkedHashMap<>();

            if (this.userAnime.getAnime().getSeiyuNames().length > 0) {
                stuffInfo.put("声优", this.userAnime.getAnime().getSeiyuNames());
            }

            addStaffView(stuffInfo);

            introTextView = (TextView) this.findViewById(R.id.introTextView);
            introTextView.setText(userAnime.getAnime().getIntro());

            // post defers the work until after the TextView has been laid out; before that,
            // getLayout can return null and no line count would be known.
            introTextView.post(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(INTRO_TEXT_MSG);
                }
            });

            TextView commentText = (TextView) this.findViewById(R.id.commentText);
            commentText.setText("全部吐槽(" + this.userAnime.getAnime().getCommentCount() + ")");

            this.findViewById(R.id.commentView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AnimeActivity.this, CommentAllActivity.class);
                    intent.putExtra("animeId", userAnime.getAnime().get_id());
                    startActivity(intent);
                }

            });

            this.findViewById(R.id.similarView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AnimeActivity.this, AnimeListActivity.class);
                    intent.putExtra("animeId", userAnime.getAnime().get_id());
                    intent.putExtra("naviTitle", "类似动画");
                    startActivity(intent);
                }

            });

            TextView onairTextView = (TextView) this.findViewById(R.id.onairTextView);
            onairTextView.setTypeface(FontUtil.getLTHTypeface());
            onairTextView.setText(this.userAnime.getAnime().getOnairRuleDescription());

            episodeTextView = (TextView) this.findViewById(R.id.episodeTextView);
            // The label shows the first page range, capped at the aired count, so 12 aired
            // episodes read 1-12. The page chooser exists only for more than 15 episodes; with 15
            // or fewer, the label and its divider are hidden because one page holds them all.
            episodeTextView.setText("选集：1-" + Math.min(15, this.userAnime.getAnime().getOnairEpNumber()));
            if (this.userAnime.getAnime().getOnairEpNumber() > 15) {
                episodeTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showEpWindow();
                    }

                });
            } else {
                episodeTextView.setVisibility(View.GONE);
                this.findViewById(R.id.cacheLine).setVisibility(View.GONE);
            }

            if(this.userAnime.getLatestWatchedEpNumber() == null) {
                this.showEpPage(1);
            } else {
                // 15 episodes per page
                int page = (this.userAnime.getLatestWatchedEpNumber() + 14) / 15;
                this.showEpPage(page);
                episodeTextView.setText("选集：" + ((page - 1) * 15 + 1) + "-" + Math.min(page * 15, this.userAnime.getAnime().getOnairEpNumber()));
            }

            // Hidden only after all content is set, so the page appears complete.
            this.hideLoadingIndicator();

            findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens an untitled dialog listing page choices from an EpisodeNumberAdapter built with the
     * aired count. Picking row n shows page n+1, relabels the range and closes the dialog.
     */
    private void showEpWindow() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.element_listview, null);
        dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = (ListView) view.findViewById(R.id.listView);
        EpisodeNumberAdapter adapter = new EpisodeNumberAdapter(this, userAnime.getAnime().getOnairEpNumber());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                showEpPage(position + 1);
                // The row's adapter item is taken as the page's first episode and that value plus
                // 14 as its last, capped at the aired count: item 16 with 20 aired reads 16-20.
                episodeTextView.setText("选集：" + adapterView.getAdapter().getItem(position) + "-" +
                        Math.min((Integer) adapterView.getAdapter().getItem(position) + 14,
                                userAnime.getAnime().getOnairEpNumber()));
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

        });
        dialog.show();
    }

    /**
     * For each map entry, builds a wrapping row with a gray "title:" label and up to 8 clickable
     * names separated by "/"; a null map adds nothing. For 3 names, the row holds the title, then
     * name, /, name, /, name.
     */
    private void addStaffView(LinkedHashMap<String, String[]> stuff) {
        if (stuff != null) {
            Iterator<Entry<String, String[]>> iterator = stuff.entrySet().iterator();
            while (iterator.hasNext()) {
                LineBreakLayout infoContainer = new LineBreakLayout(this);
                infoContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                Entry<String, String[]> entry = iterator.next();
                String title = entry.getKey();
                String[] infos = entry.getValue();

                TextView titleTextView = (TextView) this.getLayoutInflater().inflate(R.layout.element_stuff_textview, null);
                titleTextView.setTypeface(FontUtil.getLTHTypeface());
                titleTextView.setTextColor(getResources().getColor(R.color.Gray));
                titleTextView.setText(title + ":");
                infoContainer.addView(titleTextView);

                // Names past the eighth are dropped.
                for (int i = 0; i < Math.min(infos.length, 8); i++) {
                    TextView content = (TextView) this.getLayoutInflater().inflate(R.layout.element_stuff_textview, null);
                    content.setTypeface(FontUtil.getLTHTypeface());
                    content.setText(infos[i]);
                    // Each name opens a list searched by that name.
                    content.setOnClickListener(stuffListener);
                    infoContainer.addView(content);

                    // A slash goes between names but not after the last one shown.
                    if (i + 1 < Math.min(infos.length, 8)) {
                        TextView splitLine = (TextView) this.getLayoutInflater().inflate(R.layout.element_stuff_textview, null);
                        splitLine.setTypeface(FontUtil.getLTHTypeface());
                        // Side padding is removed so the slash sits tight against its neighbours,
                        // while the vertical padding keeps the line height.
                        splitLine.setPadding(0, splitLine.getPaddingTop(), 0, splitLine.getPaddingBottom());
                        splitLine.setText("/");
                        infoContainer.addView(splitLine);
                    }
                }

                staffContainer.addView(infoContainer);
            }
        }
    }

    /**
     * Persists true with the current time under "Anim.Concern", the key read when deciding whether
     * to show the follow tip.
     */
    private void saveConcernOperation() {
        CachedData saveCacheData = new CachedData();
        saveCacheData.setData(true);
        saveCacheData.setUpdatedAt(System.currentTimeMillis());
        saveCacheData.save(DataMgr.getInstance(), "Anim.Concern");
    }

    /**
     * Builds a 120 by 30dp image popup that is not focusable and ignores outside touches, and
     * shows it at the top right of the window, offset 6dp horizontally and 72dp down. naviTitleBtn
     * only supplies the window token, so it must be set first.
     */
    private void showPopWindow() {
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.detail_follow_tips);
        image.setScaleType(ScaleType.FIT_CENTER);
        this.popTips = new PopupWindow(image, DensityUtil.dip2px(this, 120), DensityUtil.dip2px(this, 30), false);
        this.popTips.setOutsideTouchable(false);
        this.popTips.showAtLocation(naviTitleBtn, Gravity.TOP | Gravity.RIGHT, DensityUtil.dip2px(this, 6), DensityUtil.dip2px(this, 72));
    }

    /**
     * One listener is shared by all name views; the tapped view's text serves as both the search
     * keyword and the next screen's title.
     */
    private OnClickListener stuffListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            TextView textView = (TextView) view;
            Intent intent = new Intent(AnimeActivity.this, AnimeListActivity.class);
            intent.putExtra("keyword", textView.getText().toString());
            intent.putExtra("naviTitle", textView.getText().toString());
            startActivity(intent);
        }

    };

    /**
     * Appends a "看点:" row to the staff container with one clickable entry per category, separated
     * by "/"; each entry opens a list filtered by that category's id. Because categories load
     * after the user anime, the row lands below the voice-actor row. An empty array adds nothing.
     */
    public void setupAfterCategoriesLoaded() {
        if (categories != null) {
            LineBreakLayout infoContainer = new LineBreakLayout(this);
            infoContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (categories == null || categories.length == 0){
                return;
            }
            TextView titleTextView = (TextView) this.getLayoutInflater().inflate(R.layout.element_stuff_textview, null);
            titleTextView.setTypeface(FontUtil.getLTHTypeface());
            titleTextView.setTextColor(getResources().getColor(R.color.Gray));
            titleTextView.setText("看点" +":");
            infoContainer.addView(titleTextView);

            for (int i = 0; i < categories.length; i++) {
                TextView content = (TextView) this.getLayoutInflater().inflate(R.layout.element_stuff_textview, null);
                content.setTypeface(FontUtil.getLTHTypeface());
                final Category category = categories[i];
                content.setText(category.getName());
                content.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        TrackUtil.trackEvent("anime", "category.module_category.click");
                        Intent intent = new Intent(AnimeActivity.this, AnimeListActivity.class);
                        intent.putExtra("categoryId", category.get_id());
                        intent.putExtra("naviTitle", category.getName());
                        startActivity(intent);
                    }

                });
                infoContainer.addView(content);

                if (i + 1 < categories.length) {
                    TextView splitLine = (TextView) getLayoutInflater().inflate(R.layout.element_stuff_textview, null);
                    splitLine.setTypeface(FontUtil.getLTHTypeface());
                    splitLine.setPadding(0, splitLine.getPaddingTop(), 0, splitLine.getPaddingBottom());
                    splitLine.setText("/");
                    infoContainer.addView(splitLine);
                }

            }
            staffContainer.addView(infoContainer);
        }
    }
    
    /**
     * Rebuilds the grid for page currentPage, which holds episodes (currentPage-1)*15+1 through
     * currentPage*15, skipping any past the aired count; page 2 with 22 aired shows 16 to 22.
     * userAnime must be set before this is called.
     */
    public void showEpPage(int currentPage) {
        // Read once per page build, so the download flags reflect tasks completed by then.
        final HashMap<Integer, VideoDownloadTaskInfo> cachedEps = getCachedEps();

        Context context = YukiApplication.getInstance();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final GridLayout epsLayout = (GridLayout) this.findViewById(R.id.epsLayout);
        epsLayout.removeAllViews();
        // i is an Integer so it can be compared by value with equals and used directly as a map
        // key.
        for (Integer i = (currentPage - 1) * 15 + 1; i <= currentPage * 15; i++) {
            if (i <= this.userAnime.getAnime().getOnairEpNumber()) {
                View view = inflater.inflate(R.layout.episode_element_btn, null);
                final Button epBtn = (Button) view.findViewById(R.id.epsBtn);
                final ImageView image = (ImageView) view.findViewById(R.id.flag);

                // Button width is the window width less 48dp, divided by 5; height is half of
                // that, and the flag icon is 75 percent of the height. With a 1280px window and
                // 48dp converting to 96px, each button is 236 by 118 and the flag is 88.
                int epWidth = (this.getWindow().getDecorView().getWidth() - DeviceUtils.dip2px(context, 48,
                        true)) / 5;
                int epHeight = (int) (epWidth * 0.5);

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = epWidth;
                lp.height = epHeight;
                lp.setMargins(DensityUtil.dip2px(context, 4), DensityUtil.dip2px(context, 5), DensityUtil.dip2px(context, 4),
                        DensityUtil.dip2px(context, 5));
                view.setLayoutParams(lp);

                image.getLayoutParams().width = (int) (epHeight * 0.75);
                image.getLayoutParams().height = image.getLayoutParams().width;
                epBtn.setTextSize(16);

                epBtn.setText(i.toString());

                epBtn.setSelected(false);
                if (this.userAnime.getLatestWatchedEpNumber() != null &&
                        i.equals(this.userAnime.getLatestWatchedEpNumber())){
                    epBtn.setSelected(true);
                }
                // Only completed downloads show the flag, with the selected icon when this is the
                // latest watched episode; the task info is kept as the button's tag.
                if(cachedEps.containsKey(i)){
                    image.setVisibility(View.VISIBLE);
                    if(epBtn.isSelected()){
                        image.setImageResource(R.drawable.detail_playlist_icon_download_selected);
                    }
                    epBtn.setTag(cachedEps.get(i));
                }
                epsLayout.addView(view);

                // Copied into a final int for use by the click handler.
                final int epNumber = i;
                epBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackUtil.trackEvent("anime", "ep.module_ep.click");
                        // A click resets every button on the page and its flag icon, then marks
                        // this one, so only one button stays selected. Flags hidden for episodes
                        // without downloads stay hidden, because only the image changes, not the
                        // visibility.
                        int size = epsLayout.getChildCount();
                        for (int i = 0; i < size; ++i) {
                            View view = epsLayout.getChildAt(i);
                            Button btn = (Button) view.findViewById(R.id.epsBtn);
                            ImageView image = (ImageView) view.findViewById(R.id.flag);
                            btn.setSelected(false);
                            image.setImageResource(R.drawable.detail_playlist_icon_download);
                        }
                        epBtn.setSelected(true);
                        image.setImageResource(R.drawable.detail_playlist_icon_download_selected);

                        // The episode screen receives the episode number plus the anime's name, id
                        // and image URL.
                        Intent intent = new Intent(AnimeActivity.this, AnimeEpisodeActivity.class);
                        intent.putExtra("epNumber", epNumber);
                        intent.putExtra("naviTitle", userAnime.getAnime().getName());
                        intent.putExtra("animeId", userAnime.getAnime().get_id());
                        intent.putExtra("animeImageUrl", userAnime.getAnime().getImage().getUrl());
                        intent.putExtra("animeName", userAnime.getAnime().getName());

                        AnimeActivity.this.startActivity(intent);
                    }

                });

            }

        }

    }

    /**
     * Collects completed download tasks belonging to this anime, keyed by episode number. If two
     * tasks share an episode number, the later one in the list wins.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, VideoDownloadTaskInfo> getCachedEps() {
        List<VideoDownloadTaskInfo> allVideoDownloadTaskInfos = VideoDownloadManager
                .getInstance(YukiApplication.getInstance()).getAllTaskInfos();
        HashMap<Integer, VideoDownloadTaskInfo> cachedEps = new HashMap<>();
        for (VideoDownloadTaskInfo info : allVideoDownloadTaskInfos) {
            if (animeId.equals(info.getAnimeId()) && info.isCompleted()) {
                cachedEps.put(info.getEpNumber(), info);
            }
        }
        return cachedEps;
    }

    /**
     * Resets the tip text each time, then shows the overlay.
     */
    private void showLoadingIndicator() {
        this.loadingTips.setText("加载中...");
        this.loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        this.loadingContainer.setVisibility(View.GONE);
    }

    /**
     * The what value posted once the intro TextView has been laid out.
     */
    private static final int INTRO_TEXT_MSG = 100;

    /**
     * Created with no looper argument while the activity is built on the main thread, so messages
     * are handled there and can touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case INTRO_TEXT_MSG:
                {
                    View introArrowLayout = findViewById(R.id.introArrowLayout);
                    final ImageView introArrow = (ImageView) findViewById(R.id.introArrow);
                    final Layout layout = introTextView.getLayout();
                    // A null layout or zero lines leaves the arrow and its handlers unchanged.
                    if (layout != null && layout.getLineCount() > 0) {
                        int lines = layout.getLineCount();
                        // Only offer expand/shrink when the intro is actually truncated
                        if (layout.getEllipsisCount(lines - 1) > 0) {
                            // The arrow's selected state doubles as the expanded flag: collapsed
                            // shows 3 lines, and expanded allows up to 30.
                            OnClickListener introOnClickListener = new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if(!introArrow.isSelected()){
                                        TrackUtil.trackEvent("anime", "info.module_intro.expand");
                                        introTextView.setMaxLines(30);
                                        introArrow.setSelected(true);
                                    }else{
                                        TrackUtil.trackEvent("anime", "info.module_intro.shrink");
                                        introTextView.setMaxLines(3);
                                        introArrow.setSelected(false);
                                    }
                                }
                            };
                            introTextView.setOnClickListener(introOnClickListener);
                            // Both the text and the arrow area toggle the same way.
                            introArrowLayout.setOnClickListener(introOnClickListener);
                        } else {
                            // The intro fits, so the arrow is hidden and no toggle is attached.
                            introArrow.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }
    };
}
