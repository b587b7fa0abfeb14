/*
 * Small device and screen helpers: a lookup of activity names that should not pop, a shared touch
 * flag, and dp-to-pixel conversion.
 */
package in.renvalio.Yuki.tablet.misc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceUtils {
  private static final Map<String, Boolean> nonPopMap = new HashMap<String, Boolean>();
  public static AtomicBoolean isOutTouchOnRoot = new AtomicBoolean(false);
  static {
    nonPopMap.put("GroupActivity",true);
    nonPopMap.put("RootActivity",true);
  }

  public static boolean isPop(String currentName){
    return !nonPopMap.containsKey(currentName);
  }

  /**
   * Rounds by adding 0.5 before truncating; layout heights get an extra factor of 1.5, so 10dp at
   * density 2 gives 20 normally and 30 for a height.
   */
  public static int dip2px(Context context, float dpValue, boolean isforLayoutHeight) {
    final float scale = context.getResources().getDisplayMetrics().density;
    if(isforLayoutHeight){
      return (int) (dpValue * scale *1.5 + 0.5f);
    }else{
      return (int) (dpValue * scale + 0.5f);
    }
  }

  public static void setOutTouchOnRoot(boolean changeValue) {
    isOutTouchOnRoot.set(changeValue);
  }
}
