/*
 * Builds the groups screen: a paged list of recommended groups with a header that holds a feature
 * banner and a grid of the groups the current user has joined. The boolean resource
 * is_hot_comment_multi picks one of two setups, a swipe banner with a multi-column adapter or a
 * flipper banner with a single-column adapter, and later code tells them apart by which fields are
 * non-null. onCreateView builds the views and starts the recommended loader. onStart registers the
 * fragment with NetworkMgr and sends the banner and joined-group requests. onApiCallFinished tells
 * responses apart by comparing response.getApi() with the stored request objects, so those fields
 * must be the very instances passed to startSync.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.GroupFeatureBannerApi;
import in.renvalio.Yuki.tablet.api.GroupJoinedApi;
import in.renvalio.Yuki.tablet.api.GroupRecommendedApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.FeatureBannerItem;
import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.Yuki.tablet.data.GroupFeatureBanner;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.FeatureBannerSwipeView;
import in.renvalio.Yuki.tablet.view.FlipperFrame;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

import org.taptwo.android.widget.OnAdClick;

/**
 * Acts as its own click listener for the header's show-all label and as the NetworkMgr listener
 * for the banner and joined-group requests; recommended-list responses go to the loader instead.
 */
public class GroupFragment extends BaseFragment implements View.OnClickListener, NetworkMgr.OnApiCallFinishedListener {

    private GroupFeatureBannerApi featureBannerApi;
    private GroupRecommendedApi recommendedApi;
    /**
     * Pages recommendedApi results into whichever adapter is active. It is registered with
     * NetworkMgr in loadRecommendedList and unregistered only in onDestroy, so it keeps receiving
     * responses while the fragment is stopped.
     */
    private HHApiListLoader<Group> recommendedGroupLoader;
    private ListView listView;
    /**
     * Only one of adapter and multiAdapter is ever created, chosen by is_hot_comment_multi; the
     * other stays null, and onLoadingSucceeded relies on that null check.
     */
    private GroupFragmentListAdapter adapter;
    private GroupFragmentMultiListAdapter multiAdapter;
    /**
     * List footer that shows loading or failure text; the loader's finish callback removes it from
     * the list.
     */
    private Button loadingIndicator;
    private FeatureBannerSwipeView featureBannerSwipeView;
    private FlipperFrame flipperFrame;

