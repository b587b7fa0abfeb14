// Stand-in for ShareSDK's Platform: signs a user in (showUser), shares and follows; results arrive on the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 1;
    private static final int ACTION_FOLLOW = 2;

    private final PlatformDb db;
    private PlatformActionListener listener;

    public Platform(Context context) {
        db = new PlatformDb(context, getName());
    }

    public abstract String getName();

    /** True once a user has signed in on this platform. */
    public boolean isValid() {
        return db.getUserId() != null;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    /**
     * Signs in a platform user, the same one on every later sign-in, and completes with its
     * id, name and icon.
     */
    public void showUser(String account) {
        if (!isValid()) {
            String id = UUID.randomUUID().toString().substring(0, 8);
            db.save(id, getName() + "_" + id,
                    System.getProperty("yuki.server", "http://127.0.0.1:8090") + "/media/avatar1.png");
        }
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("id", db.getUserId());
        user.put("name", db.getUserName());
        user.put("icon", db.getUserIcon());
        complete(ACTION_USER_INFOR, user);
    }

    public void share(ShareParams params) {
        complete(ACTION_SHARE, new HashMap<String, Object>());
    }

    public void followFriend(String account) {
        complete(ACTION_FOLLOW, new HashMap<String, Object>());
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, action, res);
                }
            }
        });
    }

    public static class ShareParams {
        public void setText(String text) {
        }
    }
}
