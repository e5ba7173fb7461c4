// Stand-in for the cloud SDK's live media channel (one for video, one for audio): decoders, audio sockets, talk.
package sdk.client.core;

import java.util.HashMap;
import java.util.Map;

public class StreamConfig extends CloudObservable {
    public interface TalkCallback {
        void onTalkAck(boolean success);

        void onTalkStatus(String uid, String status);
    }

    private final boolean audio;
    private volatile TalkCallback talkCallback;
    private final Map<String, Boolean> sockets = new HashMap<>();
    private final Map<String, Long> talkBytes = new HashMap<>();
    private String talking;

    StreamConfig(boolean audio) { this.audio = audio; }

    public void setTalkCallback(TalkCallback cb) { talkCallback = cb; }

    /** Forgets the talk state left by an earlier screen. */
    public synchronized void resetState() {
        talking = null;
        if (!audio) for (LiveStream s : streams()) s.resetStats();
    }

    /** Closes every audio socket, or (video channel) every live stream. */
    public void closeAll() {
        if (audio) {
            for (String uid : socketUids()) closeSocket(null, uid);
        } else {
            ServiceLocator.getInstance().stopAll();
        }
    }

    public synchronized boolean hasSocket(String uid) { return sockets.containsKey(uid); }

    /** Opens the audio socket to a camera; receive = the camera's sound is sent to the phone. */
    public void openSocket(String uid, boolean receive) {
        synchronized (this) { sockets.put(uid, receive); }
        LiveStream s = ServiceLocator.getInstance().stream(uid, true);
        String status = s == null ? "0" : s.talkStatus();
        if (s != null) s.setListening(receive && "1".equals(status));
        TalkCallback cb = talkCallback;
        if (cb != null) ServiceLocator.worker().execute(() -> cb.onTalkStatus(uid, status));
    }

    public void closeSocket(Object socket, String uid) {
        synchronized (this) {
            sockets.remove(uid);
            if (uid != null && uid.equals(talking)) talking = null;
        }
        LiveStream s = ServiceLocator.getInstance().stream(uid, false);
        if (s != null) s.setListening(false);
    }

    public synchronized void reset() { talking = null; }

    public int getSampleRate(String uid) {
        LiveStream s = ServiceLocator.getInstance().stream(uid, true);
        return s != null ? s.sampleRate : LiveStream.DEFAULT_RATE;
    }

    /** Asks the camera for its speaker; onTalkAck(true) when granted. */
    public void startTalk(String uid) {
        LiveStream s = ServiceLocator.getInstance().stream(uid, false);
        boolean ok;
        synchronized (this) {
            ok = s != null && sockets.containsKey(uid) && "1".equals(s.talkStatus());
            if (ok) talking = uid;
        }
        TalkCallback cb = talkCallback;
        if (cb != null) ServiceLocator.worker().execute(() -> cb.onTalkAck(ok));
    }

    public void stopTalk(String uid) {
        synchronized (this) { if (uid != null && uid.equals(talking)) talking = null; }
    }

    /** Sends microphone audio to the camera's speaker (only while talking). */
    public void sendAudio(String uid, byte[] data, int length) {
        synchronized (this) {
            if (uid == null || !uid.equals(talking) || data == null) return;
            Long n = talkBytes.get(uid);
            talkBytes.put(uid, (n == null ? 0 : n) + Math.min(length, data.length));
        }
    }

    /** Bytes of talk audio the camera has received. */
    public synchronized long getTalkBytes(String uid) {
        Long n = talkBytes.get(uid);
        return n == null ? 0 : n;
    }

    private synchronized java.util.List<String> socketUids() { return new java.util.ArrayList<>(sockets.keySet()); }

    private java.util.List<LiveStream> streams() {
        ServiceLocator l = ServiceLocator.getInstance();
        synchronized (l) { return new java.util.ArrayList<>(l.live.values()); }
    }
}
