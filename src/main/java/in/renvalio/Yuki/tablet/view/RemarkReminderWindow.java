/*
 * Asks the user to rate the app. A persistent call counter decides when the list dialog appears,
 * and the chosen item either opens the app's store page or starts a FeedbackAgent screen.
 * Analytics records a page view on construction, an event on every show attempt and an event for
 * each choice.
 */
package in.renvalio.Yuki.tablet.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.umeng.fb.FeedbackAgent;

import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.misc.ApplicationUtils;

public class RemarkReminderWindow {
  private Activity activity;

  private RemarkReminderWindow(Activity activity) {
    this.activity = activity;
    TrackUtil.trackPageView("rate.notice");
  }

  public static RemarkReminderWindow init(Activity activity) {
    return new RemarkReminderWindow(activity);
  }

  public void showReminderWindow() {
    TrackUtil.trackEvent("rate.notice", "show");

    // The counter is checked first, so it advances on every call even when no app can handle the
    // store intent.
    if (!reachReminderTime() ||
          !ApplicationUtils.isIntentAvailable(activity, getMarketIntent())) {
      return;
    }
    String[] choices = {"好用，五星好评",
          "不好用，我要吐槽", "取消"};
    AlertDialog dialog = new AlertDialog.Builder(activity)
          .setTitle(">_<")
          .setItems(choices, onDialogSelect)
          .create();
    // Skips showing while the activity is finishing, since the dialog needs a live window.
    if (!activity.isFinishing()) {
      dialog.show();
    }
  }

  private boolean reachReminderTime() {
    final int specificReminderTime = 3; // show only on the third call
    CachedData data = CachedData.readFromDatabase("VideoPlayer.ReminderTime");
    int reminderTimes = 0;
    if (data != null) {
      reminderTimes = (int) data.getData();
    }
    // The stored count keeps rising past three, so the fourth and later calls return false again
    // and the dialog never reappears.
    reminderTimes++;
    CachedData cachedData = new CachedData();
    cachedData.setData(reminderTimes);
    cachedData.setUpdatedAt(System.currentTimeMillis());
    cachedData.save(DataMgr.getInstance(), "VideoPlayer.ReminderTime");
    return (reminderTimes == specificReminderTime);
  }

  private DialogInterface.OnClickListener onDialogSelect =
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            FeedbackAgent agent;
            // Indexes follow the choices array; the cancel item falls to default, and the list
            // dialog closes itself after any tap.
            switch (which) {
              case 0:
                // open market to review
                TrackUtil.trackEvent("rate.notice", "rate");
                activity.startActivity(getMarketIntent());
                break;
              case 1:
                // open feedback window
                TrackUtil.trackEvent("rate.notice", "feedback");
                agent = new FeedbackAgent(activity);
                agent.startFeedbackActivity();
                break;
              default:
                break;
            }
          }
        };

  private Intent getMarketIntent() {
    // Builds a market URI for this app's own package, so the store opens on the app's page.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }
}
