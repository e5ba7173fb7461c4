// Stand-in for the cloud/hub SDK: Wi-Fi status of cameras (WIFI_CONFIG_INFO) and Wi-Fi sensors (AD_WIFI_INFO),
// and the networks the tracked camera sees.
package sdk.client.core;

import com.ralvovo.dragon.R;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.WifiNetworkInfo;
import java.util.ArrayList;
import java.util.List;
import org.json.simple.JSONObject;

public class WifiConfigManager extends CloudObservable {
    private static WifiConfigManager instance;
    /** Signal icons, weakest first. */
    public static final int[] SIGNAL_ICONS = { R.drawable.wifi_signal_0, R.drawable.wifi_signal_1,
            R.drawable.wifi_signal_2, R.drawable.wifi_signal_3, R.drawable.wifi_signal_4 };
    private String deviceUid;
    private final List<WifiNetworkInfo> networks = new ArrayList<>();

    public static synchronized WifiConfigManager getInstance() {
        if (instance == null) instance = new WifiConfigManager();
        return instance;
    }

    /** The networks last reported by the tracked camera. */
    public List<WifiNetworkInfo> getNetworks() { return new ArrayList<>(networks); }

    /** Re-reads the tracked camera's network list. */
    public void refresh() {
        networks.clear();
        CloudState s = CloudState.get();
        Object c = deviceUid == null ? null : s.camera(deviceUid);
        if (c == null) return;
        for (Object o : CloudState.arr(s.raw(c), "networks")) {
            JSONObject n = (JSONObject) o;
            networks.add(new WifiNetworkInfo(CloudState.str(n.get("ssid")), CloudState.str(n.get("status"))));
        }
    }

    /** The camera whose Wi-Fi is tracked (the last one asked for its Wi-Fi config). */
    public String getDeviceUid() { return deviceUid; }

    /** Sends the Wi-Fi status of a camera (and tracks it) or of a Wi-Fi sensor. */
    void report(String uid) {
        CloudState s = CloudState.get();
        CameraInfo2 c = s.camera(uid);
        if (c != null) {
            deviceUid = uid;
            refresh();
            send("WIFI_CONFIG_INFO", "AGENT_UID", uid, "SSID", s.value(c, "wifiSsid"), "WIFI_STRENGTH", s.value(c, "wifiStrength"));
            return;
        }
        SensorInfo x = s.sensor(uid);
        if (x != null && x.isWifiSensor())
            send("AD_WIFI_INFO", "ADSN", x.getAdsn(), "SSID", s.value(x, "wifiSsid"), "STRENGTH", s.value(x, "wifiStrength"));
    }
}
