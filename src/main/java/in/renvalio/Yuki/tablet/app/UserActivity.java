/*
 * Shows one user's profile, chosen by the "userId" intent extra. The list header holds the name,
 * avatar and following and follower counts, and the navigation bar holds a follow toggle. Below
 * the header, an HHApiListLoader pages in that user's episode comments. onCreate runs initView and
 * then loadData, because loadData needs the list, the footer and the labels that initView builds.
 * Two listeners are registered with the NetworkMgr singleton, activityListLoader and
 * userInfoListener, and onDestroy removes both. The profile arrives through userInfoListener,
 * which fills the shared user field. Until that happens, followUser and startFollowList do
 * nothing.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.UserActivityApi;
import in.renvalio.Yuki.tablet.api.UserFollowApi;
import in.renvalio.Yuki.tablet.api.UserInfoApi;
import in.renvalio.Yuki.tablet.api.UserUnfollowApi;
import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

import java.io.Serializable;

public class UserActivity extends BaseActivity{

    private String userId;
    private ListView listView;
    private CircleImageView homeImage;
    private TextView userName;
    private TextView followText;
    private TextView fansText;
    private TextView followBtn;
    private ActivityAdapter adapter;
    private HHApiListLoader<Activity> activityListLoader;
    private Button loadingIndicator;
    /**
     * The profile being shown. It stays null until userInfoListener receives a successful
     * response, and each method that reads it checks for null first or is reached only after that
     * check.
     */
    private User user = null;
    /**
     * Set from user.isFollowing() when the profile loads. After that, followUser flips it locally
     * without waiting for the server.
     */
    private boolean isFollowing = false;
    /**
     * Kept as a field so userInfoListener can compare a response's api to it by reference and
     * ignore every other call that NetworkMgr reports.
     */
    private UserInfoApi userInfoApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android only accepts window features before content is set, so this call has to come
        // before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user);
        TrackUtil.trackPageView("user");

        // The launching intent must carry this extra, because initView calls userId.equals on it.
        userId = getIntent().getStringExtra("userId");
        initView();
        loadData();
    }

    private void initView() {
        findViewById(R.id.naviBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.naviTextView);
        titleText.setTypeface(FontUtil.getLTHTypeface());
        titleText.setText("个人主页");
        followBtn = (TextView) findViewById(R.id.naviRightBtn);
        followBtn.setTypeface(FontUtil.getLTHTypeface());
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followUser();
            }
        });

        // This local variable hides the user field and holds the logged-in account. The follow
        // button is made visible when nobody is logged in or the profile belongs to someone else.
        // On one's own profile, the button keeps the visibility the layout gives it.
        User user = DataReader.getInstance().getCurrentUser();
        if (user == null || !userId.equals(user.get_id())) {
            followBtn.setVisibility(View.VISIBLE);
        }

        View headerView = getLayoutInflater().inflate(R.layout.user_home_header, null);
        // The header is given a fixed height of 180dp, converted to pixels.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 180));
        headerView.setLayoutParams(params);
        userName = (TextView) headerView.findViewById(R.id.name);
        homeImage = (CircleImageView) headerView.findViewById(R.id.image);
        followText = (TextView) headerView.findViewById(R.id.followText);
        fansText = (TextView) headerView.findViewById(R.id.fansText);
        followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFollowList(UserFollowListActivity.TYPE_FOLLOWING);
            }
        });
        fansText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFollowList(UserFollowListActivity.TYPE_FOLLOWER);
            }
        });


        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        listView = (ListView) findViewById(R.id.listView);
        // The header and footer are added here, before loadData sets the adapter. Both get null
        // data and are not selectable.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(loadingIndicator, null, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // parent.getAdapter() is the ListView's wrapping adapter, so position already
                // counts the headers. Header rows carry null data, including the empty-list prompt
                // added later, so the null check skips them.
                Activity activity = (Activity)parent.getAdapter().getItem(position);
                if (activity != null) {
                    TrackUtil.trackEvent("user", "comment.click");

                    // The cast relies on the loader requesting only Activity.TYPE_USER_EP_COMMENT
                    // items.
                    EpComment comment = (EpComment) activity.getRelatedObject();
                    Intent intent = new Intent(UserActivity.this, CommentReplyActivity.class);
                    intent.putExtra("commentId", comment.get_id());
                    startActivity(intent);
                }
            }
        });
    }

    private void startFollowList(int type) {
        // A tap on the counts before the profile has loaded is ignored. Afterwards the loaded
        // user's id is passed on with the list type.
        if (this.user != null) {
            Intent intent = new Intent(this, UserFollowListActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("userId", this.user.get_id());
            startActivity(intent);
        }
    }

    private void loadData() {
        UserActivityApi userActivityApi = new UserActivityApi(userId, Activity.TYPE_USER_EP_COMMENT, 0, 10);
        adapter = new ActivityAdapter(this, false, "user");
        listView.setAdapter(adapter);
        activityListLoader = new HHApiListLoader<Activity>(adapter, listView, userActivityApi);
        // Registration is what lets NetworkMgr deliver finished calls to the loader. onDestroy
        // removes it again.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(activityListLoader);
        activityListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingFinished() {
                listView.removeFooterView(loadingIndicator);
            }

            @Override
            public void onLoadingSucceeded() {
                // When a successful load leaves no rows, a prompt is added as an extra header
                // instead of leaving the list blank.
                if (adapter.getCount() == 0) {
                    TextView emptyTextView = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
                    emptyTextView.setText("快点参与吐槽吧 >.<");
                    emptyTextView.setEnabled(false);
                    listView.addHeaderView(emptyTextView);
                }
            }

            @Override
            public void onLoadingFailed() {
                // With a connection available, a failure is reported as a server problem. Without
                // one, the message blames the network.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧....");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }
        });
        // The load listener is attached before init, so it is already in place for whatever init
        // triggers.
        activityListLoader.init();

        userInfoApi = new UserInfoApi(userId);
        // The listener is registered before the request starts, so the response cannot arrive with
        // no one listening.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(userInfoListener);
        NetworkMgr.getInstance().startSync(userInfoApi);
    }

    /**
     * Called for every finished API call. Anything that is not the profile request, and a failed
     * profile request, changes nothing, so the header stays empty and user stays null.
     */
    private NetworkMgr.OnApiCallFinishedListener userInfoListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if (response.getApi() == userInfoApi && response.isSucceeded()) {
                user = ((User) response.getData());
                if (user != null) {
                    isFollowing = user.isFollowing();
                    refreshFollowText();

                    // Both sides are 60dp in pixels and are used to ask for an avatar URL sized to
                    // the header image.
                    int imageWidth = DensityUtil.dip2px(UserActivity.this, 60);
                    int imageHeight = DensityUtil.dip2px(UserActivity.this, 60);
                    userName.setText(user.getNickname());
                    // Only the following count is set here. The follower count is set in
                    // refreshFollowText so that follow toggles update it too.
                    followText.setText("关注" + user.getFollowingCount());
                    // fetch() only downloads the image into Picasso's cache. The next line loads
                    // the same URL into a CircleImageTarget that draws into homeImage.
                    Picasso.with(UserActivity.this).load(user.getAvatar().getUrl(imageWidth, imageHeight)).fetch();
                    Picasso.with(UserActivity.this).load(user.getAvatar().getUrl(imageWidth, imageHeight)).into(new CircleImageTarget(homeImage));
                }
            }
        }
    };

    /**
     * The caller must have a non-null user, because the follower count is read from it. Both
     * callers ensure this.
     */
    private void refreshFollowText() {
        if (isFollowing) {
            followBtn.setText("已关注");
        } else {
            followBtn.setText("关注");
        }

        // The count is read again after followUser or unFollowUser, so the label shows whatever
        // those calls changed on the User.
        fansText.setText("粉丝" + user.getFollowerCount());
    }

    /**
     * Optimistic toggle. The local flag, the User object and the labels change before the request
     * is sent, and its result is not checked here. Until the profile has loaded a tap does nothing.
     */
    private void followUser() {
        User currentUser = DataReader.getInstance().getCurrentUser();
        if (currentUser == null) {
            LoginReminderWindow.init(this).show();
        } else if (user != null) {
            AbsApi<Serializable> api;
            // The branch is chosen by the local flag, and the flag and the User object are changed
            // together so they stay in step.
            if (isFollowing) {
                api = new UserUnfollowApi(user.get_id());
                user.unFollowUser();
            } else {
                api = new UserFollowApi(this.user.get_id());
                user.followUser();
            }
            isFollowing = !isFollowing;
            refreshFollowText();
            NetworkMgr.getInstance().startSync(api);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // NetworkMgr is a process-wide singleton. Without this removal, it would keep calling
        // into, and holding on to, a destroyed activity.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(activityListLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(userInfoListener);
    }
}
