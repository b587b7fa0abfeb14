/*
 * Builds the settings screen, which shows the cached user's name and avatar when logged in,
 * toggles player hardware acceleration, lets the user choose the offline download root between
 * SDCARD_ROOT and one external mount, and opens feedback, join and server-supplied entrance links.
 * onCreate wires the views, fills the path and account sections, then registers with the shared
 * NetworkMgr and starts the custom-entrances call. Logout starts an unbind call, and
 * onApiCallFinished tells the two responses apart by comparing the response's api object with the
 * stored api fields. isSdCard is shared by initPathInfo, the path dialog's radio listener and the
 * dialog's initial check.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.fb.FeedbackAgent;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.SettingCustomEntrancesApi;
import in.renvalio.Yuki.tablet.api.UnbindUserApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.SettingCustomEntrance;
import in.renvalio.Yuki.tablet.data.SettingCustomEntrances;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.misc.VideoPlayerUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.HashSet;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener, NetworkMgr.OnApiCallFinishedListener {

    private Button logoutBtn;
    private View userInfo;
    private CircleImageView userImage;
    private TextView userName;
    private TextView downloadPathInfo;
    private CheckBox hwAccelerationBtn;

    private ProgressDialog progressDialog;

    /**
     * Held so onApiCallFinished can recognise this call's response by reference; a new instance is
     * made on each logout.
     */
    private UnbindUserApi unbindUserApi;
    /**
     * Compared by reference in onApiCallFinished to route the entrances response to addEntrances.
     */
    private SettingCustomEntrancesApi customEntrancesApi;

    /**
     * Set only by initAccountView, from whether a cached user entry with non-null data exists.
     */
    private boolean isLogin = false;
    /**
     * True when the stored download root equals SDCARD_ROOT; it picks which radio button the path
     * dialog checks first, and the dialog's radio listener keeps it current.
     */
    private boolean isSdCard = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TrackUtil.trackPageView("setting");
        setContentView(R.layout.activity_setting);

        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        findViewById(R.id.fdText).setOnClickListener(this);
        findViewById(R.id.joinText).setOnClickListener(this);
        userImage = (CircleImageView) findViewById(R.id.userImage);
        userName = (TextView) findViewById(R.id.userName);
        userInfo = findViewById(R.id.userInfo);
        logoutBtn = (Button) findViewById(R.id.logoutBtn);
        downloadPathInfo = (TextView) findViewById(R.id.downloadPathInfo);
        hwAccelerationBtn = (CheckBox) findViewById(R.id.hwAccelerationBtn);
        findViewById(R.id.downloadPathBtn).setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        userInfo.setOnClickListener(this);

        // The state is set before the listener is attached, so loading the current value does not
        // write it back through setHWAccelerationEnable.
        hwAccelerationBtn.setChecked(VideoPlayerUtil.isHWAccelerationEnable());
        hwAccelerationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoPlayerUtil.setHWAccelerationEnable(isChecked);
            }

        });

        TextView versionText = (TextView) findViewById(R.id.versionText);
        versionText.setText("v".concat(getString(R.string.AppVersion)));

        // Both helpers use the views found above, so they must run after the findViewById calls.
        initPathInfo();
        initAccountView();

        startSync();
    }

    private void startSync() {
        // The listener is registered before the call starts, so it is already in place when the
        // entrances response comes back; onDestroy removes it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        customEntrancesApi = new SettingCustomEntrancesApi();
        NetworkMgr.getInstance().startSync(customEntrancesApi);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initAccountView() {
        CachedData data = CachedData.readFromDatabase(DataMgr.CACHE_KEY_USER);
        // Both the entry and its data must be non-null to count as logged in; otherwise the user
        // row and logout button are hidden.
        isLogin = (data != null && data.getData() != null);
        if (isLogin) {
            User user = (User) data.getData();
            userInfo.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.VISIBLE);
            userName.setText(user.getNickname());
            // The avatar URL is requested at 52 dp converted to pixels for both sides, with the
            // placeholder shown until CircleImageTarget receives the bitmap for userImage.
            int size = DensityUtil.dip2px(this, 52);
            Picasso.with(this).load(user.getAvatar().getUrl(size, size)).placeholder(R.drawable.global_avatar).into(new CircleImageTarget(userImage));
        } else {
            userInfo.setVisibility(View.GONE);
            logoutBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal happens in onDestroy rather than onStop, so responses that arrive while the
        // screen is stopped still reach onApiCallFinished.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.userInfo:
                TrackUtil.trackEvent("setting", "account");
                // The result is set before UserInfoActivity opens, so whichever activity opened
                // settings receives USER_INFO_RESULT when this one finishes.
                setResult(IntentKeyConstants.USER_INFO_RESULT);
                setUserInfo();
                break;
            case R.id.downloadPathBtn:
                TrackUtil.trackEvent("setting", "download_path");
                chooseDownloadPath();
                break;
            case R.id.fdText: {
                TrackUtil.trackEvent("setting", "feedback");
                FeedbackAgent agent = new FeedbackAgent(this);
                agent.startFeedbackActivity();
            }
            break;
            case R.id.joinText:
                TrackUtil.trackEvent("setting", "opportunity");
                joinUs();
                break;
            case R.id.logoutBtn:
                TrackUtil.trackEvent("setting", "logout.click");
                logout();
                break;
        }
    }

    private void initPathInfo() {
        String path = DataReader.getInstance().getDownloadRoot();
        // Any stored root that does not equal SDCARD_ROOT, null included, is labelled as the
        // external card.
        if (StorageUtils.SDCARD_ROOT.equals(path)) {
            downloadPathInfo.setText("内置 SD 卡");
            isSdCard = true;
        } else {
            downloadPathInfo.setText("外置 SD 卡");
            isSdCard = false;
        }
    }

    private void chooseDownloadPath() {
        // The first mount that is available and differs from SDCARD_ROOT becomes the external
        // choice; HashSet order is unspecified, so with several such mounts which one is picked is
        // not fixed.
        HashSet<String> externalMounts = StorageUtils.getExternalMounts();
        String tempPath = null;
        final String sdCardPath = StorageUtils.SDCARD_ROOT;
        for (String mount : externalMounts) {
            if (StorageUtils.isFilePathAvailable(mount) && !mount.equals(sdCardPath)) {
                tempPath = mount;
                break;
            }
        }
        // A final copy is needed so the anonymous radio listener can read the chosen path.
        final String externalSdCardPath = tempPath;

        if (sdCardPath == null) {
            Toast.makeText(this, "位置不可用", Toast.LENGTH_SHORT).show();
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_download_path);

            final View sdView = dialog.findViewById(R.id.sdCardView);
            final View externalView = dialog.findViewById(R.id.externalCardView);
            TextView promptText = ((TextView) dialog.findViewById(R.id.promptText));
            TextView sdInfo = ((TextView) dialog.findViewById(R.id.sdInfo));
            TextView externalInfo = ((TextView) dialog.findViewById(R.id.externalInfo));
            RadioGroup radioGroup = ((RadioGroup) dialog.findViewById(R.id.radioGroup));
            RadioButton sdRadio = (RadioButton) dialog.findViewById(R.id.sdRadioBtn);
            RadioButton externalRadio = (RadioButton) dialog.findViewById(R.id.externalRadioBtn);

            promptText.setVisibility(View.VISIBLE);
            // With no usable external mount the dialog tells the user there is only one card and
            // that nothing needs setting.
            if (externalSdCardPath == null) {
                promptText.setText("您的设备只有一张 SD 卡，无需设置");
            } else {
                promptText.setText("请选择离线缓存位置");
            }
            // Each card row shows its path plus total and free space formatted by
            // Formatter.formatFileSize; an empty path hides both the row and its radio button.
            if (!TextUtils.isEmpty(sdCardPath)) {
                sdView.setVisibility(View.VISIBLE);
                sdInfo.setText("" + sdCardPath +
                        "\n共 " +
                        Formatter.formatFileSize(this, StorageUtils.getTotalMemorySize(sdCardPath)) +
                        "，剩余 " +
                        Formatter.formatFileSize(this, StorageUtils.getAvailableMemorySize(sdCardPath)));
            } else {
                sdView.setVisibility(View.GONE);
                sdRadio.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(externalSdCardPath)) {
                externalView.setVisibility(View.VISIBLE);
                externalInfo.setText("" + externalSdCardPath +
                        "\n共 " +
                        Formatter.formatFileSize(this, StorageUtils.getTotalMemorySize(externalSdCardPath)) +
                        "，剩余 " +
                        Formatter.formatFileSize(this, StorageUtils.getAvailableMemorySize(externalSdCardPath)));
            } else {
                externalView.setVisibility(View.GONE);
                externalRadio.setVisibility(View.GONE);
            }

            // Each change persists immediately and updates the label and isSdCard.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    switch (checkedId) {
                        case R.id.sdRadioBtn:
                            downloadPathInfo.setText("内置 SD 卡");
                            isSdCard = true;
                            updateData(sdCardPath, DataMgr.CACHE_KEY_DOWNLOAD_PATH);
                            break;
                        case R.id.externalRadioBtn:
                            downloadPathInfo.setText("外置 SD 卡");
                            isSdCard = false;
                            updateData(externalSdCardPath, DataMgr.CACHE_KEY_DOWNLOAD_PATH);
                            break;
                    }
                }
            });
            // The listener is attached before this call, so this initial check also fires it and
            // rewrites "Download.path" with the current choice. A stored external card that is
            // gone now is left checked by neither button, so its path is not overwritten.
            if (isSdCard) {
                sdRadio.setChecked(true);
            } else if (externalSdCardPath != null) {
                externalRadio.setChecked(true);
            }

            // Both buttons only dismiss, because the radio listener has already saved any change.
            dialog.findViewById(R.id.alertNegativeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.alertPositiveBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    private void setUserInfo() {
        Intent intent = new Intent(this, UserInfoActivity.class);
        // onActivityResult matches USER_INFO_REQUEST and rebuilds the account view whatever the
        // result code.
        startActivityForResult(intent, IntentKeyConstants.USER_INFO_REQUEST);
    }

    private void joinUs() {
        // The page address and title go to WebViewActivity as the "url" and "title" extras.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "http://company.example/opportunity/");
        intent.putExtra("title", "加入我们");
        startActivity(intent);
    }

    private void clearCache() {
        // Not cancelable-by-default dialogs aside, the last argument true lets the user cancel
        // this one with the back key.
        progressDialog = ProgressDialog.show(this, "请稍候", "布丁娘正在清理图片缓存...", false, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps no progress dialog attached to a stopped screen; a later unbind
        // response still updates the cache and the account view.
        dismissProgressDialog();
    }

    private void logout() {
        // The dialog is indeterminate-off and cancelable; it is closed in onApiCallFinished once
        // the unbind response arrives, or in onStop.
        progressDialog = ProgressDialog.show(this, "请稍候", "布丁娘正在努力退出账号...", false, true);
        unbindUserApi = new UnbindUserApi();
        NetworkMgr.getInstance().startSync(unbindUserApi);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // This runs for every response delivered here, including the entrances response, before
        // the api is checked.
        setResult(IntentKeyConstants.USER_INFO_RESULT);
        // NetworkMgr is shared, so responses for other api objects can arrive; only the two stored
        // instances are handled.
        if (response.getApi() == unbindUserApi) {
            if (response.isSucceeded()) {
                showToast("当前账号已退出");
                // 重置用户数据
                updateData(null, DataMgr.CACHE_KEY_USER);
                // 重置设备数据
                updateData(response.getData(), "Device");
                initAccountView();
            } else {
                showToast("退出登录失败");
            }
            // Dismissed on both success and failure so the dialog never outlives the call.
            dismissProgressDialog();
        } else if (response.getApi() == customEntrancesApi){
            // A failed call or empty data leaves the footer unchanged.
            if (response.isSucceeded() && response.getData() != null) {
                SettingCustomEntrances entrances = (SettingCustomEntrances) response.getData();
                addEntrances(entrances);
            }
        }
    }

    private void addEntrances(SettingCustomEntrances entrances) {
        LinearLayout entrancesContainer = (LinearLayout) findViewById(R.id.footerEntrance);
        // Each entrance inflates one row into footerEntrance, and its click opens the entrance URL
        // via YukiApplication.openUrl; the loop variable is final so the click listener can
        // capture it.
        for (final SettingCustomEntrance entrance : entrances.getSetting_custom_entrances()) {
            View view = getLayoutInflater().inflate(R.layout.setting_entrance_item, null);
            TextView textView = (TextView)view.findViewById(R.id.entranceText);
            textView.setText(entrance.getName());
            entrancesContainer.addView(view);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YukiApplication.getInstance().openUrl(entrance.getUrl());
                }
            });
        }
    }

    private void updateData(Object data, String key) {
        // A fresh CachedData is built each time; with null data setData is skipped, so only the
        // timestamp in milliseconds is set before it is saved under the key.
        CachedData userData = new CachedData();
        if (data != null) {
            userData.setData(data);
        }
        userData.setUpdatedAt(System.currentTimeMillis());
        userData.save(DataMgr.getInstance(), key);
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    private void dismissProgressDialog() {
        // The null and isShowing checks let this run from onStop, after logout, or when no dialog
        // was ever shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the user info screen re-reads the cached user, since it may have changed
        // there.
        if (requestCode == IntentKeyConstants.USER_INFO_REQUEST) {
            initAccountView();
        }
    }
}
