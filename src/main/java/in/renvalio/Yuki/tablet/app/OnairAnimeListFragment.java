/*
 * Builds the on-air anime screen: a multi-column waterfall list with a feature banner header and a
 * loading footer, whose items route to each anime's page. The is_hot_comment_multi resource flag
 * picks between a swipe banner and a flipping banner frame. Every later banner step checks the
 * same flag, so only the view that initHeaderView created is touched. onStart registers the
 * fragment and a new HHApiListLoader with the NetworkMgr singleton, then starts the banner request
 * and the list loading; onStop unregisters both. Banner results arrive in onApiCallFinished, which
 * either fills the banner or removes the header.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.FeatureBannerApi;
import in.renvalio.Yuki.tablet.api.OnairAnimeListApi;
import in.renvalio.Yuki.tablet.data.FeatureBanner;
import in.renvalio.Yuki.tablet.data.FeatureBannerItem;
import in.renvalio.Yuki.tablet.data.OnairAnime;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.FeatureBannerSwipeView;
import in.renvalio.Yuki.tablet.view.FlipperFrame;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

import org.taptwo.android.widget.OnAdClick;

public class OnairAnimeListFragment extends BaseFragment implements NetworkMgr.OnApiCallFinishedListener {

    private MultiColumnListView waterfallView;
    private OnairAnimeListAdapter adapter;
    private HHApiListLoader<OnairAnime> onairAnimeListLoader;

    private FlipperFrame featureBannerContainer;
    /** 多列布局时使用的横幅视图 */
    private FeatureBannerSwipeView featureBannerSwipeView;

    private FeatureBannerApi featureBannerApi;
    private Button loadingIndicator;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The page view is tracked each time the view is created, not once per fragment instance.
        TrackUtil.trackPageView("onair");

        loadingIndicator = (Button)inflater.inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());

        // The waterfall is the fragment's whole view and is returned at the end.
        waterfallView = (MultiColumnListView)inflater.inflate(R.layout.waterfall, null);
        waterfallView.setSelector(R.color.Transparent);

        // initHeaderView creates the banner view that the following branch adds, so it must run
        // first.
        initHeaderView();

        // Only one of the two banner fields is non-null, chosen by the same flag that
        // initHeaderView tested.
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            waterfallView.addHeaderView(featureBannerSwipeView, null, false);
        } else {
            waterfallView.addHeaderView(featureBannerContainer, null, false);
        }
        waterfallView.addFooterView(loadingIndicator);

        adapter = new OnairAnimeListAdapter();
        waterfallView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                TrackUtil.trackEvent("onair", "anime.click");
                // Positions count the header, so the item is read through the parent's adapter
                // rather than the field. Entries without an anime are ignored; the others open the
                // route "anime/" followed by the anime's id.
                OnairAnime onairAnime = (OnairAnime)parent.getAdapter().getItem(position);
                if (onairAnime.getAnime() == null) {
                    return;
                }
                String url = "anime/" + onairAnime.getAnime().get_id();
                Router.sharedRouter().open(url);
            }
        });
        waterfallView.setAdapter(adapter);

        return waterfallView;
    }

    private void initHeaderView() {
        // This 8 px padding is applied to all four sides of whichever banner is built.
        int waterfallMargin = 8;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            featureBannerSwipeView = new FeatureBannerSwipeView(getActivity());
            featureBannerSwipeView.setPadding(
                    waterfallMargin, waterfallMargin, waterfallMargin, waterfallMargin);
            PLA_AbsListView.LayoutParams params = new PLA_AbsListView.LayoutParams(
                    displaymetrics.widthPixels, displaymetrics.widthPixels / 6);
            featureBannerSwipeView.setLayoutParams(params);
        } else {
            // header view
            featureBannerContainer = new FlipperFrame(getActivity());
            featureBannerContainer.setPadding(
                    waterfallMargin, waterfallMargin, waterfallMargin, waterfallMargin);
            PLA_AbsListView.LayoutParams params = new PLA_AbsListView.LayoutParams(
                    displaymetrics.widthPixels, displaymetrics.widthPixels / 3);
            featureBannerContainer.setLayoutParams(params);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // A new banner API object is made on every start. onApiCallFinished matches by reference,
        // so responses to earlier instances are ignored.
        featureBannerApi = new FeatureBannerApi();
        // The fragment is registered before the request starts, so the banner response can reach
        // onApiCallFinished.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().startSync(featureBannerApi);

        // A new API object and loader are built on every onStart around the same adapter and
        // waterfall.
        OnairAnimeListApi onairAnimeListApi = new OnairAnimeListApi(0, 20);
        onairAnimeListLoader = new HHApiListLoader<>(adapter, waterfallView, onairAnimeListApi);
        onairAnimeListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
                // The footer is shown while loading and set INVISIBLE when loading finishes, so it
                // keeps its space in the list instead of being removed.
                loadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingSucceeded() {

            }

            @Override
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧....");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
        });
        onairAnimeListLoader.init();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onairAnimeListLoader);
    }

    @Override
    public void onStop() {
        super.onStop();

        // These two calls undo the two registrations made in onStart.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onairAnimeListLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }



    // for feature banner
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Every API result delivered by NetworkMgr reaches this listener, and only the current
        // banner request is handled here.
        if (response.getApi() == featureBannerApi) {
            if (response.isSucceeded() && response.getData() != null) {
                FeatureBanner featureBanner = (FeatureBanner) response.getData();
                final FeatureBannerItem[] featuredItems = featureBanner.getFeatured_banner();
                if (featuredItems != null && featuredItems.length > 0) {
                    // The image URLs feed the flipper, while the swipe banner takes the item
                    // objects.
                    String[] urls = new String[featuredItems.length];
                    for (int i = 0; i < featuredItems.length; i++) {
                        urls[i] = featuredItems[i].getImageUrl();
                    }

                    if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                        // A one-item result is passed to the swipe view as two copies of that
                        // item.
                        if (featuredItems.length == 1) {
                            FeatureBannerItem[] doubleItems = {featuredItems[0], featuredItems[0]};
                            featureBannerSwipeView.setBanners(doubleItems);
                        } else {
                            featureBannerSwipeView.setBanners(featuredItems);
                        }
                    } else {
                        featureBannerContainer.setImageUrls(urls);
                        // The click index selects from featuredItems, which is final so the
                        // anonymous listener can capture it.
                        featureBannerContainer.setOnAdClick(new OnAdClick() {
                            @Override
                            public void OnAdClick(int index) {
                                YukiApplication.getInstance().openUrl(featuredItems[index].getUrl());
                            }
                        });
                        featureBannerContainer.startFlipping();
                    }
                } else {
                    // An empty banner list hides the header and removes it from the list, the same
                    // as a failed call below.
                    if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                        featureBannerSwipeView.setVisibility(View.GONE);
                        waterfallView.removeHeaderView(featureBannerSwipeView);
                    } else {
                        featureBannerContainer.setVisibility(View.GONE);
                        waterfallView.removeHeaderView(featureBannerContainer);
                    }
                }
            } else {
                if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                    featureBannerSwipeView.setVisibility(View.GONE);
                    waterfallView.removeHeaderView(featureBannerSwipeView);
                } else {
                    featureBannerContainer.setVisibility(View.GONE);
                    waterfallView.removeHeaderView(featureBannerContainer);
                }
            }
        }
    }

}
