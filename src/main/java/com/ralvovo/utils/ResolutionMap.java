package com.ralvovo.utils;

import com.ralvovo.dragon.R;

import java.util.HashMap;
import java.util.Map;

/** Text ids for camera resolution codes and for live-stream stop codes. */
public class ResolutionMap {
    /** Resolution/function code ("9", "4", ..., "8-") to its label. */
    public static final Map<String, Integer> resolutionLabels = new HashMap<>();
    /** Stream stop code to its message; codes without an entry use the caller's default. */
    public static final Map<Integer, Integer> errorTexts = new HashMap<>();

    static {
        resolutionLabels.put("1", R.string.resolution_1);
        resolutionLabels.put("2", R.string.resolution_2);
        resolutionLabels.put("3", R.string.resolution_3);
        resolutionLabels.put("4", R.string.resolution_4);
        resolutionLabels.put("5", R.string.resolution_5);
        resolutionLabels.put("6", R.string.resolution_6);
        resolutionLabels.put("7", R.string.resolution_7);
        resolutionLabels.put("8", R.string.resolution_8);
        resolutionLabels.put("8-", R.string.resolution_8_alt);
        resolutionLabels.put("9", R.string.resolution_9);
        errorTexts.put(308, R.string.video_err_offline);
        errorTexts.put(404, R.string.video_err_not_found);
        errorTexts.put(409, R.string.video_err_busy);
    }

    private ResolutionMap() {}
}
