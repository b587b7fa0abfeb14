/*
 * Shows a paged list of episode comments that match the keyword passed in the intent, with the
 * keyword as the title. initView sets up the list, the footer and the adapter once. Each onStart
 * builds a new CommentSearchApi and HHApiListLoader over that same adapter and registers the
 * loader with NetworkMgr. onStop unregisters the loader, so results reach it only while the
 * activity is started.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.CommentSearchApi;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class CommentSearchActivity extends BaseActivity {

    private ListView listView;
    private HHApiListLoader<EpComment> listLoader;
    private EpisodeCommentAdapter adapter;
    private Button loadingIndicator;
    private TextView emptyText;

    private String keyword;
    private CommentSearchApi commentSearchApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_search);
        keyword = getIntent().getStringExtra("keyword");
        initView();
    }

    private void initView() {

        // A missing or empty keyword finishes the activity.
        if (TextUtils.isEmpty(keyword)) {
            finish();
        }

        findViewById(R.id.naviBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.naviTextView);
        titleTextView.setTypeface(FontUtil.getLTHTypeface());
        titleTextView.setText(keyword);

        listView = (ListView) findViewById(R.id.listView);
        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        // Unselectable footer that shows loading and error text; the load listener adds it back
        // and removes it.
        listView.addFooterView(loadingIndicator, null, false);

        adapter = new EpisodeCommentAdapter(this);
        // Each row also shows its episode block.
        adapter.setShowEpModule(true);
        listView.setAdapter(adapter);
    }


    /**
     * Called on every onStart, so each return to the screen creates a fresh API object and loader.
     */
    private void loadEpCommentList() {
        commentSearchApi = new CommentSearchApi(keyword);
        listLoader = new HHApiListLoader<EpComment>(adapter, listView, commentSearchApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                // A restart loads again after the last load removed the footer, so it comes back.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadingIndicator, null, false);
                }
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingSucceeded() {
                // The empty-result header of an earlier load goes first, so reloads never stack it.
                listView.removeHeaderView(emptyText);
                if (adapter.getCount() == 0) {
                    emptyText = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
                    emptyText.setText("没有更多吐槽了 >.<");
                    emptyText.setEnabled(false);
                    listView.addHeaderView(emptyText);
                }
            }

            @Override
            public void onLoadingFailed() {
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
        });
        // The loader must be registered before init so that it receives the results of its own
        // requests.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
    }


    @Override
    public void onStart() {
        super.onStart();
        loadEpCommentList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered on every stop, and the next onStart registers a new loader, so at most one
        // loader from this activity is registered at a time.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
