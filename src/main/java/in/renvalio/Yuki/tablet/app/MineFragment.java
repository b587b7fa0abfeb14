/*
 * Builds the personal page: an account header read from the local user cache, buttons for
 * settings, notifications, offline downloads and the user's activity, and a grid or list of
 * watched anime. A resource boolean picks grid or list, and the same check in onCreateView and
 * onStart decides which view gets the adapter and the loader. onStart builds an HHApiListLoader
 * over the adapter and registers it with NetworkMgr for API callbacks, and onStop unregisters it.
 * An edit toggle switches item taps from opening the anime to a delete dialog that removes the
 * item and sends an unwatch request.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.UserAnimeListApi;
import in.renvalio.Yuki.tablet.api.UserAnimeUnwatchApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class MineFragment extends Fragment implements View.OnClickListener{
    private CircleImageView userImage;
    private TextView userName;
    private TextView cachedOffline;
    private ImageView userStatistic;
    private ImageView userMsg;
    private TextView mineSetting;
    private TextView mineEdit;
    private TextView mineTitle;
    /**
     * Shared by the item click listeners and the adapter; when true, item taps open the delete
     * dialog instead of the anime page.
     */
    private boolean editable = false;
    /**
     * Set by initAccountView from the cached user record; gates the header tap, the activity link
     * and the visibility of the message button.
     */
    private boolean isLogin = false;
    /**
     * Cast from getActivity, so this fragment must be hosted by a RootActivity; its unReadFlag
     * decides the message icon.
     */
    private RootActivity rootActivity;

    private UserAnimeListAdapter adapter;
    /**
     * Rebuilt on every onStart and registered with NetworkMgr only between onStart and onStop.
     */
    private HHApiListLoader<UserAnime> userAnimeListLoader;
    /**
     * Inflated as a footer button; in grid mode it is never added to a view, but the load listener
     * still sets its text.
     */
    private Button loadingIndicator;
    private GridView gridView;
    private ListView historyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        TrackUtil.trackPageView("mine");

        View rootView = inflater.inflate(R.layout.mine, null);
        rootActivity = (RootActivity) getActivity();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Only one of gridView and historyList is set here and the other stays null, so the same
        // resource check must guide every later use.
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)){
            gridView = (GridView) rootView.findViewById(R.id.gridView);
        } else {
            historyList = (ListView) rootView.findViewById(R.id.listView);
        }
        mineSetting = (TextView) rootView.findViewById(R.id.mineLeft);
        mineEdit = (TextView) rootView.findViewById(R.id.mineRight);
        mineTitle = (TextView) rootView.findViewById(R.id.mineTitle);

        mineSetting.setTypeface(FontUtil.getLTHTypeface());
        mineEdit.setTypeface(FontUtil.getLTHTypeface());
        mineTitle.setTypeface(FontUtil.getLTHTypeface());

        mineTitle.setText("我的");
        mineSetting.setText("设置");
        mineEdit.setText("编辑");

        mineSetting.setOnClickListener(this);
        mineEdit.setOnClickListener(this);

        userName = (TextView) rootView.findViewById(R.id.userName);
        cachedOffline = (TextView) rootView.findViewById(R.id.cachedOffline);
        userImage = (CircleImageView) rootView.findViewById(R.id.userImage);
        userStatistic = (ImageView) rootView.findViewById(R.id.userStatistic);
        userMsg = (ImageView) rootView.findViewById(R.id.userMsg);

        rootView.findViewById(R.id.userInfo).setOnClickListener(this);
        rootView.findViewById(R.id.mineActivity).setOnClickListener(this);
        userMsg.setOnClickListener(this);
        cachedOffline.setOnClickListener(this);
        userStatistic.setOnClickListener(this);

        loadingIndicator = (Button) inflater.inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());

        adapter = new UserAnimeListAdapter();
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)){
            gridView.setAdapter(adapter);
            // In edit mode an item tap opens the delete dialog; otherwise it routes to
            // "anime/<id>", e.g. id abc opens "anime/abc".
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (adapterView.getAdapter().getItem(position) != null) {
                        UserAnime userAnime = (UserAnime) adapterView.getAdapter().getItem(position);

                        if (editable){
                            showDeleteWindow(userAnime);
                            TrackUtil.trackEvent("mine", "anime.delete_delete.btn.click");
                        } else{
                            TrackUtil.trackEvent("mine", "anime.click");
                            String url = "anime/" + userAnime.getAnime().get_id();
                            Router.sharedRouter().open(url);
                        }
                    }
                }
            });
        } else {
            // The footer is added before setAdapter, which older platform versions require for
            // list footers.
            historyList.addFooterView(loadingIndicator);
            historyList.setAdapter(adapter);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A tap on the loading footer returns a null item, so it is skipped here.
                    if (adapterView.getAdapter().getItem(position) != null) {
                        UserAnime userAnime = (UserAnime) adapterView.getAdapter().getItem(position);

                        if (editable){
                            showDeleteWindow(userAnime);
                            TrackUtil.trackEvent("mine", "anime.delete_delete.btn.click");
                        } else{
                            TrackUtil.trackEvent("mine", "anime.click");
                            String url = "anime/" + userAnime.getAnime().get_id();
                            Router.sharedRouter().open(url);
                        }
                    }

                }
            });
        }


        initAccountView();

        return rootView;
    }

    /**
     * Treats the user as logged in only when a cached user record with non-null data exists in the
     * database; this runs when the view is created and again after login or settings return.
     */
    private void initAccountView(){
        CachedData cachedData = CachedData.readFromDatabase(DataMgr.CACHE_KEY_USER);
        isLogin = (cachedData != null && cachedData.getData() != null);

        if (isLogin) {
            User user = (User) cachedData.getData();
            userMsg.setVisibility(View.VISIBLE);
            userName.setText(user.getNickname());

            // The avatar is requested at 60dp square in pixels, e.g. 120x120 at a density of 2;
            // fetch warms the image cache before the same URL is loaded into the circular target.
            int len = DensityUtil.dip2px(getActivity(), 60);
            Picasso.with(getActivity()).load(user.getAvatar().getUrl(len, len)).fetch();

            Picasso.with(getActivity()).load(user.getAvatar().getUrl(len, len))
                    .placeholder(R.drawable.global_avatar)
                    .into(new CircleImageTarget(userImage));

            // An unread flag set on the host activity switches the message button to its
            // highlighted icon.
            if (rootActivity.unReadFlag == true) {
                userMsg.setImageResource(R.drawable.user_btn_message);
            }
        } else {
            // The logged-out state hides the message button and shows a login prompt with the
            // default avatar.
            userMsg.setVisibility(View.GONE);
            userName.setText("登录同步追番纪录");
            userImage.setImageResource(R.drawable.global_avatar);
        }
    }

    /**
     * Confirming removes the item from the adapter at once and then starts the unwatch request for
     * that record's id; cancelling only closes the dialog.
     */
    private void showDeleteWindow(final UserAnime userAnime) {
        new AlertDialog.Builder(getActivity()).setTitle("提示")
                .setMessage("主人确定要删除?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.removeItem(userAnime);
                        UserAnimeUnwatchApi userAnimeUnwatchApi = new UserAnimeUnwatchApi();
                        userAnimeUnwatchApi.setUserAnimeId(userAnime.get_id());
                        NetworkMgr.getInstance().startSync(userAnimeUnwatchApi);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new API object and a new loader are created each time the fragment starts, bound to
        // whichever of grid or list was set up in onCreateView.
        UserAnimeListApi userAnimeListApi = new UserAnimeListApi();

        if (getResources().getBoolean(R.bool.is_hot_comment_multi)){
            userAnimeListLoader = new HHApiListLoader<UserAnime>(adapter, gridView, userAnimeListApi);
        } else {
            userAnimeListLoader = new HHApiListLoader<UserAnime>(adapter, historyList, userAnimeListApi);
        }

        userAnimeListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingFinished() {
                // The empty-history message appears only when loading ends with no items in the
                // adapter.
                if (adapter.getCount() == 0) {
                    loadingIndicator.setText("主人的观看记录会在这里展现哟（≧∇≦）");
                }
            }

            @Override
            public void onLoadingFailed() {
                // The failure text depends on connectivity: a server message when the network is
                // up, a network message when it is not.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧....");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingSucceeded() {

            }
        });

        // init runs before the loader is registered with NetworkMgr as a listener.
        userAnimeListLoader.init();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(userAnimeListLoader);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so a stopped fragment's
        // loader receives no API results.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(userAnimeListLoader);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.mineLeft:
                TrackUtil.trackEvent("mine", "navibar_setting.click");
                intent = new Intent(getActivity(), SettingActivity.class);
                startActivityForResult(intent, IntentKeyConstants.USER_INFO_REQUEST);
                break;
            case R.id.mineRight:
                showEdit();
                break;
            case R.id.userInfo:
                // A tap on the header only acts when the user is logged out; it then opens login.
                if (!isLogin) {
                    TrackUtil.trackEvent("mine", "login.click");
                    jumpLoginActivity();
                }
                break;
            case R.id.userMsg:
                TrackUtil.trackEvent("mine", "notification.click");
                intent = new Intent(getActivity(), NotificationActivity.class);
                startActivityForResult(intent, IntentKeyConstants.NOTIFICATION_VIEW);
                break;
            case R.id.cachedOffline:
                // Uses the private overload below, which starts the activity through the host
                // without a request code.
                startActivity(MineDownloadActivity.class);
                break;
            case R.id.mineActivity:
                jumpMineActivity();
                break;
            default:
                break;
        }
    }

    private void jumpLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, IntentKeyConstants.USER_INFO_REQUEST);
    }

    /**
     * Logged-in users go to their own profile route "user/<id>", built from DataReader's current
     * user; everyone else is sent to login.
     */
    private void jumpMineActivity(){
        if (isLogin){
            Router.sharedRouter().open("user/" +
                    DataReader.getInstance().getCurrentUser().get_id());
        } else {
            jumpLoginActivity();
        }
    }

    /**
     * The label shows what the next tap will do: entering edit mode shows the done label and
     * leaving it restores the edit label. The flag flips after the label changes and is then
     * pushed to the adapter.
     */
    private void showEdit(){
        if (editable){
            mineEdit.setText("编辑");
            TrackUtil.trackEvent("mine", "anime.delete_done");
        } else {
            mineEdit.setText("完成");
            TrackUtil.trackEvent("mine", "anime.delete_enter");
        }
        editable = !editable;
        adapter.setEditable(editable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings and login both use USER_INFO_REQUEST, so either one returning USER_INFO_RESULT
        // refreshes the header.
        if (requestCode == IntentKeyConstants.USER_INFO_REQUEST
                && resultCode == IntentKeyConstants.USER_INFO_RESULT) {
            initAccountView();
            if (data != null && data.getExtras() != null){
                Object sinaFlag = data.getExtras().get(LoginActivity.SINA_FLAG);
                // When login returns the SINA_FLAG extra as true, ShareSDK is initialized and the
                // Sina Weibo platform follows the fixed account id.
                if (sinaFlag != null && (boolean) sinaFlag == true){
                    ShareSDK.initSDK(getActivity());
                    String fanId = "ExampleStudio";//粉丝ID
                    Platform sina = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
                    sina.followFriend(fanId);//关注好友
                }
            }
        }

        // Any return from the notification screen, whatever its result code, clears the unread
        // flag and resets both the message icon and the tab icon.
        if (requestCode == IntentKeyConstants.NOTIFICATION_VIEW){
            rootActivity.unReadFlag = false;
            userMsg.setImageResource(R.drawable.user_btn_message_normal);
            rootActivity.setMineBtnTopDrawable(R.drawable.tabbar_btn_mine);
        }
    }

    /**
     * Launches through the host activity, so no result comes back to this fragment's
     * onActivityResult.
     */
    private void startActivity(Class<?> c) {
        Intent intent = new Intent(getActivity(), c);
        getActivity().startActivity(intent);
    }
}
