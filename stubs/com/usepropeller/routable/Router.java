// Stand-in for the routable-android Router: maps url formats to activities and opens them.
package com.usepropeller.routable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class Router {
    private static final Router sharedRouter = new Router();

    private final Map<String, Class<? extends Activity>> routes = new LinkedHashMap<>();
    private Context context;

    public static Router sharedRouter() {
        return sharedRouter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void map(String format, Class<? extends Activity> activityClass) {
        routes.put(format, activityClass);
    }

    /**
     * Starts the activity of the first format whose segments match the url's; each ":name" segment
     * of the format becomes a String extra "name" holding the url's segment there.
     */
    public void open(String url) {
        String[] parts = segments(url);
        for (Map.Entry<String, Class<? extends Activity>> route : routes.entrySet()) {
            String[] format = segments(route.getKey());
            if (format.length != parts.length) {
                continue;
            }
            Intent intent = new Intent(context, route.getValue());
            boolean matches = true;
            for (int i = 0; i < format.length && matches; i++) {
                if (format[i].startsWith(":")) {
                    intent.putExtra(format[i].substring(1), Uri.decode(parts[i]));
                } else {
                    matches = format[i].equals(parts[i]);
                }
            }
            if (matches) {
                // The context is the Application, which needs a new task to start an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
        throw new IllegalArgumentException("No route for url: " + url);
    }

    private static String[] segments(String url) {
        String path = url.replaceAll("^/+|/+$", "");
        return path.isEmpty() ? new String[0] : path.split("/+");
    }
}
