// Stand-in for the phone-camera streaming library: camera preview, encoder session and packet output.
package net.majorkernelpanic.streaming;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import net.majorkernelpanic.streaming.video.VideoConfig;
import net.majorkernelpanic.streaming.gl.SurfaceView;

public class Streamer {
    public interface Callback {
        void onSessionStarted();
        void onPreviewStarted();
        void onPreviewConfigured();
        void onSessionStopped();
        void onBitrate(long bitrate);
        void onError(int reference, int code, Exception e);
    }

    /** Receives each encoded packet (12-byte RTP header + payload) while the session is sending. */
    public interface PacketListener {
        void onPacket(byte[] packet, int length, long timestamp);
    }

    public static final int ERROR_CAMERA = 1, ERROR_NOT_CONFIGURED = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private final SurfaceView surface;
    private final int orientation;
    private final VideoConfig video;
    private final PacketListener sink;
    private int cameraId, seq;
    private Camera camera;
    private boolean configured, started, sending;
    private long frameTime, windowStart, windowBits;

    Streamer(StreamerBuilder b) {
        callback = b.callback;
        surface = b.surfaceView;
        orientation = b.orientation;
        cameraId = b.cameraId;
        video = b.videoConfig;
        sink = b.packetListener;
    }

    private void post(Runnable r) { handler.post(r); }

    private boolean openCamera() {
        try {
            if (cameraId >= Camera.getNumberOfCameras()) throw new RuntimeException("Camera " + cameraId + " is not available");
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(orientation);
            camera.setPreviewDisplay(surface.getHolder());
            camera.startPreview();
            return true;
        } catch (Exception e) {
            if (camera != null) camera.release();
            camera = null;
            configured = false;
            post(() -> callback.onError(ERROR_CAMERA, cameraId, e));
            return false;
        }
    }

    /** Opens the camera on the surface; the callback hears onPreviewConfigured, then onPreviewStarted. */
    public void startPreview() {
        if (camera != null || !openCamera()) return;
        configured = true;
        post(callback::onPreviewConfigured);
        post(callback::onPreviewStarted);
    }

    public void startSession() {
        if (!configured) {
            post(() -> callback.onError(ERROR_NOT_CONFIGURED, 0, new IllegalStateException("Preview not configured")));
            return;
        }
        started = true;
        post(callback::onSessionStarted);
    }

    /** Starts the encoder: frames at the configured rate and bitrate go to the PacketListener; onBitrate every second. */
    public void startSending() {
        if (!started) {
            post(() -> callback.onError(ERROR_NOT_CONFIGURED, 0, new IllegalStateException("Session not started")));
            return;
        }
        if (sending) return;
        sending = true;
        frameTime = windowStart = SystemClock.uptimeMillis();
        windowBits = 0;
        handler.postAtTime(encode, frameTime);
    }

    private final Runnable encode = new Runnable() {
        @Override
        public void run() {
            if (!sending) return;
            long now = frameTime;
            if (now - windowStart >= 1000) {
                callback.onBitrate(windowBits * 1000 / (now - windowStart));
                windowStart = now;
                windowBits = 0;
            }
            // Each packet here is a 12-byte RTP header over a zero-filled payload of
            // bitRate/8/frameRate bytes (500000/8/20 = 3125 with the default config), so no camera
            // image is ever encoded, unlike a real video encoder, whose payload carries compressed
            // frames.
            int size = Math.max(12, video.bitRate / 8 / video.frameRate);
            byte[] p = new byte[size];
            long ts = now * 90;
            p[0] = (byte) 0x80;
            p[1] = 96;
            p[2] = (byte) (seq >> 8);
            p[3] = (byte) seq++;
            for (int i = 0; i < 4; i++) p[4 + i] = (byte) (ts >> (24 - 8 * i));
            if (sink != null) sink.onPacket(p, size, now);
            windowBits += size * 8L;
            frameTime += 1000 / video.frameRate;
            handler.postAtTime(this, frameTime);
        }
    };

    public void stopSending() {
        sending = false;
        handler.removeCallbacks(encode);
        post(callback::onSessionStopped);
    }

    public boolean isSending() { return sending; }

    /** Toggles the back (0) and front (1) camera; an open preview moves to the other camera. */
    public void switchCamera() {
        cameraId = cameraId == 0 ? 1 : 0;
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
        if (openCamera()) post(callback::onPreviewStarted);
    }
}
