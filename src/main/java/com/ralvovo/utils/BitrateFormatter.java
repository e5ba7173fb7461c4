package com.ralvovo.utils;

import java.util.Locale;

public class BitrateFormatter {
    private BitrateFormatter() {}

    /** Bits per second as "x bps", "x.x kbps" or "x.x Mbps". */
    public static String format(double bps) {
        if (bps >= 1_000_000) return String.format(Locale.US, "%.1f Mbps", bps / 1_000_000);
        if (bps >= 1_000) return String.format(Locale.US, "%.1f kbps", bps / 1_000);
        return String.format(Locale.US, "%.0f bps", bps);
    }
}
