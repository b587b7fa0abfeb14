/*
 * Shows one group: a header with its name, icon, counts, creator and a join button, above a paged
 * list of its topics. onStart registers this activity with NetworkMgr, requests the group info and
 * starts a topic loader; onStop unregisters both. The group info response fills the header, hides
 * the loading view, and scales a banner image to the header once the header has a size. Joining,
 * quitting and posting a topic all need a logged-in user; without one they show the login prompt.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.GroupInfoApi;
import in.renvalio.Yuki.tablet.api.GroupJoinApi;
import in.renvalio.Yuki.tablet.api.GroupQuitApi;
import in.renvalio.Yuki.tablet.api.TopicListApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

import java.io.Serializable;

public class GroupActivity extends BaseActivity implements View.OnClickListener, NetworkMgr.OnApiCallFinishedListener {

    private TextView groupName;
    private TextView groupContent;
    private TextView groupCreator;
    private TextView groupNumber;
    private TextView joinBtn;
    private TextView titleTextView;
    private RoundImageView groupImage;
    private CircleImageView userImage;

    private ListView listView;
    private Button loadingIndicator;
    private TopicListAdapter adapter;
    /**
     * Created once in onCreate and sent again on each onStart; responses are matched against it by
     * identity.
     */
    private GroupInfoApi groupInfoApi;
    private HHApiListLoader<Topic> topicListLoader;
    private String groupId;
    /**
     * Null until the first group info response arrives; postTopic reads its name.
     */
    private Group group;
    /**
     * Loaded in onCreate and again after returning from user info; joinGroupOperation reads it
     * again on each click.
     */
    private User currentUser;
    private View headerView;
    /**
     * The header shown when the topic list loads empty; it is kept so the next successful load can
     * remove it.
     */
    private TextView emptyIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        groupId = getIntent().getStringExtra("groupId");
        groupInfoApi = new GroupInfoApi(groupId);
        initView();
        loadUserView();
    }

    private void initView() {
        titleTextView = (TextView)findViewById(R.id.naviTextView);
        titleTextView.setTypeface(FontUtil.getLTHTypeface());
        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        ((TextView)findViewById(R.id.LoadingTips)).setText("正在加载");
        userImage = (CircleImageView)findViewById(R.id.userImage);
        findViewById(R.id.commentBtn).setOnClickListener(this);


        headerView = getLayoutInflater().inflate(R.layout.group_header, null);
        groupName = (TextView)headerView.findViewById(R.id.groupName);
        groupNumber = (TextView)headerView.findViewById(R.id.groupNumber);
        groupCreator = (TextView)headerView.findViewById(R.id.groupCreator);
        groupContent = (TextView)headerView.findViewById(R.id.groupContent);
        groupImage = (RoundImageView)headerView.findViewById(R.id.groupImage);
        joinBtn = (TextView)headerView.findViewById(R.id.joinBtn);

        listView = (ListView)findViewById(R.id.listView);
        // Added as not selectable and with no data, so clicks on the group header do nothing.
        listView.addHeaderView(headerView, null, false);

        loadingIndicator = (Button)getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        // The footer shows load status text and is removed once loading finishes.
        listView.addFooterView(loadingIndicator, null, false);
        adapter = new TopicListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View currentListItem, int position, long id) {
                // The list's adapter includes the headers and footer, so positions count them too.
                // Header and footer rows carry null data and are skipped here.
                Topic currentTopic = (Topic)adapterView.getAdapter().getItem(position);
                if (currentTopic != null) {
                    Router.sharedRouter().open("topic/" + currentTopic.get_id());
                }
            }
        });
    }

    private void loadUserView() {
        currentUser = DataReader.getInstance().getCurrentUser();
        if ( currentUser != null ) {
            // 36dp in pixels. fetch warms the cache before the same URL is loaded into a circular
            // target.
            int size = DensityUtil.dip2px(this, 36);
            Picasso.with(this).load(currentUser.getAvatar().getUrl(size, size)).fetch();
            Picasso.with(this).load(currentUser.getAvatar().getUrl(size, size)).into(new CircleImageTarget(userImage));
        }
    }

    private void loadTopicList() {
        // Built anew on each call with the same arguments, so each onStart reloads the list from
        // scratch.
        TopicListApi topicListApi = new TopicListApi(groupId, 0, 10);
        topicListLoader = new HHApiListLoader<Topic>(adapter, listView, topicListApi);
        // The loader is itself a NetworkMgr listener; it is registered before init, and onStop
        // removes it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(topicListLoader);
        topicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }

            public void onLoadingFinished() {
                listView.removeFooterView(loadingIndicator);
            }

            // The failure text depends on whether any network is available: no network gets one
            // message, and a failed call with a network gets another.
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            public void onLoadingSucceeded() {
                // The message of an earlier load is removed first, so reloads never stack it.
                listView.removeHeaderView(emptyIndicator);
                if (adapter.getCount() == 0) {
                    emptyIndicator = (TextView)getLayoutInflater().inflate(R.layout.element_textview, null);
                    emptyIndicator.setText("快来发布第一个话题吧=_=");
                    emptyIndicator.setEnabled(false);
                    listView.addHeaderView(emptyIndicator);
                }
            }
        });
        topicListLoader.init();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        // Runs each time the activity becomes visible, so returning to it refreshes the header.
        NetworkMgr.getInstance().startSync(groupInfoApi);
        loadTopicList();
    }

    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        // Removes the loader created by the latest loadTopicList.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
    }

    public void onClick(View view) {
        switch( view.getId() ){
            case R.id.naviBackBtn: {
                finish();
                break;
            }
            case R.id.commentBtn: {
                postTopic();
                break;
            }
        }
    }

    private void postTopic() {
        // Uses currentUser from the last loadUserView rather than reading it again.
        if ( currentUser == null ) {
            LoginReminderWindow.init(this).show();
        } else {
            Intent intent = new Intent(this, TopicPostActivity.class);
            intent.putExtra("groupId", groupId);
            intent.putExtra("groupName", group.getName());
            startActivity( intent );
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the user info request reloads the avatar; other results are ignored.
        if (requestCode == IntentKeyConstants.USER_INFO_REQUEST) {
            loadUserView();
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Reacts only to a successful response of this activity's group info request; other calls
        // and failures leave the loading view in place.
        if((response.getApi() == groupInfoApi) && (response != null) && response.isSucceeded()) {
            findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
            findViewById(R.id.mainView).setVisibility(View.VISIBLE);

            group = (Group)response.getData();
            if (group != null) {
                groupName.setText(group.getName());

                titleTextView.setText(group.getName());
                // Shows the member and topic counts on one line, separated by a bar.
                groupNumber.setText("成员: " + group.getMemberCount() + "  |  帖子: " + group.getTopicCount());
                groupContent.setText(group.getIntro());
                // The creator line and its link to the creator's page are set only when the group
                // has a creator.
                if ( group.getCreator() != null ) {
                    groupCreator.setText("组长：" + group.getCreator().getNickname());
                    groupCreator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Router.sharedRouter().open("user/" + group.getCreator().get_id());
                        }
                    });
                }

                // The icon is requested as a 72dp square, in pixels.
                Picasso.with(this)
                        .load(group.getIcon().getUrl(DensityUtil.dip2px(this, 72), DensityUtil.dip2px(this, 72)))
                        .placeholder(R.drawable.global_thumb)
                        .into(groupImage);
                groupImage.setVisibility(View.VISIBLE);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // Selected means the join action is offered; unselected means the user is a
                // member. joinGroupOperation reads this state back.
                if ( group.getJoined() ) {
                    joinBtn.setText("已加入");
                    joinBtn.setSelected(false);
                } else {
                    joinBtn.setText("加入");
                    joinBtn.setSelected(true);
                }
                joinBtn.setVisibility(View.VISIBLE);
                // Set on each info response; the button becomes visible only after the first one.
                joinBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        joinGroupOperation();
                    }
                });

                // Decoded from resources again on each successful info response.
                final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group_banner);
                // Uses the header's pixel size. createScaledBitmap throws if the width or height is
                // 0, so this waits, through post, until the header has been laid out.
                headerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets the header's width in the same step.
                        adapter.setDialogWidth(headerView.getWidth());
                        headerView.setBackgroundDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, headerView.getWidth(), headerView.getHeight(), false)));
                    }
                });
            }
        }
    }

    private void joinGroupOperation() {
        // Read again so that a login made since the screen opened counts.
        currentUser = DataReader.getInstance().getCurrentUser();
        if(currentUser == null) {
            LoginReminderWindow.init(this).show();
        } else {
            // An unselected join button means the user is already a member
            boolean joined;
            if(!joinBtn.isSelected()) {
                joined = true;
            } else {
                joined = false;
            }
            AbsApi<Serializable> joinApi;
            // The button flips at once, before the request is sent. The response handler here
            // handles only group info, so the button keeps its new state whatever the outcome.
            // Example: a member clicks, GroupQuitApi goes out, and the button offers joining
            // again.
            if(joined) {
                joinApi = new GroupQuitApi(groupId);
                joinBtn.setText("加入");
                joinBtn.setSelected(true);
            } else {
                joinApi = new GroupJoinApi(groupId);
                joinBtn.setText("已加入");
                joinBtn.setSelected(false);
            }
            NetworkMgr.getInstance().startSync(joinApi);
        }
    }
}
