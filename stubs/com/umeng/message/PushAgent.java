// Stand-in for Umeng's push service: registers the device and hands clicked messages to the click handler.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private Context context;
    private UmengNotificationClickHandler clickHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Registers the device once; UmengRegistrar then gives its registration id. */
    public void enable() {
        if (UmengRegistrar.getRegistrationId(context) == null) {
            UmengRegistrar.preferences(context).edit().putString("id", UUID.randomUUID().toString()).apply();
        }
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** A click on the notification of msg: the click handler deals with its custom action. */
    public void onNotificationClicked(UMessage msg) {
        if (clickHandler != null) {
            clickHandler.dealWithCustomAction(context, msg);
        }
    }
}
