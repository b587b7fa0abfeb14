/*
 * Lists recommended apps from PromptedAppApi and opens a tapped app's URL in WebViewActivity,
 * titled with the app's name. initView sets up navigation and clicks, registers promptAppListener
 * with the NetworkMgr singleton and starts the request. The listener builds the adapter from the
 * response, and onDestroy unregisters it.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.PromptedAppApi;
import in.renvalio.Yuki.tablet.data.PromptedApp;
import in.renvalio.Yuki.tablet.data.PromptedAppItem;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

public class PromptedAppActivity extends BaseActivity {
    private ListView listView;
    private PromptedAppAdapter adpater;
    private PromptedAppApi promptedAppApi;
    /**
     * The listener receives every API result delivered by NetworkMgr and acts only on this
     * activity's request, matched by reference. A failed call or a null payload leaves the list
     * without an adapter, so it stays empty.
     */
    private NetworkMgr.OnApiCallFinishedListener promptAppListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if (response.getApi() == PromptedAppActivity.this.promptedAppApi) {
                if (response.isSucceeded() && response.getData() != null) {
                    PromptedApp promptedApp = (PromptedApp) response.getData();

                    // A new adapter is built from the response's promoted-apps data and replaces
                    // any earlier one.
                    adpater = new PromptedAppAdapter(PromptedAppActivity.this, promptedApp.getPromoted_apps());
                    listView.setAdapter(adpater);
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtil.trackPageView("promoted.apps");

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_propmted_app);

        initView();

    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);

        TextView title = (TextView) findViewById(R.id.naviTextView);
        title.setTypeface(FontUtil.getLTHTypeface());
        title.setText("必备应用");
        findViewById(R.id.naviBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is read through the clicked view's adapter, and a null item is skipped.
                PromptedAppItem item = (PromptedAppItem)adapterView.getAdapter().getItem(i);
                if (item != null) {
                    // The event name is the app's name followed by ".click".
                    TrackUtil.trackEvent("promoted.apps", item.getName() + ".click");

                    Intent intent = new Intent(PromptedAppActivity.this, WebViewActivity.class);
                    // The name and URL are passed under the keys "title" and "url".
                    intent.putExtra("title", item.getName());
                    intent.putExtra("url", item.getUrl());
                    PromptedAppActivity.this.startActivity(intent);
                }
            }
        });

        // 加载数据
        promptedAppApi = new PromptedAppApi();
        // The listener is registered before the request starts, so the response can reach it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(promptAppListener);
        NetworkMgr.getInstance().startSync(promptedAppApi);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the NetworkMgr singleton from holding the listener, and through it
        // the activity, after destroy.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(promptAppListener);
    }
}
