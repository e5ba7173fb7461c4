/*
 * Keeps one static instance of itself for static code to reach, and on startup resets and starts
 * the SDK client state before planting logging. A lifecycle callback keeps a weak reference to the
 * front activity so helpers can reach it without keeping it alive. The shared Observable is the
 * app's broadcast channel, and a weak reference holds one EditText that screens may set and read.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.EditText;

import com.ralvovo.utils.AppSession;

import java.lang.ref.WeakReference;
import java.util.Observable;

import timber.log.Timber;

/**
 * The application: plants the debug log tree, holds the app-wide observable and tracks the
 * activity in front, which static helpers (DialogUtils.showLoading) draw on.
 */
public class OGApplication extends Application {
    private static OGApplication instance;
    /**
     * A weak reference, so the stored EditText can still be collected with its screen;
     * getSampleText then returns null.
     */
    private static WeakReference<EditText> sampleText = new WeakReference<>(null);
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private final Observable observable = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            // Plain java.util.Observable sends nothing unless setChanged was called first, so
            // setting it here lets callers notify in one step.
            setChanged();
            super.notifyObservers(arg);
        }
    };

    public static OGApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sdk.client.core.CloudState.reset();
        sdk.client.core.DeviceManager.startSignedIn(this);
        // Checking the tree count keeps a second DebugTree from being planted, which would log
        // every line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Creation counts as well as resume, so an activity is current even before its first
            // onResume.
            public void onActivityCreated(Activity a, Bundle b) { currentActivity = new WeakReference<>(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { currentActivity = new WeakReference<>(a); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) {
                // Cleared only if the destroyed activity is still the current one, so destroying a
                // background screen leaves the front one in place.
                if (currentActivity.get() == a) currentActivity = new WeakReference<>(null);
            }
        });
    }

    /** The app's session state. */
    public AppSession getSession() {
        return AppSession.getInstance();
    }

    /** App-wide notifications; every notifyObservers call reaches the observers. */
    public Observable getObservable() {
        return observable;
    }

    public static void setSampleText(EditText editText) {
        sampleText = new WeakReference<>(editText);
    }

    public static EditText getSampleText() {
        return sampleText.get();
    }

    /** The activity created or resumed last, while it lives. */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
