/*
 * Shows the groups a user has joined, for the user id taken from the "userId" intent extra, in a
 * paged list. Tapping a row opens that group's route. Each onStart builds a new GroupJoinedApi and
 * HHApiListLoader over the shared adapter and list view, registers the loader with NetworkMgr and
 * starts it, and onStop unregisters it. The loader's callbacks drive two extra views: the footer
 * button's text follows loading and failure, the footer goes away when loading finishes, and an
 * empty-state header appears when a successful load yields no groups.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.GroupJoinedApi;
import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class JoinedGroupActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private GroupFragmentListAdapter adapter;
    private Button loadingIndicator;
    private HHApiListLoader<Group> joinedGroupLoader;
    private TextView emptyTextView;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joined_group);
        // This is null if the launching intent had no such extra, and it is handed to
        // GroupJoinedApi on every load.
        userId = getIntent().getStringExtra("userId");
        initView();
    }

    private void initView() {
        TextView titleText = (TextView) findViewById(R.id.naviTextView);
        titleText.setTypeface(FontUtil.getLTHTypeface());
        titleText.setText("加入的群组");

        findViewById(R.id.naviBackBtn).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        loadingIndicator =
                (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        // The false flag makes the footer non-selectable, so taps on it are not delivered to the
        // item listener below as a Group row.
        listView.addFooterView(loadingIndicator, null, false);
        adapter = new GroupFragmentListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // This reads through adapterView's adapter rather than the field, because once a
                // header or footer is added the list wraps the adapter and positions count those
                // extra rows too.
                Group group = (Group) (adapterView.getAdapter()).getItem(position);
                Router.sharedRouter().open("group/" + group.get_id());
            }
        });
    }

    private void loadJoinedGroupList() {
        GroupJoinedApi joinedApi = new GroupJoinedApi(userId);
        // A new loader and api object is built on each onStart, so every return to the screen
        // starts a fresh load.
        joinedGroupLoader = new HHApiListLoader<Group>(adapter, listView, joinedApi);
        joinedGroupLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingFailed() {
                // The failure text depends on connectivity: with a network the message blames the
                // server, and without one it blames the user's connection.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                listView.removeFooterView(loadingIndicator);
            }

            @Override
            public void onLoadingSucceeded() {
                // The empty-state header of an earlier load is removed first, so reloads never stack
                // it. It is added only when the loaded list has no groups, and is disabled so it
                // does not behave like a group row.
                listView.removeHeaderView(emptyTextView);
                if (adapter.getCount() == 0) {
                    emptyTextView = (TextView) getLayoutInflater()
                            .inflate(R.layout.element_textview, null);
                    emptyTextView.setText("你还没加入任何小组=_=");
                    emptyTextView.setEnabled(false);
                    listView.addHeaderView(emptyTextView, null, false);
                }
            }

            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }
        });

        // The loader is registered before init so it is already listening when the call it starts
        // finishes. onStop removes this same instance.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(joinedGroupLoader);
        joinedGroupLoader.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadJoinedGroupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(joinedGroupLoader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.naviBackBtn: finish(); break;
        }
    }
}
