// Stand-in for the cloud SDK's media service: live channels, file playback, stream callbacks, PTZ, share sessions.
package sdk.client.core;

import com.ralvovo.model.CameraInfo2;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ServiceLocator {
    private static ServiceLocator instance;
    private static ScheduledExecutorService worker;
    private final StreamConfig audioChannel = new StreamConfig(true);
    private final StreamConfig videoChannel = new StreamConfig(false);
    private final StreamController streamController = new StreamController();
    private final CloudObservable sessionNotifier = new CloudObservable();
    private final Map<String, StreamCallback> callbacks = new LinkedHashMap<>();
    final Map<String, LiveStream> live = new LinkedHashMap<>();

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) instance = new ServiceLocator();
        return instance;
    }

    /** The media worker threads (frames, talk and PTZ replies run here, off the main thread). */
    static synchronized ScheduledExecutorService worker() {
        if (worker == null) {
            ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(2, r -> {
                Thread t = new Thread(r, "sdk-media");
                t.setDaemon(true);
                return t;
            });
            e.setRemoveOnCancelPolicy(true);
            worker = e;
        }
        return worker;
    }

    public StreamConfig getAudioChannel() { return audioChannel; }

    public StreamConfig getVideoChannel() { return videoChannel; }

    public StreamController getStreamController() { return streamController; }

    /** Notifies a com.ralvovo.model.SessionEvent when a viewer joins the phone's shared video. */
    public Observable getSessionNotifier() { return sessionNotifier; }

    CloudObservable sessionNotifier() { return sessionNotifier; }

    public synchronized void registerCallback(String tag, StreamCallback cb) { callbacks.put(tag, cb); }

    public synchronized void unregisterCallback(String tag) { callbacks.remove(tag); }

    synchronized ArrayList<StreamCallback> callbacks() { return new ArrayList<>(callbacks.values()); }

    /** Moves the camera one step: 2 tilt up, 3 tilt down, 4 pan left, 5 pan right; PTZ_CONTROL_ACK follows. */
    public void sendPtz(String uid, int direction) {
        LiveStream s = stream(uid, false);
        String status = s == null ? "404" : s.move(direction) ? "200" : "416";
        CloudObservable.handler().postDelayed(() -> videoChannel.deliver(
                new ActivationMessage("PTZ_CONTROL_ACK", "AGENT_UID", uid, "STATUS", status)), LiveStream.PTZ_STEP_MS);
    }

    /** Starts the camera's live stream: type "0" video, "1" audio (sent by DeviceCommands.requestStream). */
    public void startMedia(String uid, String type) {
        LiveStream s = stream(uid, true);
        if (s == null) {
            worker().execute(() -> {
                for (StreamCallback cb : callbacks()) cb.onVideoStopped(uid, String.valueOf(StatusMessages.NOT_FOUND));
            });
            return;
        }
        s.start("1".equals(type));
    }

    /** Stops the camera's live stream (video, audio and talk). */
    public void stopMedia(String uid) {
        LiveStream s;
        synchronized (this) { s = live.remove(uid); }
        if (s != null) s.stop(null);
    }

    /** The server ends the camera's live stream with a status code (e.g. 311 out of plan); the app is told. */
    public void endMedia(String uid, int code) {
        LiveStream s;
        synchronized (this) { s = live.remove(uid); }
        if (s != null) s.stop(String.valueOf(code));
    }

    public boolean isMediaStarted(String uid) {
        LiveStream s = stream(uid, false);
        return s != null && s.isRunning();
    }

    synchronized void forget(String uid) { live.remove(uid); }

    void stopAll() {
        ArrayList<String> uids;
        synchronized (this) { uids = new ArrayList<>(live.keySet()); }
        for (String uid : uids) stopMedia(uid);
    }

    /** The live stream of a camera (home camera or a friend's insta video); null when unknown. */
    synchronized LiveStream stream(String uid, boolean create) {
        LiveStream s = live.get(uid);
        if (s == null && create && uid != null) {
            CameraInfo2 cam = DeviceManager.getInstance().getDevice(uid);
            if (cam == null) cam = InstaVideoManager.getInstance().find(uid);
            if (cam == null) return null;
            s = new LiveStream(uid, cam);
            live.put(uid, s);
        }
        return s;
    }
}
