package in.renvalio.peterson.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs api calls off the main thread and hands every non-null response to all listeners on the
 * main thread; each listener picks its own by response.getApi(). Listeners may be added or removed
 * from any thread, also while responses are being handed out.
 */
public class NetworkMgr {

    public interface OnApiCallFinishedListener {
        void onApiCallFinished(ApiCallResponse<?> response);
    }

    private static NetworkMgr instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<OnApiCallFinishedListener> listeners = new CopyOnWriteArrayList<OnApiCallFinishedListener>();

    private NetworkMgr(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new NetworkMgr(context);
    }

    public static NetworkMgr getInstance() {
        return instance;
    }

    /**
     * Returns at once despite its name: api.call runs on a worker thread, and its response is
     * posted to the main thread.
     */
    public void startSync(final AbsApi<?> api) {
        new Thread() {
            @Override
            public void run() {
                final ApiCallResponse<?> response = api.call(context);
                if (response == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnApiCallFinishedListener listener : listeners) {
                            listener.onApiCallFinished(response);
                        }
                    }
                });
            }
        }.start();
    }

    public void addOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
        listeners.remove(listener);
    }
}
