// Stand-in for the cloud SDK's stream status texts (code -> text).
package sdk.client.core;

import java.util.HashMap;
import java.util.Map;

public final class StatusMessages {
    public static final int CLOSED = 0, CONNECTING = 1, CONNECTED = 2, STREAMING = 200, FILE_NOT_FOUND = 301,
            DEVICE_OFFLINE = 308, NO_PLAN = 311, NOT_FOUND = 404, CHANNEL_BUSY = 409;
    private static final Map<Integer, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put(CLOSED, "Stream closed");
        TEXTS.put(CONNECTING, "Connecting");
        TEXTS.put(CONNECTED, "Connected");
        TEXTS.put(STREAMING, "Streaming");
        TEXTS.put(FILE_NOT_FOUND, "Recording not found");
        TEXTS.put(DEVICE_OFFLINE, "Device offline");
        TEXTS.put(NO_PLAN, "Not in plan");
        TEXTS.put(NOT_FOUND, "Device not found");
        TEXTS.put(CHANNEL_BUSY, "Audio channel busy");
    }

    private StatusMessages() {
    }

    public static String getMessage(int code) {
        String s = TEXTS.get(code);
        return s != null ? s : "Status " + code;
    }
}
