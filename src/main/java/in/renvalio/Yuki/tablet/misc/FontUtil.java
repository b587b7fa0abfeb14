/*
 * Loads the FZLTHJW.TTF typeface from the app's assets on first request and reuses that cached
 * instance afterwards.
 */
package in.renvalio.Yuki.tablet.misc;

import android.graphics.Typeface;

import in.renvalio.Yuki.tablet.YukiApplication;

public class FontUtil {
  private static Typeface lthTypeface = null;

  public static Typeface getLTHTypeface() {
    if (lthTypeface == null) {
      lthTypeface = Typeface.createFromAsset(YukiApplication.getInstance().getAssets(), "FZLTHJW.TTF");
    }
    return lthTypeface;
  }
}
