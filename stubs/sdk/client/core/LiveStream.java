// Stand-in for the cloud SDK: one camera's live stream. It renders the camera picture (JPEG or raw frames),
// produces its sound, and follows PTZ, listen and talk commands.
package sdk.client.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.ralvovo.model.CameraInfo2;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.simple.JSONObject;

class LiveStream {
    static final int DEFAULT_RATE = 8000;
    static final long PTZ_STEP_MS = 300;
    final String uid;
    final CameraInfo2 cam;
    final int fps, width, height, frameType, sampleRate;
    private int pan, tilt;
    private PlaybackControl videoDec, audioDec;
    private boolean video, listening;
    private ScheduledFuture<?> ticker;
    private int frameNo;
    private long bytes;
    private double phase;

    LiveStream(String uid, CameraInfo2 cam) {
        this.uid = uid;
        this.cam = cam;
        Object o = CloudState.get().section("streams").get(uid);
        JSONObject c = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
        fps = num(c, "fps", 5);
        width = num(c, "width", 320);
        height = num(c, "height", 240);
        frameType = num(c, "frame", VideoPacket.JPEG);
        sampleRate = num(c, "rate", DEFAULT_RATE);
        pan = saved("pan", num(c, "pan", 0));
        tilt = saved("tilt", num(c, "tilt", 0));
    }

    private int saved(String key, int def) {
        try {
            return Integer.parseInt(CloudState.get().value(cam, key));
        } catch (Exception e) {
            return def;
        }
    }

