/*
 * Hosts a four-tab screen that swaps one lazily created, reused fragment into the content area for
 * each selected tab. At start it registers the push device token when one is available, refreshes
 * the cached device specification only when it is older than 12 hours, and requests the
 * notification list. One listener handles both request results: it is added in onCreate before the
 * requests start and removed in onDestroy. It tells responses apart by comparing each one with the
 * stored request object, then either caches the data or marks the mine tab when something is
 * unread. The back key must be pressed twice within 2 seconds to exit.
 */
package in.renvalio.Yuki.tablet.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.sharesdk.framework.ShareSDK;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.DeviceSaveApi;
import in.renvalio.Yuki.tablet.api.DeviceSpecificationApi;
import in.renvalio.Yuki.tablet.api.NotificationListApi;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.Notification;
import in.renvalio.Yuki.tablet.data.Setting;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.Timer;
import java.util.TimerTask;

public class RootActivity extends BaseActivity {

    /**
     * Becomes true once any fetched notification is unread; nothing here sets it back to false.
     */
    protected boolean unReadFlag = false;

                /**
                 * Replaces only the top drawable of the mine tab, and passing null clears its
                 * left, right and bottom drawables; mineRadioBtn must already be bound in
                 * onCreate.
                 */
                public void setMineBtnTopDrawable(int id) {
        mineRadioBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                .getDrawable(id), null, null);
    }

    /**
     * Each tab fragment is created on its first selection and then reused, so switching back shows
     * the same instance.
     */
    private HomeFragment homeFragment;
    private CommentFragment commentFragment;
    private GroupFragment groupFragment;
    private MineFragment mineFragment;
    private FragmentManager fragmentManager;
    private RadioGroup radioGroup;
    private RadioButton mineRadioBtn;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_root);
        // Registered before any request below starts, so their results reach the listener;
        // onDestroy removes it again.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
        fragmentManager = getSupportFragmentManager();
        radioGroup = (RadioGroup) findViewById(R.id.tabbar);
        mineRadioBtn = (RadioButton) findViewById(R.id.tabbar_btn_mine);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                Fragment fragment = getFragmentByTabId(checkedId);
                // replace detaches whatever fragment is in R.id.content, so only the selected
                // tab's fragment is attached at a time.
                fragmentTransaction.replace(R.id.content, fragment);
                fragmentTransaction.commit();
            }
        });

        // Checking the button fires the listener set just above, so the home fragment is shown on
        // launch; the listener must be installed before this call.
        radioGroup.check(R.id.tabbar_btn_home);

        // 启动友盟推送服务
        PushAgent.getInstance(this).enable();
        String umengToken = UmengRegistrar.getRegistrationId(this);

        // With no registration id yet, no DeviceSaveApi is sent on this launch.
        if (umengToken != null) { // 成功获取友盟设备token
            DeviceSaveApi deviceSaveApi = new DeviceSaveApi();
            deviceSaveApi.setUmengToken(umengToken);
            NetworkMgr.getInstance().startSync(deviceSaveApi);
        }

        // After 1500 ms the container flips to its next child view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.container);
                vs.showNext();
            }
        }, 1500);

        getDeviceSpecification();
        getUnReadMesssage();

        // A tapped pudding:// link (a #tag# in a comment) arrives here through the VIEW filter.
        if (getIntent().getData() != null) {
            YukiApplication.getInstance().openUrl(getIntent().getData().toString());
        }


    }

    private void getUnReadMesssage() {
        // Kept in a field so the listener can recognise this request's response by reference.
        notificationListApi = new NotificationListApi();
        NetworkMgr.getInstance().startSync(notificationListApi);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
    }

    /**
     * A first press sets isExit, shows a toast and schedules a task that clears the flag after
     * 2000 ms. A second press inside that window finishes the activity and ends the process. The
     * flag is written from the Timer's own thread.
     */
    private void exitBy2Click() {
        Timer tExit = null;
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            final Timer timer = tExit;
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    timer.cancel(); // ends the timer's thread
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

        } else {
            finish();
            System.exit(0);
        }
    }

    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the default back handling never runs; other keys go to
        // the superclass.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Maps a tab button id to its cached fragment; an id outside the four cases returns null.
     */
    private Fragment getFragmentByTabId(int tabId) {
        Fragment fragment = null;
        switch (tabId) {

            case R.id.tabbar_btn_mine:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                }
                fragment = mineFragment;
                break;
            case R.id.tabbar_btn_home:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                fragment = homeFragment;
                break;
            case R.id.tabbar_btn_group:
                if (groupFragment == null) {
                    groupFragment = new GroupFragment();
                }
                fragment = groupFragment;
                break;
            case R.id.tabbar_btn_circle:
                if (commentFragment == null){
                    commentFragment = new CommentFragment();
                }
                fragment = commentFragment;
                break;
        }

        return fragment;
    }

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms.
     */
    private static final long DEVICE_SPECIFICATION_EXPIRE_TIME = 1000 * 60 * 60 * 12; // 12 hours

    /**
     * Fetches only when the cached copy is missing or stale. For example, a copy saved 13 hours
     * ago is older than the 12-hour limit and triggers a request.
     */
    private void getDeviceSpecification() {
        CachedData cd = CachedData.readFromDatabase(Setting.NAME_DEVICE_SPECIFICATION);
        if (cd == null || cd.getUpdatedAt() < System.currentTimeMillis() - DEVICE_SPECIFICATION_EXPIRE_TIME) {
            deviceSpecificationApi = new DeviceSpecificationApi();
            NetworkMgr.getInstance().startSync(deviceSpecificationApi);
        }
    }

    private DeviceSpecificationApi deviceSpecificationApi;
    private NotificationListApi notificationListApi;

    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> apiCallResponse) {
            // Identity comparison against the stored request objects; responses for any other API
            // fall through and are ignored.
            if (apiCallResponse.getApi() == deviceSpecificationApi) {
                if (apiCallResponse.getData() != null) {
                    CachedData cd = new CachedData();
                    cd.setData(apiCallResponse.getData());
                    // The save time lets the next launch's getDeviceSpecification judge whether
                    // the copy is stale.
                    cd.setUpdatedAt(System.currentTimeMillis());
                    cd.save(DataMgr.getInstance(), Setting.NAME_DEVICE_SPECIFICATION);
                }
            } else if (apiCallResponse.getApi() == notificationListApi) {
                if (apiCallResponse.getData() != null) {
                    Notification[] notifications = (Notification[]) apiCallResponse.getData();
                    // Stops at the first unread notification; a list with none leaves the flag and
                    // the tab icon unchanged.
                    for (Notification n : notifications) {
                        if (!n.getIsRead()) {
                            unReadFlag = true;
                            setMineBtnTopDrawable(R.drawable.tabbar_btn_mine_flag);
                            break;
                        }
                    }
                }
            }
        }
    };
}
