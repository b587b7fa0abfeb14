/*
 * Wraps a title-less Dialog inflated from alert_reminder, with a title, content text and two text
 * buttons. The setters return this so calls chain, and show must come last to display the result.
 */
package in.renvalio.Yuki.tablet.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;

public class AlertWindow {
  private Activity activity;
  private Dialog dialog;
  private TextView titleText;
  private TextView contentText;
  private TextView negativeBtn;
  private TextView positiveBtn;

  public AlertWindow(Activity activity) {
    this.activity = activity;
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.alert_reminder);
    titleText = (TextView) dialog.findViewById(R.id.title);
    contentText = (TextView) dialog.findViewById(R.id.content);
    negativeBtn = (TextView) dialog.findViewById(R.id.alertNegativeBtn);
    positiveBtn = (TextView) dialog.findViewById(R.id.alertPositiveBtn);
  }

  public AlertWindow setTitle(String title) {
    titleText.setText(title);
    return this;
  }

  public AlertWindow setContent(String content) {
    contentText.setText(content);
    return this;
  }

  /**
   * Only sets the label and click listener, so a click does not close the dialog; the listener has
   * to call dismiss itself, as LoginReminderWindow does.
   */
  public AlertWindow setNegativeListener(String name, View.OnClickListener listener) {
    negativeBtn.setText(name);
    negativeBtn.setOnClickListener(listener);
    return this;
  }

  public AlertWindow setPositiveListener(String name, View.OnClickListener listener) {
    positiveBtn.setText(name);
    positiveBtn.setOnClickListener(listener);
    return this;
  }

  /**
   * The dialog is created in the constructor, so for a constructed window this check always
   * passes.
   */
  public void show() {
    if (dialog != null) {
      dialog.show();
    }
  }

  public void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
