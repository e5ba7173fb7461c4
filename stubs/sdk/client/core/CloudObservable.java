// Stand-in for the cloud/hub SDK: base of the SDK's observable managers; replies arrive on the main looper.
package sdk.client.core;

import android.os.Handler;
import android.os.Looper;
import java.util.Observable;

public class CloudObservable extends Observable {
    private static final java.util.List<CloudObservable> all = new java.util.ArrayList<>();

    public CloudObservable() { synchronized (all) { all.add(this); } }

    /** A new app start: the screens of the last one no longer listen. */
    static void dropObservers() { synchronized (all) { for (CloudObservable o : all) o.deleteObservers(); } }

    static Handler handler() { return new Handler(Looper.getMainLooper()); }

    /** Delivers the message to the current observers later, on the main looper. */
    public void send(final Object message) {
        handler().post(() -> deliver(message));
    }

    void deliver(Object message) {
        setChanged();
        notifyObservers(message);
    }

    /** Convenience: send(new ActivationMessage(type, kv...)). */
    public void send(String type, String... kv) { send(new ActivationMessage(type, kv)); }
}