    static int num(JSONObject o, String k, int def) {
        Object v = o.get(k);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    synchronized boolean isRunning() { return ticker != null; }

    /** Opens the video (or audio) part; the decoder reaches the app through the channel's observers. */
    void start(boolean audioPart) {
        ServiceLocator l = ServiceLocator.getInstance();
        if (!cam.isOnline()) {
            l.forget(uid);
            ServiceLocator.worker().execute(() -> {
                for (StreamCallback cb : l.callbacks()) {
                    cb.onError(uid, StatusMessages.DEVICE_OFFLINE);
                    if (audioPart) cb.onAudioStopped(uid, "" + StatusMessages.DEVICE_OFFLINE);
                    else cb.onVideoStopped(uid, "" + StatusMessages.DEVICE_OFFLINE);
                }
            });
            return;
        }
        boolean first;
        synchronized (this) {
            first = ticker == null;
            if (audioPart && audioDec == null) {
                audioDec = new PlaybackControl(uid, true);
                l.getAudioChannel().send(audioDec);
            } else if (!audioPart && videoDec == null) {
                videoDec = new PlaybackControl(uid, false);
                video = true;
                l.getVideoChannel().send(videoDec);
                l.getVideoChannel().send("START_MEDIA_ACK", "AGENT_UID", uid, "STATUS", "200");
            }
            if (first) ticker = ServiceLocator.worker().scheduleAtFixedRate(this::tick, 1000 / fps, 1000 / fps, TimeUnit.MILLISECONDS);
        }
        if (first) ServiceLocator.worker().execute(() -> {
            for (StreamCallback cb : l.callbacks()) {
                cb.onStateChanged(StatusMessages.CONNECTING);
                cb.onStarted();
                cb.onStateChanged(StatusMessages.CONNECTED);
            }
        });
    }

    /** Ends the stream; with a code the app is told the video (and audio) stopped on error. */
    void stop(String code) {
        boolean wasListening;
        synchronized (this) {
            if (ticker != null) ticker.cancel(false);
            ticker = null;
            wasListening = listening;
            video = listening = false;
            if (videoDec != null) videoDec.setEnabled(false);
            if (audioDec != null) audioDec.setEnabled(false);
        }
        for (StreamCallback cb : ServiceLocator.getInstance().callbacks()) {
            cb.onStateChanged(StatusMessages.CLOSED);
            if (code != null) {
                cb.onVideoStopped(uid, code);
                if (wasListening) cb.onAudioStopped(uid, code);
            }
        }
    }

    synchronized void setListening(boolean on) { listening = on; }

    synchronized void resetStats() { bytes = 0; }

    /** "1" when the camera's audio channel is free for talk. */
    String talkStatus() {
        String s = DeviceManager.getInstance().getTalkStatus(uid);
        return s == null ? "1" : s;
    }

    /** One PTZ step; false at the end of travel or on a camera without PTZ. */
    synchronized boolean move(int dir) {
        String f = cam.getFeatures();
        if (f == null || !(f.contains("ptz") || f.contains("pan"))) return false;
        int p = pan, t = tilt;
        if (dir == 2) t += 10; else if (dir == 3) t -= 10; else if (dir == 4) p -= 10; else if (dir == 5) p += 10;
        if (p < -170 || p > 170 || t < -30 || t > 90 || (p == pan && t == tilt)) return false;
        pan = p;
        tilt = t;
        CloudState.get().setValue(cam, "pan", "" + p);
        CloudState.get().setValue(cam, "tilt", "" + t);
        return true;
    }

    synchronized int[] position() { return new int[]{pan, tilt}; }

    private void tick() {
        try {
            if (!cam.isOnline()) {
                ServiceLocator.getInstance().forget(uid);
                stop("" + StatusMessages.DEVICE_OFFLINE);
                return;
            }
            PlaybackControl v, a;
            boolean hear;
            int n;
            synchronized (this) {
                v = video ? videoDec : null;
                a = audioDec;
                hear = listening;
                n = frameNo++;
            }
            long ts = n * 1000L / fps;
            boolean direct = LiveSession.getInstance().isOpen(uid);
            if (v != null) {
                String text = cam.getName() + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                VideoPacket p = frame(uid, frameType, width, height, ts, n, direct, text, position(), "decoding");
                if (v.decode(p)) count(p.getData() != null ? p.getData().length : 0);
            }
            if (a != null && hear) {
                byte[] pcm = tone(sampleRate / fps);
                if (a.decode(new VideoPacket(uid, VideoPacket.AUDIO_PCM, pcm, null, ts, 0, 0, n, direct, "decoding"))) count(pcm.length);
            }
            if (n % fps == fps - 1) {
                long b;
                synchronized (this) { b = bytes; bytes = 0; }
                for (StreamCallback cb : ServiceLocator.getInstance().callbacks()) cb.onSpeed(b);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private synchronized void count(int n) { bytes += n; }

    /** 16-bit little-endian PCM of a quiet 440 Hz tone. */
    private byte[] tone(int samples) {
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(phase) * 2000);
            phase += 2 * Math.PI * 440 / sampleRate;
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    /** Renders one picture: a camera-coloured scene with a marker at the PTZ position and the time. */
    static VideoPacket frame(String uid, int type, int w, int h, long ts, int n, boolean flag, String label, int[] pos,
                             String status) {
        int base = 0xFF000000 | (uid.hashCode() & 0x7F7F7F);
        int mx = w / 2 + pos[0] * w / 360, my = h / 2 - pos[1] * h / 240;
        if (type == VideoPacket.RAW) {
            int[] px = new int[w * h];
            int shift = n % w;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = (Math.abs(x - mx) < 3 || Math.abs(y - my) < 3) ? Color.WHITE
                            : base + (((x + shift) % w) * 96 / w << 8);
            byte[] data = new byte[px.length * 4];
            for (int i = 0; i < px.length; i++) {
                data[4 * i] = (byte) (px[i] >> 24);
                data[4 * i + 1] = (byte) (px[i] >> 16);
                data[4 * i + 2] = (byte) (px[i] >> 8);
                data[4 * i + 3] = (byte) px[i];
            }
            return new VideoPacket(uid, type, data, px, ts, w, h, n + 1, flag, status);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(base);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setTextSize(h / 12f);
        c.drawLine(mx, 0, mx, h, p);
        c.drawLine(0, my, w, my, p);
        c.drawText(label == null ? uid : label, 8, h - 8, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
        bmp.recycle();
        return new VideoPacket(uid, type, out.toByteArray(), null, ts, w, h, n + 1, flag, status);
    }
}
