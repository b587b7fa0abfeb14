/*
 * Signs the user in through Sina Weibo or QZone with ShareSDK, then logs into the app's backend
 * with that third-party identity. A button tap records the platform code (101 or 102) and calls
 * authorize. An already authorized platform goes straight to login; otherwise ShareSDK fetches the
 * user info and onComplete calls login. login builds a ThirdPartyAccount, registers this activity
 * with NetworkMgr and starts LoginByThirdPartyApi, and onApiCallFinished then caches the returned
 * user data, sets the result and finishes. ShareSDK outcomes reach handleMessage as message codes
 * sent through UIHandler, and onStop unregisters the listener and closes the progress dialog.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.LoginByThirdPartyApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.ThirdPartyAccount;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        PlatformActionListener, Handler.Callback, NetworkMgr.OnApiCallFinishedListener {

    /**
     * This extra key is put as true in the result intent only when the login went through the
     * Weibo button.
     */
    public static final String SINA_FLAG = "sina";

    private LoginByThirdPartyApi loginApi;

    private ProgressDialog progressDialog;

    // handler消息
    private static final int MSG_USERID_FOUND = 1;
    private static final int MSG_LOGIN = 2;
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private static final int MSG_AUTH_COMPLETE = 5;

    /**
     * onClick sets this to 101 for Weibo or 102 for QZone, the same codes buildThirdPatry writes
     * as the account type. It stays -1 until a platform button is tapped, and only setCallBack
     * reads it.
     */
    private int CURRENT_PLATFORM = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        TrackUtil.trackPageView("login");

        setContentView(R.layout.login);

        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        findViewById(R.id.weiboBtn).setOnClickListener(this);
        findViewById(R.id.qzoneBtn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void authorize(Platform plat) {
        if (plat == null) {
            return;
        }

        // The dialog is indeterminate. It stays up until dismissProgressDialog runs on cancel,
        // error, failed login or onStop; on success the activity finishes instead.
        progressDialog = ProgressDialog.show(this, "登录中", "布丁娘正在努力登录中", true);

        // isValid means ShareSDK already holds a stored authorization, so the stored user id is
        // used and login runs with no user-info map.
        if (plat.isValid()) {
            String userId = plat.getDb().getUserId();
            if (userId != null) {
                UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
                login(plat, null);
            }
        } else {
            // This activity receives onComplete, onError or onCancel for the showUser request
            // below.
            plat.setPlatformActionListener(this);
            // true不使用SSO授权，false使用SSO授权
            plat.SSOSetting(true);
            plat.showUser(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.weiboBtn:
                CURRENT_PLATFORM = 101;
                TrackUtil.trackEvent("login", "weibo_bind_click");
                authorize(new SinaWeibo(this));
                break;
            case R.id.qzoneBtn:
                CURRENT_PLATFORM = 102;
                TrackUtil.trackEvent("login", "qq_bind_click");
                authorize(new QZone(this));
                break;

        }
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        // 8: 获取用户信息
        if (action == Platform.ACTION_USER_INFOR) {
            // Other actions are ignored, so only the user-info result starts the backend login.
            login(plat, res);
        }
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        // Errors and cancels are not handled here but posted as message codes, and handleMessage
        // then closes the dialog and shows a toast.
        UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
    }

    @Override
    public void onCancel(Platform plat, int action) {
        UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_USERID_FOUND: {
                showToast("该账户已通过授权，系统将直接登录");
            }
            break;
            case MSG_LOGIN: {
            }
            break;
            case MSG_AUTH_CANCEL: {
                dismissProgressDialog();
                showToast("本次授权已取消");
            }
            break;
            case MSG_AUTH_ERROR: {
                dismissProgressDialog();
                showToast("授权错误，请稍后重试");
                TrackUtil.trackEvent("login", "bind_error");
            }
            break;
            case MSG_AUTH_COMPLETE: {
                showToast("授权成功，正在登录");
                TrackUtil.trackEvent("login", "bind_login_success");
            }
            break;
        }
        return false;
    }

    private void showToast(String tips) {
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    /**
     * 执行第三方登录
     */
    private void login(Platform plat, HashMap<String, Object> res) {
        ThirdPartyAccount thirdPartyAccount = buildThirdPatry(plat, res);

        loginApi = new LoginByThirdPartyApi(thirdPartyAccount);

        // The listener is registered before startSync so the response reaches onApiCallFinished,
        // and onStop removes it again.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        NetworkMgr.getInstance().startSync(loginApi);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        dismissProgressDialog();
    }

    /**
     * 创建第三方用户对象
     */
    private ThirdPartyAccount buildThirdPatry(Platform plat, HashMap<String, Object> res) {
        ThirdPartyAccount thirdPartyAccount = new ThirdPartyAccount();
        // The key, nickname and avatar come from ShareSDK's stored platform data. res only adds
        // the extra info and, for QZone, a replacement avatar.
        thirdPartyAccount.setKey(plat.getDb().getUserId());
        thirdPartyAccount.setNickname(plat.getDb().getUserName());
        thirdPartyAccount.setAvatarUrl(plat.getDb().getUserIcon());
        if (res != null) {
            // res is null on the already-authorized path, so extraInfo stays unset there.
            thirdPartyAccount.setExtraInfo(res.toString());
        }
        if (SinaWeibo.NAME.equals(plat.getName())) {
            thirdPartyAccount.setType(101);
        } else if (QZone.NAME.equals(plat.getName())) {
            thirdPartyAccount.setType(102);
            // QQ空间优先使用figureurl_2作为头像
            if (res != null && res.get("figureurl_2") != null) {
                thirdPartyAccount.setAvatarUrl(res.get("figureurl_2").toString());
            }
        }
        return thirdPartyAccount;
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Only the response of the current loginApi object, compared by identity, is acted on; any
        // other finished call is ignored.
        if (response.getApi() == loginApi) {
            if (response.getData() != null) {
                // 登录成功做数据缓存
                saveUserData(response.getData());
                setCallBack();
                finish();
            } else {
                showToast("登录失败");
                // 关闭对话框
                dismissProgressDialog();
            }
        }
    }

    /**
     * 设置登录结果
     */
    private void setCallBack(){
        Intent intent = new Intent();
        if (CURRENT_PLATFORM == 101){
            intent.putExtra(SINA_FLAG, true);
        }
        // The result code is the same for both platforms; only the sina extra tells them apart.
        setResult(IntentKeyConstants.USER_INFO_RESULT, intent);
    }
    /**
     * 保存用户数据
     */
    private void saveUserData(Object data) {
        // 缓存用户数据
        CachedData userData = new CachedData();
        // The raw response object is stored together with the current time in milliseconds, under
        // DataMgr.CACHE_KEY_USER.
        userData.setData(data);
        userData.setUpdatedAt(System.currentTimeMillis());
        userData.save(DataMgr.getInstance(), DataMgr.CACHE_KEY_USER);
    }
}
