/*
 * Shows the user's notifications in a paged list and lets them mark one or all of them as read.
 * onCreate builds the views first, then loadNotificationList connects a NotificationListApi, a
 * NotificationListAdapter and an HHApiListLoader, and registers the loader with the NetworkMgr
 * singleton so it receives API results. onDestroy unregisters the loader. Tapping an unread row
 * flips its flag locally, reports it with NotificationReadApi and then opens the row's URL if it
 * has one. The right navigation button marks everything read, both in the adapter and through
 * NotificationReadAllApi.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.NotificationListApi;
import in.renvalio.Yuki.tablet.api.NotificationReadAllApi;
import in.renvalio.Yuki.tablet.api.NotificationReadApi;
import in.renvalio.Yuki.tablet.data.Notification;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {

    private TextView naviTitle, readText;
    private NotificationListAdapter adapter;
    private NotificationListApi notificationListApi;
    private HHApiListLoader<Notification> listLoader;
    private ListView listView;

    private Button loadingIndicator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay above the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification);

        // loadNotificationList uses listView and loadingIndicator, which initView assigns, so
        // initView must run first.
        initView();
        loadNotificationList();
    }

    private void initView() {
        findViewById(R.id.naviBackBtn).setOnClickListener(this);

        naviTitle = (TextView) findViewById(R.id.naviTextView);
        naviTitle.setTypeface(FontUtil.getLTHTypeface());
        naviTitle.setText("通知");

        readText = (TextView) findViewById(R.id.naviRightBtn);
        readText.setTypeface(FontUtil.getLTHTypeface());
        readText.setText("已阅");
        readText.setOnClickListener(this);
        readText.setVisibility(View.VISIBLE);


        listView = (ListView) findViewById(R.id.listView);
        // The footer is added here, before loadNotificationList calls setAdapter. Passing false
        // makes it unselectable, so taps on it never reach the item click listener.
        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        listView.addFooterView(loadingIndicator, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The AdapterView's own adapter is used rather than the field because, once a
                // header or footer exists, positions include them. The empty-state header added in
                // onLoadingSucceeded is clickable but carries null data, which is why the null
                // check follows.
                Notification notification = (Notification) adapterView.getAdapter().getItem(position);
                if (notification != null) {
                    // 只有没有读过的信息才需要处理
                    if (!notification.getIsRead()) {
                        // The flag is set locally and the list redrawn first, so the row looks
                        // read at once without waiting for the server.
                        notification.setIsRead(true);
                        adapter.notifyDataSetChanged();

                        NotificationReadApi readApi = new NotificationReadApi(notification.get_id());
                        NetworkMgr.getInstance().startSync(readApi);
                    }

                    // The URL is opened whether or not the notification was already read, so read
                    // rows still navigate.
                    if (!TextUtils.isEmpty(notification.getUrl())) {
                        YukiApplication.getInstance().openUrl(notification.getUrl());
                    }
                }
            }
        });
    }

    private void loadNotificationList() {
        notificationListApi = new NotificationListApi();
        adapter = new NotificationListAdapter(this);
        listView.setAdapter(adapter);
        // Registering the loader with NetworkMgr happens before init, so a response to any request
        // that init starts can reach it.
        listLoader = new HHApiListLoader<>(adapter, listView, notificationListApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingSucceeded() {
                // A success that leaves the adapter empty adds a text header as the empty state
                // instead of showing an empty list.
                if (adapter.getCount() == 0) {
                    TextView emtpyView = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
                    emtpyView.setText("你还没有消息通知>.<");
                    emtpyView.setEnabled(false);
                    listView.addHeaderView(emtpyView);
                }
            }

            @Override
            public void onLoadingFailed() {
                // The failure text depends on connectivity: with a network it blames the server,
                // otherwise it blames the connection.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // The footer is removed when the loader reports it has finished, and nothing in
                // this class adds it back.
                listView.removeFooterView(loadingIndicator);
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This mirrors the registration in loadNotificationList, so the singleton stops holding
        // the loader and, through it, the adapter.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.naviRightBtn:
                // The adapter is updated locally before the server request, matching the
                // single-item path above.
                adapter.readAll();
                NotificationReadAllApi readAllApi = new NotificationReadAllApi();
                NetworkMgr.getInstance().startSync(readAllApi);
                break;
        }
    }
}
