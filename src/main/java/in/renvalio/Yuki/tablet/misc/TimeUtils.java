/*
 * Turns a past timestamp in seconds into a Chinese relative-time label.
 */
package in.renvalio.Yuki.tablet.misc;

public class TimeUtils {
  public static String format(long time) {
    String suffixSegment = "前";
    long currentTime = System.currentTimeMillis() / 1000;
    // Counts whole minutes elapsed: under one minute reads as just now, then come minutes, hours,
    // days, 31-day months and 365-day years, each truncated, so 5400 seconds ago gives 1 hour.
    long deltaTime = (currentTime - time) / 60;
    String result = "";
    if (deltaTime < 1) {
      result = "刚刚";
    } else if (deltaTime < 60) {
      result = deltaTime + "分钟" + suffixSegment;
    } else {
      deltaTime /= 60;
      if (deltaTime < 24) {
        result = deltaTime + "小时" + suffixSegment;
      } else {
        deltaTime /= 24;
        if (deltaTime < 31) {
          result = deltaTime + "天" + suffixSegment;
        } else if (deltaTime < 365) {
          result = (deltaTime / 31) + "月" + suffixSegment;
        } else {
          result = (deltaTime / 365) + "年" + suffixSegment;
        }
      }
    }
    return result;
  }
}
