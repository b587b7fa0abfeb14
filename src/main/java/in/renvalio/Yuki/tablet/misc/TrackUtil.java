/*
 * Reports screens and events to Google Analytics through EasyTracker, and prefixes every screen
 * name and event category with the app version from string resources.
 */
package in.renvalio.Yuki.tablet.misc;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;

public class TrackUtil {
  public static void trackPageView(String pageView) {
    // The screen name is set on the tracker first, so the app-view hit sent next carries it.
    getGATracker().set("&cd", getAppVersion() + "/" + pageView);
    getGATracker().send(MapBuilder.createAppView().build());
  }

  public static void trackEvent(String page, String label) {
    getGATracker().send(MapBuilder.createEvent(getAppVersion() + "/" + page, label, null, null).build());
  }

  private static Tracker getGATracker() {
    Context context = YukiApplication.getInstance();
    return EasyTracker.getInstance(context);
  }

  private static String getAppVersion() {
    return YukiApplication.getInstance().getString(R.string.AppVersion);
  }
}
