/*
 * Shows a grid of categories. Custom entries from one request fill the first cells, and a paged
 * category list fills the rest. A share action unlocks the categories. onCreateView sends the
 * custom-entrance and user-config requests. onApiCallFinished matches each response to the request
 * object that was sent and appends any custom entries. Only after that does it call loadData to
 * build the list loader, so the paged list always comes after the custom entries. The fragment and
 * the loader are registered with NetworkMgr in onStart and removed in onStop.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.CategoryListApi;
import in.renvalio.Yuki.tablet.api.CustomEntrancesApi;
import in.renvalio.Yuki.tablet.api.UserConfigApi;
import in.renvalio.Yuki.tablet.api.UserConfigSaveApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.Category;
import in.renvalio.Yuki.tablet.data.CustomEntrance;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class CategoryListFragment extends BaseFragment implements NetworkMgr.OnApiCallFinishedListener {

    private GridView gridView;
    private CategoryCellAdapter adapter;
    private Button loadingIndicator;
    /**
     * Null until the custom-entrance response arrives and loadData builds it.
     */
    private HHApiListLoader<Category> categoryListLoader;
    /**
     * Compared by reference with response.getApi(), so only the instance created in loadUserConfig
     * matches; it stays null when no user is logged in.
     */
    private UserConfigApi userConfigApi;
    private CustomEntrancesApi customEntrancesApi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        TrackUtil.trackPageView("category.list");

        View rootView = inflater.inflate(R.layout.fragment_category_list, null);
        loadingIndicator = (Button) rootView.findViewById(R.id.api_loader_btn);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        gridView = (GridView) rootView.findViewById(R.id.categoryGridView);
        gridView.setSelector(R.color.Transparent);
        adapter = new CategoryCellAdapter(getActivity());
        gridView.setAdapter(adapter);
        // The custom-entrance response, success or failure, is what triggers loadData for the
        // category list.
        loadCustomEntrance();
        // The lock is cleared before the user check, so a logged-out user also sees the categories
        // unlocked.
        loadUserConfig();
        // The share control in the category cells reports to shareListener.
        adapter.setShareListener(shareListener);

        return rootView;
    }

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no user, a dialog offers login. Both buttons end in shareMessage: the login
            // path reaches it through onActivityResult, and the decline path calls it directly.
            if (DataReader.getInstance().getCurrentUser() == null) {
                // login
                AlertDialog loginDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("温馨提示")
                        .setMessage("请先登录用户以保存解锁记录")
                        .setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                // The result comes back to onActivityResult under
                                // USER_INFO_REQUEST.
                                startActivityForResult(intent, IntentKeyConstants.USER_INFO_REQUEST);
                            }
                        })
                        .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining still shares; shareMessage then skips the config save
                                // because there is no user.
                                shareMessage();
                            }
                        }).create();
                loginDialog.show();
            } else {
                shareMessage();
            }
        }
    };

    /**
     * Posts the R.string.weibo text to Sina Weibo through ShareSDK and shows a thank-you toast.
     * For a logged-in user it also saves the config on the server. It then unlocks the categories
     * in the adapter.
     */
    private void shareMessage() {
        // ShareSDK is initialised on each share, since nothing else in this fragment sets it up.
        ShareSDK.initSDK(getActivity());

        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        sp.setText(getString(R.string.weibo));

        Platform weibo = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
        weibo.share(sp);

        Toast.makeText(getActivity(), "感谢您对布丁娘的青睐", Toast.LENGTH_SHORT).show();

        // The user is read again here rather than at click time, because the login path may have
        // set one in between.
        User user = DataReader.getInstance().getCurrentUser();
        if (user != null) {
            UserConfigSaveApi configSaveApi = new UserConfigSaveApi(user.get_id(), 0);
            NetworkMgr.getInstance().startSync(configSaveApi);
        }

        // Unlocking does not wait for the share or the save request to report back.
        adapter.setCategoryLocked(false);
    }

    private void loadCustomEntrance() {
        customEntrancesApi = new CustomEntrancesApi();
        NetworkMgr.getInstance().startSync(customEntrancesApi);
    }

    @Override
    public void onStart() {
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        // The loader removed in onStop gets its responses again; before loadData it is null.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(categoryListLoader);
        super.onStart();
    }

    /**
     * Asks the server for the logged-in user's config; with no user, no request is sent.
     */
    private void loadUserConfig() {
        adapter.setCategoryLocked(false);
        if (DataReader.getInstance().getCurrentUser() != null) {
            userConfigApi = new UserConfigApi(DataReader.getInstance().getCurrentUser().get_id());
            NetworkMgr.getInstance().startSync(userConfigApi);
        }
    }

    /**
     * Creates a new loader on every call and replaces the field, so onStart and onStop only
     * register and remove the latest one.
     */
    private void loadData() {
        CategoryListApi categoryListApi = new CategoryListApi(0, 18);
        // Create loader
        categoryListLoader = new HHApiListLoader<Category>(adapter, gridView, categoryListApi);

        // Add listeners
        categoryListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingSucceeded() {
            }

            @Override
            public void onLoadingFinished() {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed() {
                // Tells a server fault from a missing connection by checking the device's network
                // state when the failure is reported.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧....");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }
        });

        // Load
        categoryListLoader.init();
        // Paired with the removal in onStop; onStart adds it again.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(categoryListLoader);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(categoryListLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Custom cells are added only on success with a non-null array. loadData runs in every
        // case, so the category list still loads after a failed custom-entrance request.
        if (response.getApi() == customEntrancesApi) {
            if (response.isSucceeded() && response.getData() != null) {
                CustomEntrance data = (CustomEntrance) response.getData();
                if (data != null && data.getCustom_entrances() != null) {
                    Category[] adItems = data.getCustom_entrances();
                    adapter.addItems(adItems);
                }
            }
            loadData();
        } else if (response.getApi() == userConfigApi) {
            if (response.isSucceeded() && response.getData() != null) {
                // A successful config response only clears the lock; the returned data is not
                // read.
                adapter.setCategoryLocked(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code for this request, including a cancelled login, leads to sharing.
        if (requestCode == IntentKeyConstants.USER_INFO_REQUEST) {
            shareMessage();
        }
    }
}
