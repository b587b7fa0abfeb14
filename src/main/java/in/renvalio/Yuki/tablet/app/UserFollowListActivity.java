/*
 * Lists either the followers or the followed accounts of one user, chosen by the "type" and
 * "userId" intent extras. initView picks the list API from the type and builds the list and
 * footer. loadData then hands the API, the list and a UserFollowAdapter to an HHApiListLoader. The
 * footer shows loading progress or failure text, and an empty result adds a non-selectable header
 * with a message. The loader is registered with NetworkMgr, and onDestroy removes it.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.UserFollowerApi;
import in.renvalio.Yuki.tablet.api.UserFollowingApi;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class UserFollowListActivity  extends BaseActivity{

    /**
     * Values for the "type" extra. A missing extra defaults to TYPE_FOLLOWER.
     */
    public static final int TYPE_FOLLOWER = 1;
    public static final int TYPE_FOLLOWING = 2;
    private ListView listView;
    private Button loadingIndicator;
    private int type;
    private String userId;
    private HHApiListLoader<User> followLoader;
    /**
     * Any type other than the two constants leaves this null and the title unset.
     */
    private AbsListApi<User> followUserApi = null;
    private UserFollowAdapter adapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the NetworkMgr singleton from delivering results to the loader after the screen is
        // gone.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(followLoader);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);
        type = getIntent().getIntExtra("type", TYPE_FOLLOWER);
        userId = getIntent().getStringExtra("userId");

        // initView must run first, because loadData uses the API, adapter and list view it sets
        // up.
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
        if (type == TYPE_FOLLOWER) {
            titleText.setText("粉丝");
            followUserApi = new UserFollowerApi(userId);
        } else if (type == TYPE_FOLLOWING) {
            titleText.setText("关注");
            followUserApi = new UserFollowingApi(userId);
        }

        listView = (ListView) findViewById(R.id.listView);
        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());

        listView = (ListView) findViewById(R.id.listView);
        listView.setSelector(R.drawable.list_selector);
        listView.addFooterView(loadingIndicator);
        adapter = new UserFollowAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row tap is passed on as a click on that row's avatar view, so it does whatever
                // that view's listener does. The adapter clears that listener for rows bound
                // without an avatar.
                view.findViewById(R.id.userImage).performClick();
            }
        });
    }

    private void loadData() {
        // The loader links the chosen API to the adapter and the list. Its callbacks below drive
        // the footer text and the empty message.
        followLoader = new HHApiListLoader<User>(adapter, listView, followUserApi);
        followLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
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
                if (adapter.getCount() == 0) {
                    TextView emptyTextView = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
                    emptyTextView.setText("找不到粉丝或关注的人><");
                    emptyTextView.setEnabled(false);
                    // Null data and non-selectable keep this message row out of item clicks.
                    listView.addHeaderView(emptyTextView, null, false);
                }
            }

            @Override
            public void onLoadingFailed() {
                // The message depends on the network: with a connection, a failure is blamed on
                // the server, otherwise on the network.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }
        });
        followLoader.init();
        // Registration lets NetworkMgr pass finished calls to the loader. onDestroy removes it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(followLoader);
    }
}
