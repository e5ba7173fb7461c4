package com.ralvovo.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    /** A user name that is a phone number (optional '+', then 6 to 15 digits). */
    public static boolean isPhoneNumber(String s) { return s != null && s.matches("\\+?[0-9]{6,15}"); }

    /** 16-bit PCM samples as little-endian bytes. */
    public static byte[] toBytes(short[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    /** A new file path in the app's media folder, or null when there is no external storage. */
    public static String createMediaPath(MediaUtils.MediaType type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + AlertToneUtils.getMediaFolder());
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return new File(dir, name + (type == MediaUtils.MediaType.Video ? ".mp4" : ".jpg")).getAbsolutePath();
    }
}
