// Stand-in for the ad service's lifecycle observer: while the screen is started it requests an ad
// placement for the device on screen, and it keeps the requests it made.
package com.ralvovo.dragon.media.ad;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public class AdLifecycleObserver implements LifecycleEventObserver {
    private static final List<String> requests = new ArrayList<>();
    private final String screen;
    private String deviceId;
    private boolean started;

    public AdLifecycleObserver(Activity activity) {
        screen = activity.getClass().getSimpleName();
    }

    /** The placements requested so far, as "screen:device", oldest first. */
    public static synchronized List<String> getRequests() { return new ArrayList<>(requests); }

    public void setDeviceId(String deviceId) {
        boolean changed = deviceId != null && !deviceId.equals(this.deviceId);
        this.deviceId = deviceId;
        if (started && changed) request();
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            started = true;
            if (deviceId != null) request();
        } else if (event == Lifecycle.Event.ON_STOP) {
            started = false;
        }
    }

    private void request() {
        synchronized (AdLifecycleObserver.class) { requests.add(screen + ":" + deviceId); }
    }
}
