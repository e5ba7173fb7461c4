// Stand-in for the cloud SDK's per-camera decoder: hands decoded frames of one stream to its FrameListener.
package sdk.client.core;

import java.util.concurrent.ConcurrentHashMap;

public class PlaybackControl {
    private static final ConcurrentHashMap<String, int[]> decoded = new ConcurrentHashMap<>();
    private final String uid;
    private final boolean audio;
    private volatile boolean enabled;
    private volatile FrameListener listener;

    PlaybackControl(String uid, boolean audio) {
        this.uid = uid;
        this.audio = audio;
    }

    /** The pixels of the last raw frame decoded for a source (raw frames are read from here). */
    public static int[] getDecodedPixels(String ssrc) { return decoded.get(ssrc); }

    static void putDecoded(String ssrc, int[] px) { decoded.put(ssrc, px); }

    public boolean isAudio() { return audio; }

    public boolean isVideo() { return !audio; }

    public String getName() { return (audio ? "audio:" : "video:") + uid; }

    public String getUid() { return uid; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setFrameListener(FrameListener listener, boolean isAudio) {
        this.listener = listener;
    }

    /** The recorder sink the app attaches (the app feeds it itself). */
    public void setFrameSink(Object sink) { }

    /** Decodes one packet and hands it on; returns false when nothing took it. */
    boolean decode(VideoPacket p) {
        FrameListener l = listener;
        if (!enabled || l == null) return false;
        if (p.getType() == VideoPacket.RAW && p.getPixels() != null) decoded.put(p.getSsrc(), p.getPixels());
        if (p.isAudio()) l.onAudioPacket(p); else l.onVideoPacket(p);
        l.onProgress(p.getTimestamp());
        return true;
    }
}
