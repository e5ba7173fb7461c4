package com.ralvovo.utils;

/** Debug switch for stream statistics and error texts (system property "app.debug"). */
public class NetworkState {
    private static boolean debugMode = Boolean.getBoolean("app.debug");

    private NetworkState() {}

    public static boolean isDebugMode() { return debugMode; }

    public static void setDebugMode(boolean on) { debugMode = on; }
}
