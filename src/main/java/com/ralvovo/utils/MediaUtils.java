package com.ralvovo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.ralvovo.dragon.replay.PlaybackTask;

import sdk.client.core.DeviceCommands;
import sdk.client.core.ServiceLocator;

/** Live/recorded stream helpers: stop, frame statistics, decode options, indicators. */
public class MediaUtils {
    public enum MediaType { Video, Image }

    /** Frame counts per stream; live and recorded playback are counted apart. */
    private static final class Stats {
        long startMs = System.currentTimeMillis(), windowStartMs = startMs;
        int total, window;
        float fps;
    }

    private static final Map<String, Stats> stats = new HashMap<>();

    private MediaUtils() {}

    public static synchronized void init() { stats.clear(); }

    private static String key(boolean live, String uid) { return (live ? "L:" : "R:") + uid; }

    public static void stopMedia(String uid) {
        if (uid == null) return;
        ServiceLocator.getInstance().stopMedia(uid);
        synchronized (MediaUtils.class) { stats.remove(key(true, uid)); }
    }

    /** Asks the camera for its Wi-Fi state; the answer comes as WIFI_CONFIG_INFO. */
    public static void requestWifiInfo(String uid, boolean force) {
        if (uid != null) DeviceCommands.getInstance().queryWifiConfig(uid);
    }

    /** Frames are shown only once the stream has been started for the device. */
    public static boolean isStartMediaCommandSent(String uid) { return uid != null && ServiceLocator.getInstance().isMediaStarted(uid); }

    public static void countFrame(String uid) { countFrame(true, uid); }

    public static synchronized void countFrame(boolean live, String uid) {
        String k = key(live, uid);
        Stats s = stats.get(k);
        if (s == null) stats.put(k, s = new Stats());
        s.total++;
        s.window++;
        long now = System.currentTimeMillis();
        if (now - s.windowStartMs >= 1000) {
            s.fps = s.window * 1000f / (now - s.windowStartMs);
            s.window = 0;
            s.windowStartMs = now;
        }
    }

    public static void showStatistics(TextView view, String uid) { showStatistics(true, view, uid); }

    public static synchronized void showStatistics(boolean live, TextView view, String uid) {
        if (view == null) return;
        Stats s = stats.get(key(live, uid));
        if (s == null) { view.setText(""); return; }
        long secs = Math.max(1, (System.currentTimeMillis() - s.startMs) / 1000);
        view.setText(String.format(Locale.US, "%s fps %.1f avg %.1f frames %d", uid, s.fps, (float) s.total / secs, s.total));
    }

    /** Options to decode a JPEG frame at full size into a mutable RGB_565 bitmap. */
    public static BitmapFactory.Options getDecodeOptions(byte[] data, String uid) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        if (data != null) BitmapFactory.decodeByteArray(data, 0, data.length, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inMutable = true;
        return o;
    }

    /** Speed in bytes/s as image level 0 (none) .. 3 (good) of the indicator's level-list. */
    public static void updateNetworkIndicator(ImageView view, long speed) {
        if (view == null) return;
        int level = speed <= 0 ? 0 : speed < 32 * 1024 ? 1 : speed < 96 * 1024 ? 2 : 3;
        view.setImageLevel(level);
    }

    public static void cancelTask(PlaybackTask t) { if (t != null) t.stop(); }
}
