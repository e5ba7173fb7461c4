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
}
