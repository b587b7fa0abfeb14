package in.renvalio.Yuki.tablet.app;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner only weakly, so queued messages do not keep the owner alive.
 * getOwner returns null once the owner has been collected.
 */
public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> owner;

    public WeakHandler(T owner) {
        this.owner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}
