package com.ralvovo.utils;

import android.content.Context;

import com.ralvovo.dragon.R;

import java.util.Arrays;

/** Alert tones, the media folder, and small status helpers. */
public class AlertToneUtils {
    private AlertToneUtils() {}

    /** The app's folder under the external storage directory. */
    public static String getMediaFolder() { return "/OGFamily"; }

    /** The web page of the current announcement (loaded by AppSession.loadAnnouncement). */
    public static String getAnnouncementUrl(Context context) {
        String url = AppSession.getInstance().announcementUrl;
        if (StringUtils.isEmpty(url)) throw new IllegalStateException("no announcement");
        return url;
    }

    /** Index of an OPU alert tone in alert_tone_display_list; 0 (default) for an unknown tone. */
    public static int getToneIndex(Context context, String tone) {
        int i = Arrays.asList(context.getResources().getStringArray(R.array.alert_tone_value_list)).indexOf(tone);
        return Math.max(i, 0);
    }

    /** A Wi-Fi network status "1" means the device is connected to it. */
    public static boolean isConnected(String status) { return "1".equals(status); }
}
