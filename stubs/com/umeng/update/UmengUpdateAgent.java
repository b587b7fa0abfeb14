// Stand-in for Umeng's update checker; it finds no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateCheckConfig(boolean check) {
    }

    public static void update(Context context) {
    }
}
