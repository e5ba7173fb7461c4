// Stand-in for the cloud/hub SDK: the sensor data channel. Notifies SENSORDATAPARAM (firmware/BCG
// parameters), SENSORDATA (readings) and SENSORDATACTRL_ACK (settings applied).
package sdk.client.core;

import com.ralvovo.dragon.sensor.data.SensorDataParams;
import com.ralvovo.model.SensorInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.simple.JSONObject;

public class SensorDataManager extends CloudObservable {
    private static SensorDataManager instance;

    public static synchronized SensorDataManager getInstance() {
        if (instance == null) instance = new SensorDataManager();
        return instance;
    }

    /** The last firmware/BCG parameters the sensor reported, or null. */
    public SensorDataParams getSensorParams(String sensorUid) { return params().get(sensorUid); }

    private static Map<String, SensorDataParams> params() { return CloudState.get().cache("sensorParams", HashMap::new); }

    /** Applies settings (e.g. LOW_TEMP, HIGH_TEMP, COOL_DEGREE, MODE) to the sensor; SENSORDATACTRL_ACK here and on DeviceManager. */
    public void sendSettings(String opuUid, String sensorUid, ArrayList<String> keys, ArrayList<String> values) {
        CloudState s = CloudState.get();
        SensorInfo x = s.sensor(sensorUid);
        for (int i = 0; x != null && i < keys.size() && i < values.size(); i++) s.setValue(x, "FAN".equals(keys.get(i)) ? "fanMode" : camel(keys.get(i)), values.get(i));
        ActivationMessage ack = new ActivationMessage("SENSORDATACTRL_ACK", "OPU_UID", opuUid, "SENSOR_UID", sensorUid, "STATUS", x == null ? "404" : "200");
        send(ack);
        DeviceManager.getInstance().send(ack);
    }

    private static String camel(String key) {
        StringBuilder b = new StringBuilder();
        for (String p : key.toLowerCase().split("_"))
            b.append(b.length() == 0 || p.isEmpty() ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1));
        return b.toString();
    }

    /** Sends the sensor's "params" (fw_ver, wlan_ver, fs_ver, version, mode, pars, dir) as PARAMNAME/PARAMVALUE pairs. */
    void report(String sensorUid) {
        CloudState s = CloudState.get();
        SensorInfo x = s.sensor(sensorUid);
        if (x == null) return;
        Object p = s.raw(x).get("params");
        ActivationMessage m = new ActivationMessage("SENSORDATAPARAM", "SENSOR_UID", sensorUid);
        SensorDataParams d = new SensorDataParams();
        if (p instanceof JSONObject) for (Object k : ((JSONObject) p).keySet()) {
            String v = CloudState.str(((JSONObject) p).get(k));
            m.addParam("PARAMNAME", (String) k).addParam("PARAMVALUE", v);
            switch ((String) k) {
                case "fw_ver": d.setBsnFirmwareVersion(v); break;
                case "wlan_ver": d.setWlanFirmwareVersion(v); break;
                case "fs_ver": d.setFileSystemVersion(v); break;
                case "version": d.setBcgVersion(v); break;
                case "mode": d.setRunningMode(v); break;
                case "pars": d.setCalibrationParameters(v); break;
                case "dir": d.setMeasurementDirection(v); break;
                default: break;
            }
        }
        params().put(sensorUid, d);
        send(m);
    }
}
