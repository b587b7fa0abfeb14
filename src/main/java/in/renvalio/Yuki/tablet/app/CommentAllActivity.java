/*
 * Lists every comment for the anime whose id arrives as the "animeId" extra, and opens a reply
 * screen when a comment is tapped. initView builds the views and a single CommentAllApi. Each
 * onStart calls loadComment, which creates a new paged loader over that api, registers it with
 * NetworkMgr and starts it; onStop removes that loader again. A loading button sits as the list
 * footer while loading, and a prompt header appears when the list comes back empty.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.CommentAllApi;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class CommentAllActivity extends BaseActivity {

    private HHApiListLoader<EpComment> listLoader;
    private ListView listView;
    private EpisodeCommentAdapter adapter;
    private CommentAllApi commentAllApi;
    private TextView promptText;
    private Button loadingIndicator;
    /**
     * Passed unchanged to CommentAllApi; it is null if the extra is missing.
     */
    private String animeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_all);
        animeId = getIntent().getStringExtra("animeId");

        initView();
    }

    private void initView() {
        findViewById(R.id.naviBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.naviTextView);
        titleTextView.setTypeface(FontUtil.getLTHTypeface());
        titleTextView.setText("全部吐槽");

        // empty prompt
        promptText = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
        promptText.setText("来第一个吐槽吧 >.<");
        promptText.setEnabled(false);

        // loading indicator
        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());

        listView = (ListView) findViewById(R.id.listView);
        // Added before setAdapter, which older Android versions require for footers. With
        // isSelectable false, tapping it does not count as an item click.
        listView.addFooterView(loadingIndicator, null, false);
        adapter = new EpisodeCommentAdapter(this, true);

        listView.setAdapter(adapter);
        // Created once here and shared by every loader that loadComment builds on later starts.
        commentAllApi = new CommentAllApi(animeId);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // parent.getAdapter() is the header-aware wrapper, so positions that include the
                // prompt header still map to the right comment. The header's own item is null and
                // is skipped by the check below.
                EpComment comment = (EpComment) parent.getAdapter().getItem(position);
                if (comment != null) {
                    TrackUtil.trackEvent("ep", "comment.module_comment.click");
                    intent = new Intent(CommentAllActivity.this, CommentReplyActivity.class);
                    intent.putExtra("commentId", comment.get_id());
                    // Tells CommentReplyActivity it was opened from this list rather than from an
                    // episode page.
                    intent.putExtra("episodePage", false);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Called on every start, so each return to the screen reloads from scratch with a new loader.
     */
    private void loadComment() {
        listLoader = new HHApiListLoader<EpComment>(adapter, listView, commentAllApi);
        // Registered before init, so the loader is already listening when loading begins.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        // Add listeners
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
                // The prompt header is shown only while there are no comments. A reload removes it
                // first, so it is never added twice.
                listView.removeHeaderView(promptText);
                if (adapter.getCount() == 0) {
                    listView.addHeaderView(promptText);
                }
            }

            @Override
            public void onLoadingFinished() {
                // The footer stays up after a failure so the error text remains visible. It is
                // removed only here, and added back when the next load starts.
                listView.removeFooterView(loadingIndicator);
            }

            @Override
            public void onLoadingFailed() {
                // Tells a server fault from a missing connection by checking the device's network
                // state when the failure is reported.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }
        });

        // Load
        listLoader.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadComment();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in loadComment; the next onStart registers a new loader.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
