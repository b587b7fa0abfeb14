/*
 * Shows a scrolling timetable list whose rows come from TimetableListApi through an
 * HHApiListLoader feeding TimetableListAdapter. onCreate builds the list with a footer button used
 * as loading status, and each onStart builds a fresh api and loader, hooks loader events to the
 * footer text and visibility, calls init and registers the loader with NetworkMgr. onStop
 * unregisters that same loader instance.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.TimetableListApi;
import in.renvalio.Yuki.tablet.data.Timetable;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class TimeTableActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private TimetableListAdapter adapter;
    private Button loadingIndicator;
    private HHApiListLoader<Timetable> timetableListLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);
        initView();
    }

    public void initView() {
        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        TextView naviTitle = (TextView) findViewById(R.id.naviTextView);
        naviTitle.setTypeface(FontUtil.getLTHTypeface());
        naviTitle.setText("时间表");

        // Older ListView versions require footers to be added before setAdapter, so the footer is
        // attached first.
        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        listView = (ListView) findViewById(R.id.listView);
        listView.addFooterView(loadingIndicator);
        adapter = new TimetableListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        TimetableListApi timetableListApi = new TimetableListApi();
        // The loader is given the adapter and list view so it can push loaded timetables into the
        // adapter and follow list scrolling.
        timetableListLoader = new HHApiListLoader<Timetable>(adapter, listView, timetableListApi);
        timetableListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
                loadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed() {
                // The failure text depends on connectivity: a server error message when the
                // network is up, a network message otherwise.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // INVISIBLE rather than GONE keeps the footer row's space in the list.
                loadingIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingSucceeded() {

            }
        });
        timetableListLoader.init();
        // Registered after init so NetworkMgr delivers api results to this loader; onStop removes
        // the same instance before the next onStart replaces it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(timetableListLoader);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(timetableListLoader);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.naviBackBtn:
                finish();
                break;
        }
    }
}
