// Stand-in for ShareSDK's PlatformDb: the signed-in platform user, kept in the app's preferences.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    private final SharedPreferences preferences;

    PlatformDb(Context context, String platformName) {
        preferences = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
    }

    void save(String userId, String userName, String userIcon) {
        preferences.edit().putString("id", userId).putString("name", userName).putString("icon", userIcon).apply();
    }

    public String getUserId() {
        return preferences.getString("id", null);
    }

    public String getUserName() {
        return preferences.getString("name", null);
    }

    public String getUserIcon() {
        return preferences.getString("icon", null);
    }
}
