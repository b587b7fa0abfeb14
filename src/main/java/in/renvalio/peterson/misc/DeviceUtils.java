/*
 * Static getters with no state of their own: the device ID comes from the Secure settings, and the
 * rest comes from the Build constants the system fills in.
 */
package in.renvalio.peterson.misc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * What the app tells the server about the device.
 */
public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCPUArch() {
        // CPU_ABI names only the primary ABI.
        return Build.CPU_ABI;
    }
}
