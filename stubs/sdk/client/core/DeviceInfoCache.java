// Stand-in for the cloud/hub SDK: per-device information the SDK keeps (the camera's stored snapshots,
// the "snapshots" list of a camera in the seed).
package sdk.client.core;

public class DeviceInfoCache {
    private static DeviceInfoCache instance;

    public static synchronized DeviceInfoCache getInstance() {
        if (instance == null) instance = new DeviceInfoCache();
        return instance;
    }

    public int getSnapshotCount(String deviceId) {
        CloudState s = CloudState.get();
        Object c = s.camera(deviceId);
        return c == null ? 0 : CloudState.arr(s.raw(c), "snapshots").size();
    }

    /** Times (ms) of the camera's stored snapshots, oldest first as kept. */
    public long[] getSnapshotTimes(String deviceId) {
        CloudState s = CloudState.get();
        Object c = s.camera(deviceId);
        if (c == null) return new long[0];
        org.json.simple.JSONArray a = CloudState.arr(s.raw(c), "snapshots");
        long[] t = new long[a.size()];
        for (int i = 0; i < t.length; i++) {
            Object v = ((org.json.simple.JSONObject) a.get(i)).get("time");
            t[i] = v instanceof Number ? ((Number) v).longValue() : 0;
        }
        return t;
    }
}
