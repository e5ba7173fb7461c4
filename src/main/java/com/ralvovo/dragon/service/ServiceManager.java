package com.ralvovo.dragon.service;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import sdk.client.core.ActivationMessage;
import sdk.client.core.DeviceManager;
import sdk.client.core.PlaybackControl;
import sdk.client.core.ServiceLocator;

/**
 * Turns the media channel's and device registry's notices into ServiceClient.Listener calls for
 * the screen that shows live video: start acks, cameras going offline, and media that stopped
 * within START_TIMEOUT_MS of its start without an error.
 */
public class ServiceManager implements Observer {
    public static final long START_TIMEOUT_MS = 10000;
    private static ServiceManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, PlaybackControl> decoders = new HashMap<>();
    private final Map<String, Runnable> timeouts = new HashMap<>();
    private ServiceClient.Listener listener;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) instance = new ServiceManager();
        return instance;
    }

    public synchronized void setListener(ServiceClient.Listener l) {
        if (listener == null && l != null) {
            ServiceLocator.getInstance().getVideoChannel().addObserver(this);
            DeviceManager.getInstance().addObserver(this);
        } else if (listener != null && l == null) {
            ServiceLocator.getInstance().getVideoChannel().deleteObserver(this);
            DeviceManager.getInstance().deleteObserver(this);
            for (Runnable r : timeouts.values()) handler.removeCallbacks(r);
            timeouts.clear();
            decoders.clear();
        }
        listener = l;
    }

    @Override
    public synchronized void update(Observable o, Object data) {
        ServiceClient.Listener l = listener;
        if (l == null) return;
        if (data instanceof PlaybackControl && ((PlaybackControl) data).isVideo()) {
            decoders.put(((PlaybackControl) data).getUid(), (PlaybackControl) data);
        } else if (data instanceof ActivationMessage) {
            ActivationMessage m = (ActivationMessage) data;
            if ("START_MEDIA_ACK".equals(m.getType())) {
                String uid = m.getValue("AGENT_UID");
                if (!"200".equals(m.getValue("STATUS"))) {
                    l.onMediaEvent(uid);
                    return;
                }
                l.onStartMedia(uid);
                watch(uid);
            } else if ("CONNECT_STATUS".equals(m.getType()) && "0".equals(m.getValue("STATUS"))
                    && DeviceManager.getInstance().getDevice(m.getValue("DUID")) != null) {
                l.onDeviceStatus(m.getValue("DUID"));
            }
        }
    }

    private void watch(String uid) {
        Runnable old = timeouts.remove(uid);
        if (old != null) handler.removeCallbacks(old);
        Runnable check = () -> {
            ServiceClient.Listener l;
            PlaybackControl dec;
            synchronized (this) {
                timeouts.remove(uid);
                l = listener;
                dec = decoders.get(uid);
            }
            if (l != null && (dec == null || !dec.isEnabled() || !ServiceLocator.getInstance().isMediaStarted(uid))) {
                l.onStartMediaTimeout(uid);
            }
        };
        timeouts.put(uid, check);
        handler.postDelayed(check, START_TIMEOUT_MS);
    }
}
