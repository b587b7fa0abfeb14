/*
 * Sends usage counts to a counting API: each event name becomes a key made of the AppKey string
 * resource, a slash, the AppVersion string resource, a hash sign and the name. All keys from one
 * call go into a single CountApi request that is handed to NetworkMgr.startSync.
 */
package in.renvalio.Yuki.tablet.misc;

import android.content.Context;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.CountApi;
import in.renvalio.peterson.network.NetworkMgr;

public class CounterUtils {
  public static void countEvent(String eventName) {
    countEvent(new String[] { eventName });
  }

  public static void countEvent(String[] eventNames) {
    Context context = YukiApplication.getInstance().getApplicationContext();
    CountApi countApi = new CountApi();
    for (String eventName : eventNames) {
      countApi.addCount(context.getString(R.string.AppKey) + "/"
          + context.getString(R.string.AppVersion) + "#" + eventName);
    }
    NetworkMgr.getInstance().startSync(countApi);
  }
}
