/*
 * Stores the hardware-acceleration choice for LibVLC playback under a fixed cache key and reads it
 * back, treating a missing entry as off.
 */
package in.renvalio.Yuki.tablet.misc;

import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class VideoPlayerUtil {
  public static void setHWAccelerationEnable(boolean flag) {
    CachedData data = new CachedData();
    data.setData(flag);
    data.setUpdatedAt(System.currentTimeMillis());
    // The flag is saved before LibVLC settings are updated and the library restarted, so the
    // restart comes after the new value is stored; a restart failure is only printed.
    data.save(DataMgr.getInstance(), "VideoPlayer.HWAccelerationEnabled");
    try {
      LibVLC.updateLibVlcSettings();
      LibVLC.restart(YukiApplication.getInstance().getApplicationContext());
    } catch (LibVlcException e) {
      e.printStackTrace();
    }
  }

  public static boolean isHWAccelerationEnable() {
    CachedData data = CachedData.readFromDatabase("VideoPlayer.HWAccelerationEnabled");
    if (data == null) {
      return false;
    }
    return (boolean) data.getData();
  }
}