    private GridLayout mineGroupContainer;
    /**
     * Snapshot taken in reloadMineGroup; showAll reads it to choose between a toast and routing,
     * so it is null until onStart has run.
     */
    private User currentUser;
    /**
     * Replaced on every reload; because responses are matched by identity, only the response to
     * the latest joined-group request is handled.
     */
    private GroupJoinedApi joinedApi;
    private TextView showAllBtn;
    /**
     * Starts login with USER_INFO_REQUEST as the request code so that onActivityResult can rebuild
     * the joined-group grid afterwards.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GroupFragment.this.getActivity(), LoginActivity.class);
            GroupFragment.this.startActivityForResult(intent, IntentKeyConstants.USER_INFO_REQUEST);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grid is reloaded whatever resultCode is, so a cancelled login rebuilds it too and
        // simply shows the login button again.
        if (requestCode == IntentKeyConstants.USER_INFO_REQUEST) {
            reloadMineGroup();
        }
    }

    private void reloadMineGroup() {
        // Clears the grid first so that repeated reloads never stack old buttons or group cells.
        mineGroupContainer.removeAllViews();
        currentUser = DataReader.getInstance().getCurrentUser();
        if (currentUser == null) {
            Button loginBtn = (Button) getActivity().getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
            loginBtn.setText("登录查看我的小组");
            mineGroupContainer.addView(loginBtn);
            loginBtn.setOnClickListener(loginListener);
        } else {
            // The result is handled asynchronously in onApiCallFinished, which replaces whatever
            // this method put in the grid.
            joinedApi = new GroupJoinedApi(DataReader.getInstance().getCurrentUser().get_id(), 0, 10);
            NetworkMgr.getInstance().startSync(joinedApi);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, null);
        view.findViewById(R.id.naviBackBtn).setVisibility(View.GONE);
        TextView titleText = (TextView) view.findViewById(R.id.naviTextView);
        titleText.setTypeface(FontUtil.getLTHTypeface());
        titleText.setText("小组");
        listView = (ListView) view.findViewById(R.id.listView);
        View header = inflater.inflate(R.layout.fragment_group_header, null);
        showAllBtn = (TextView) header.findViewById(R.id.mineShowAll);
        showAllBtn.setOnClickListener(this);
        showAllBtn.setVisibility(View.GONE);

        // The banner is full screen width and its height depends on the mode: width/6 for the
        // swipe view, width/3 for the flipper. On a 1200 px wide screen that gives 200 px and 400
        // px.
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            featureBannerSwipeView = (FeatureBannerSwipeView) header.findViewById(R.id.featureBanner);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels, dm.widthPixels / 6);
            featureBannerSwipeView.setLayoutParams(lp);
        } else {
            flipperFrame = (FlipperFrame) header.findViewById(R.id.featureBanner);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels, dm.widthPixels / 3);
            flipperFrame.setLayoutParams(lp);
        }
        mineGroupContainer = (GridLayout) header.findViewById(R.id.mineGroupContainer);

        // The header and footer are added as not selectable so taps on them are not treated as
        // items. The loader removes the footer when loading finishes.
        loadingIndicator = (Button) inflater.inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        // Header and footer are attached before setAdapter, an order that older ListView versions
        // require.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(loadingIndicator, null, false);


        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            // The group_cols integer resource sets how many group cells share one row.
            multiAdapter = new GroupFragmentMultiListAdapter(getActivity(), getResources().getInteger(R.integer.group_cols));
            listView.setAdapter(multiAdapter);
        } else {
            adapter = new GroupFragmentListAdapter(getActivity());
            listView.setAdapter(adapter);
            // Item clicks are wired only in single-column mode; the multi-column adapter sets a
            // click listener on each cell itself.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // With a header present, adapterView.getAdapter() returns ListView's
                    // header-wrapping adapter, so position already counts the header. With one
                    // header, position 1 maps to the first group.
                    Group group = (Group) adapterView.getAdapter().getItem(position);
                    Router.sharedRouter().open("group/" + group.get_id());
                }
            });
        }
        // Both request objects are created once per view creation; featureBannerApi is reused for
        // every onStart request.
        recommendedApi = new GroupRecommendedApi();
        featureBannerApi = new GroupFeatureBannerApi();
        loadRecommendedList();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so banner and joined-group responses that arrive while
        // the fragment is stopped are not handled.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        // The banner and the joined-group grid are fetched again on every start, not only when the
        // view is first created.
        NetworkMgr.getInstance().startSync(featureBannerApi);
        reloadMineGroup();
    }

    //　载入推荐列表
    private void loadRecommendedList() {
        // The loader is bound to the adapter that onCreateView chose, so this must run after that
        // adapter is assigned.
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            recommendedGroupLoader = new HHApiListLoader<Group>(multiAdapter, listView, recommendedApi);
        } else {
            recommendedGroupLoader = new HHApiListLoader<Group>(adapter, listView, recommendedApi);
        }
        recommendedGroupLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingFailed() {
                // Chooses the failure text by whether the device currently has network access,
                // separating server errors from connectivity errors.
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
                // When the loaded list is empty, an extra disabled header row with a no-results
                // message is added above the footer position.
                if ((adapter != null && adapter.getCount() == 0) || (multiAdapter != null && multiAdapter.getCount() == 0)) {
                    TextView noMoreTextView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.element_textview, null);
                    noMoreTextView.setText("布丁娘找不到更多结果了，求主人调教><");
                    noMoreTextView.setEnabled(false);
                    listView.addHeaderView(noMoreTextView, null, false);
                }
            }

            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }
        });
        recommendedGroupLoader.init();
        // The loader gets NetworkMgr callbacks directly rather than through this fragment's
        // onApiCallFinished.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(recommendedGroupLoader);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mineShowAll:
                showAll();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than in onStop keeps the recommended list loading across stop
        // and start.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(recommendedGroupLoader);
    }

    private void showAll() {
        // Without a logged-in user at the last reload, a toast is shown instead of routing to the
        // joined-group page.
        if (currentUser == null) {
            Toast.makeText(getActivity(), "登录后才能查看我加入的小组", Toast.LENGTH_SHORT).show();
        } else {
            Router.sharedRouter().open("joined_group/" + currentUser.get_id());
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Identity comparison against the stored request objects decides which view the data
        // fills.
        if (response.getApi() == featureBannerApi) {
            // A failed banner response returns early and leaves the banner view as it was; it is
            // made visible only when at least one banner item arrives.
            if (response != null && !response.isSucceeded()) {
                return;
            }
            GroupFeatureBanner banner = (GroupFeatureBanner) response.getData();
            final FeatureBannerItem[] banners = banner.getGroup_featured_banner();
            if(getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                if (banners != null && banners.length > 0) {
                    featureBannerSwipeView.setBanners(banners);
                    featureBannerSwipeView.setVisibility(View.VISIBLE);
                }
            } else {
                if (banners != null && banners.length > 0) {
                    // The flipper takes only image URLs, so the click handler maps the clicked
                    // position back into the captured banners array to get the link to open.
                    String[] imageUrls = new String[banners.length];
                    for (int i = 0; i < imageUrls.length; i++) {
                        imageUrls[i] = banners[i].getImageUrl();
                    }
                    flipperFrame.setVisibility(View.VISIBLE);
                    flipperFrame.setImageUrls(imageUrls);
                    flipperFrame.setOnAdClick(new OnAdClick() {

                        @Override
                        public void OnAdClick(int position) {
                            YukiApplication.getInstance().openUrl(banners[position].getUrl());
                        }
                    });
                    // Flipping starts only after the URLs and click handler are set.
                    flipperFrame.startFlipping();
                }
            }
        } else if (response.getApi() == joinedApi) {
            if (response != null && !response.isSucceeded()) {
                return;
            }
            Group[] groups = (Group[]) response.getData();
            // Removes the login button or the previous cells before the grid is rebuilt from this
            // response.
            mineGroupContainer.removeAllViews();
            // A null or empty array shows a single state button instead of group cells.
            if (groups == null || groups.length == 0) {
                Button stateBtn = (Button) getActivity().getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
                stateBtn.setText("你还没加入任何小组=_=");
                mineGroupContainer.addView(stateBtn);
            } else {
                for (int i = 0; i < groups.length; i++) {
                    final Group group = groups[i];
                    View groupItem = getActivity().getLayoutInflater().inflate(R.layout.group_list_item, null);
                    TextView name = (TextView) groupItem.findViewById(R.id.groupName);
                    TextView number = (TextView) groupItem.findViewById(R.id.groupNumber);
                    RoundImageView icon = (RoundImageView) groupItem.findViewById(R.id.groupImage);

                    name.setText(group.getName());
                    number.setText("成员: " + group.getMemberCount() + "  |  帖子: " + group.getTopicCount());

                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.setMargins(2, 2, 2, 2);
                    // Each cell is half the screen width with 2 px margins, so on a 1080 px wide
                    // screen a cell is 540 px wide.
                    int colWidthPixel = getResources().getDisplayMetrics().widthPixels / 2;
                    layoutParams.width = colWidthPixel;
                    layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;

                    // The icon is requested at 54 dp square in pixels, so at density 2.0 the URL
                    // asks for 108 by 108.
                    Picasso.with(getActivity())
                            .load(group.getIcon().getUrl(DensityUtil.dip2px(getActivity(), 54), DensityUtil.dip2px(getActivity(), 54)))
                            .placeholder(R.drawable.global_thumb)
                            .into(icon);
                    mineGroupContainer.addView(groupItem, layoutParams);
                    // Each cell captures its own final group, so tapping it routes to that group's
                    // page.
                    groupItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Router.sharedRouter().open("group/" + group.get_id());
                        }
                    });
                }
            }
        }
    }


}
