package in.renvalio.Yuki.tablet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.update.UmengUpdateAgent;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.api.DeviceSaveApi;
import in.renvalio.Yuki.tablet.api.PushClickedApi;
import in.renvalio.Yuki.tablet.app.AnimeActivity;
import in.renvalio.Yuki.tablet.app.CommentReplyActivity;
import in.renvalio.Yuki.tablet.app.CommentSearchActivity;
import in.renvalio.Yuki.tablet.app.GroupActivity;
import in.renvalio.Yuki.tablet.app.JoinedGroupActivity;
import in.renvalio.Yuki.tablet.app.PromptedAppActivity;
import in.renvalio.Yuki.tablet.app.RootActivity;
import in.renvalio.Yuki.tablet.app.TopicActivity;
import in.renvalio.Yuki.tablet.app.UserActivity;
import in.renvalio.Yuki.tablet.app.WebViewActivity;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.download.VideoDownloadUtils;
import in.renvalio.peterson.misc.DeviceUtils;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

public class YukiApplication extends Application
{  
    /**
     * Set only in onCreate, so getInstance returns null until the application has been created.
     */
    private static YukiApplication instance = null;

    @Override
    public void onCreate()
    {
        instance = this;
    	
        // Network and data managers are initialised before anything below uses them; the
        // device-save call and the push handler both go through NetworkMgr.getInstance().
        NetworkMgr.init(this);
        DataMgr.init(getApplicationContext());
        
        // The router needs its context before open is called from the push handler or openUrl.
        // Patterns use :name segments, so "anime/42" matches anime/:animeId and opens
        // AnimeActivity.
        Router.sharedRouter().setContext(this);
        Router.sharedRouter().map("/", RootActivity.class);
        Router.sharedRouter().map("anime/:animeId", AnimeActivity.class);
        Router.sharedRouter().map("comment/:commentId", CommentReplyActivity.class);
        Router.sharedRouter().map("comment/search/:keyword", CommentSearchActivity.class);
        Router.sharedRouter().map("promoted_apps", PromptedAppActivity.class);
        Router.sharedRouter().map("user/:userId", UserActivity.class);
        Router.sharedRouter().map("group/:groupId", GroupActivity.class);
        Router.sharedRouter().map("joined_group/:userId", JoinedGroupActivity.class);
        Router.sharedRouter().map("topic/:topicId", TopicActivity.class);
        
        
        // 更新设备信息
        DeviceSaveApi deviceSaveApi = new DeviceSaveApi();
        NetworkMgr.getInstance().startSync(deviceSaveApi);
        
        // 友盟自动更新
        UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.update(this);
        
        // 友盟反馈
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();

        // 友盟推送
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) 
            {
                if (msg.custom.startsWith("pudding://")) {
                    String url = msg.custom.replace("pudding://", "");
                    Router.sharedRouter().open(url);
                }
                else
                {
                    Intent intent =
                        new Intent(YukiApplication.this,
                            RootActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    YukiApplication.this.startActivity(intent);
                }
                
                // The click is reported to the server only when the message extras carry a key,
                // whichever branch above ran.
                String key = msg.extra.get("key");
                if (key != null) {
                    PushClickedApi pushClickedApi = new PushClickedApi(key);
                    NetworkMgr.getInstance().startSync(pushClickedApi);                    
                }
            }
        };
        PushAgent.getInstance(this).setNotificationClickHandler(notificationClickHandler);
               
        // Start hh download service.
        Intent hhDownloadStartService = new Intent(getApplicationContext(),
                HHDownloadService.class);
        // HHDownloadService is started twice with different type extras, and each startService
        // call delivers its own intent to the same service in order. This first intent passes a
        // single download thread and the root directory from VideoDownloadUtils.
        hhDownloadStartService.putExtra("type", 2);
        hhDownloadStartService.putExtra("max_download_thread_count", 1);
        hhDownloadStartService.putExtra("root_path", VideoDownloadUtils.getBasePath());
        startService(hhDownloadStartService);
        
        Intent hhDownloadService = new Intent(getApplicationContext(),
                HHDownloadService.class);
        hhDownloadService.putExtra("type", 12);
        // The stored "3G" setting is inverted. When it is false or has never been saved,
        // is_wifi_only is true.
        boolean isWifiOnly = !getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("3G", false);
        hhDownloadService.putExtra("is_wifi_only", isWifiOnly);
        startService(hhDownloadService);
        
        Intent videoDownloadService = new Intent(getApplicationContext(),
                VideoDownloadService.class);
        videoDownloadService.putExtra(Constant.COMMAND, Constant.Command.START);
        startService(videoDownloadService);
    }   
    
    public static YukiApplication getInstance()
    {
        return instance;
    }

    public void openUrl(String url) 
    {
        final String PUDDING_SCHEMA = "pudding://";
        
        if (url.indexOf("http://")==0) {
            if (url.startsWith("http://service.example")) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + "apiKey=" + getApplicationContext().getString(R.string.AppKey) +
                        "&deviceKey=" + DeviceUtils.getDeviceId(getApplicationContext());
            }

            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            // NEW_TASK is required since the activity is started from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title", "布丁动画");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (url.indexOf(PUDDING_SCHEMA)==0) {
            url = url.substring(PUDDING_SCHEMA.length(), url.length());
            Router.sharedRouter().open(url);
        }
    }

}
