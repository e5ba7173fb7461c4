// Stand-in for the cloud/hub SDK: live sensor status notifications (LRG_INTERVAL, SENSOR_CONFIG, ERROR).
package sdk.client.core;

public class SensorStatusNotifier extends CloudObservable {
    private static SensorStatusNotifier instance;

    public static synchronized SensorStatusNotifier getInstance() {
        if (instance == null) instance = new SensorStatusNotifier();
        return instance;
    }
}
