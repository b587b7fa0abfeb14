// Stand-in for Umeng's registrar: the push registration id, null until PushAgent.enable().
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

public class UmengRegistrar {
    public static String getRegistrationId(Context context) {
        return preferences(context).getString("id", null);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }
}
