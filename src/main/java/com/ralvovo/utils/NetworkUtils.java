/*
 * Reads the phone's own Wi-Fi connection through WifiManager and ConnectivityManager, and converts
 * signal strengths to bar levels. Each lookup fetches the system service afresh and returns null
 * or false when the service, connection or data is absent.
 */
package com.ralvovo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/** The phone's own Wi-Fi, and signal levels. */
public class NetworkUtils {
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private NetworkUtils() {}

    /** A signal strength (dBm, or 0..100 percent when positive) as a level 0..levels-1. */
    public static int getSignalLevel(int strength, int levels) {
        // With one level or fewer there is nothing to choose, so the result is 0.
        if (levels <= 1) return 0;
        // Positive values are percent capped at 100; dBm maps linearly, with -100 or lower giving
        // 0 and -50 or higher giving 100, e.g. -70 gives 60.
        int pct = strength > 0 ? Math.min(strength, 100) : Math.max(0, Math.min(100, 2 * (strength + 100)));
        // Dividing by 101 keeps 100 percent below levels, e.g. 60 with 5 levels gives 300/101 = 2
        // and 100 gives 4.
        return Math.min(levels - 1, pct * levels / 101);
    }

    private static WifiInfo info(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** The SSID the phone is connected to, without quotes; null when none. */
    public static String getWifiSsid(Context context) {
        WifiInfo i = info(context);
        String s = i == null ? null : i.getSSID();
        // The platform reports the placeholder <unknown ssid> when the name is unavailable, and
        // that counts as no network here.
        if (s == null || s.isEmpty() || UNKNOWN_SSID.equals(s)) return null;
        // Names readable as UTF-8 come wrapped in double quotes; the length check stops a lone
        // quote character from making substring throw.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s;
    }

    public static String getWifiBssid(Context context) {
        WifiInfo i = info(context);
        return i == null ? null : i.getBSSID();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        return n != null && n.isConnected() && n.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The phone's saved configuration of a network, or null. */
    @SuppressWarnings("MissingPermission")
    public static WifiConfiguration getWifiConfiguration(Context context, String ssid) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || ssid == null) return null;
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list == null) return null;
            for (WifiConfiguration c : list) {
                // Saved configurations usually store the SSID quoted, so both the quoted and the
                // bare form are tried, and the first match is returned.
                if (("\"" + ssid + "\"").equals(c.SSID) || ssid.equals(c.SSID)) return c;
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }
}
