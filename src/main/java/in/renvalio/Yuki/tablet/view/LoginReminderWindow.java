/*
 * Shows a login prompt in an AlertWindow: the positive button opens LoginActivity for a result,
 * and the negative button just closes the prompt.
 */
package in.renvalio.Yuki.tablet.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import in.renvalio.Yuki.tablet.app.LoginActivity;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;

public class LoginReminderWindow {
  private Activity activity;

  private LoginReminderWindow(Activity activity) {
    this.activity = activity;
  }

  public static LoginReminderWindow init(Activity activity) {
    return new LoginReminderWindow(activity);
  }

  /**
   * Each call builds a new AlertWindow, so one instance can prompt repeatedly.
   */
  public void show() {
    final AlertWindow customAlert = new AlertWindow(activity);
    customAlert.setTitle("提示")
        .setContent("请先登录，再继续当前操作（≧∇≦）")
        .setPositiveListener("现在登录", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(activity, LoginActivity.class);
            // The result comes back to this activity's onActivityResult under USER_INFO_REQUEST;
            // the prompt closes once the login screen has been started.
            activity.startActivityForResult(intent, IntentKeyConstants.USER_INFO_REQUEST);
            customAlert.dismiss();
          }
        })
        .setNegativeListener("取消", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            customAlert.dismiss();
          }
        })
        .show();
  }
}
