/*
 * Shows a list of anime from one of three sources chosen by the intent extras: one category, a
 * search keyword, or titles related to one anime. onCreate reads the extras, builds the navigation
 * bar and the list with a loading footer, and routes item taps to "anime/<id>". Each onStart
 * builds the matching list API and a fresh HHApiListLoader around the shared adapter and list,
 * then registers that loader with NetworkMgr. onStop unregisters it, so the two calls must stay
 * paired. The loader's callbacks set the footer text, drop the footer when loading ends, and add
 * an empty-result header.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.AnimeListOfCategoryApi;
import in.renvalio.Yuki.tablet.api.AnimeListRelatedApi;
import in.renvalio.Yuki.tablet.api.AnimeListSearchApi;
import in.renvalio.Yuki.tablet.data.Anime;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class AnimeListActivity extends BaseActivity {

    private String naviTitle;
    private String categoryId;
    private String keyword;
    private String animeId;

    private ListView listView;
    private AnimeListAdapter adapter;
    private Button loadingIndicator;

    private HHApiListLoader<Anime> animeListLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        TrackUtil.trackPageView("anime.list");

        // The framework requires window features to be requested before setContentView, so this
        // call must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This inflater comes from the application context and is used only for the loading
        // footer.
        LayoutInflater inflater
                = (LayoutInflater) YukiApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.activity_anime_list);
        // Every launch must carry extras, because bd is read below without a null check; absent
        // keys leave their field null.
        Bundle bd = getIntent().getExtras();

        // init params.
        naviTitle = (String) bd.get("naviTitle");
        categoryId = (String) bd.get("categoryId");
        keyword = (String) bd.get("keyword");
        animeId = (String) bd.get("animeId");

        // navigation
        ImageView naviBackBtn = (ImageView) findViewById(R.id.naviBackBtn);

        naviBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimeListActivity.this.finish();
            }
        });

        // Without a naviTitle, the navigation text keeps whatever the layout defines.
        if (naviTitle != null) {
            TextView naviTextView = (TextView) findViewById(R.id.naviTextView);
            naviTextView.setTypeface(FontUtil.getLTHTypeface());
            naviTextView.setText(naviTitle);
        }

        // init
        loadingIndicator = (Button) inflater.inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        listView = (ListView) findViewById(R.id.listView);
        listView.setSelector(R.drawable.list_selector);

        // The footer is added before setAdapter, which older ListView versions require; from then
        // on the list wraps the adapter with its header and footer rows.
        listView.addFooterView(loadingIndicator);
        adapter = new AnimeListAdapter();
        listView.setAdapter(adapter);

        // item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent's adapter is the header/footer wrapper, so position counts header
                // rows, and a tap on the footer or the empty-result header yields null and is
                // ignored.
                Anime anime = (Anime) parent.getAdapter().getItem(position);
                if (anime == null) {
                    return;
                }

                TrackUtil.trackEvent("anime.list", "anime." + position + ".click");

                String url = "anime/" + anime.get_id();

                Router.sharedRouter().open(url);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first non-null extra wins, checked in this order: categoryId, then keyword, then
        // animeId. For example, a launch with both categoryId and keyword lists the category.
        AbsListApi<Anime> animeListApi = null;
        if (this.categoryId != null) {
            AnimeListOfCategoryApi animeListOfCategoryApi = new AnimeListOfCategoryApi();
            animeListOfCategoryApi.setCategoryId(this.categoryId);
            animeListApi = animeListOfCategoryApi;
        } else if (this.keyword != null) {
            AnimeListSearchApi animeListSearchApi = new AnimeListSearchApi();
            animeListSearchApi.setKeyword(this.keyword);
            animeListApi = animeListSearchApi;
        } else if (this.animeId != null) {
            animeListApi = new AnimeListRelatedApi(this.animeId);
        }

        // A new loader is built on every start, so the NetworkMgr registration below and the
        // removal in onStop always refer to the loader of the current start.
        animeListLoader = new HHApiListLoader<Anime>(adapter, listView, animeListApi);
        animeListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            public void onLoadingFailed() {
                // The footer text tells apart a reachable network with a failed call from having
                // no network at all.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            // Once the footer is removed it is not added back, so later status text set on
            // loadingIndicator is no longer visible.
            public void onLoadingFinished() {
                AnimeListActivity.this.listView.removeFooterView(loadingIndicator);
            }

            public void onLoadingSucceeded() {
                // When a load succeeds with no items, a disabled header row shows the empty-result
                // message instead, once: a reload on a later start finds it already there.
                if (adapter.getCount() == 0 && listView.getHeaderViewsCount() == 0) {
                    TextView textView = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
                    textView.setText("布丁娘找不到更多结果了，求主人调教><");
                    textView.setEnabled(false);
                    listView.addHeaderView(textView);
                }
            }

            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }
        });
        // init runs before the loader is added as a NetworkMgr listener.
        animeListLoader.init();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(animeListLoader);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This removes the loader that onStart registered, so it no longer receives finished API
        // calls while the activity is stopped.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(animeListLoader);
    }
}
