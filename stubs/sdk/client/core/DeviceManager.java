// Stand-in for the cloud/hub SDK: the registry of the account's hubs (OPUs), cameras and sensors.
// It notifies ActivationMessage (IPDLIST, SERVICE_POLICY, CONNECT_STATUS, replies to DeviceCommands).
package sdk.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.DeviceState;
import com.ralvovo.model.DispenserSchedule;
import com.ralvovo.model.SensorInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeviceManager extends CloudObservable {
    private static DeviceManager instance;
    private final Map<String, DeviceState.PlayState> playStates = new HashMap<>();
    boolean connecting;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) instance = new DeviceManager();
        return instance;
    }

    private CloudState s() { return CloudState.get(); }

    /** The service (re)connects when the app first listens while it is disconnected. */
    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        if (!AppConfig.isConnected() && !connecting) {
            connecting = true;
            handler().post(this::connect);
        }
    }

    /** Connection up: the device list, then each hub's line state and service policy. */
    void connect() {
        connecting = false;
        AppConfig.setConnected(true);
        deliver(new ActivationMessage("IPDLIST"));
        for (CameraInfo opu : s().opus()) {
            deliver(connectStatus(opu.getUid()));
            deliver(new ActivationMessage("SERVICE_POLICY", "AGENT_UID", opu.getUid()));
            for (CameraInfo2 c : opu.getCameras())
                deliver(new ActivationMessage("SERVICE_POLICY", "AGENT_UID", c.getUid()));
        }
    }

    ActivationMessage connectStatus(String uid) {
        String st = s().value(s().any(uid), "lineState");
        return new ActivationMessage("CONNECT_STATUS", "DUID", uid, "STATUS", st == null ? "1" : st, "TYPE", "1");
    }

    /** A copy of the OPU list (callers may remove entries). */
    public ArrayList<CameraInfo> getOpuList() { return new ArrayList<>(s().opus()); }

    public CameraInfo findDevice(String opuUid) { return opuUid == null ? null : s().opu(opuUid); }

    public CameraInfo2 getDevice(String agentUid) { return s().camera(agentUid); }

    public ArrayList<CameraInfo2> getDevices() { return s().cameras(); }

    public SensorInfo getSensorInfo(String sensorUid) { return sensorUid == null ? null : s().sensor(sensorUid); }

    public SensorInfo getSensor(String opuUid, String sensorUid) {
        CameraInfo opu = findDevice(opuUid);
        if (opu != null) for (SensorInfo x : opu.getSensors()) if (x.getUid().equals(sensorUid)) return x;
        return null;
    }

    public Collection<SensorInfo> getSensors() { return s().sensors(); }

    /** tid "1" = hub, "2" = camera, "3" = sensor. */
    public String getDeviceName(String tid, String duid) {
        if (duid == null) return null;
        if ("1".equals(tid)) { CameraInfo o = s().opu(duid); return o == null ? null : o.getName(); }
        if ("2".equals(tid)) { CameraInfo2 c = s().camera(duid); return c == null ? null : c.getName(); }
        SensorInfo x = s().sensor(duid);
        return x == null ? null : x.getName();
    }

    void rename(String duid, String name) {
        Object o = s().any(duid);
        if (o != null) s().setValue(o, "name", name);
    }

    /** Dispenser schedules by sensor uid, seeded from each sensor's "schedule". */
    private Map<String, DispenserSchedule> schedules() {
        return s().cache("schedules", () -> {
            Map<String, DispenserSchedule> m = new HashMap<>();
            for (SensorInfo x : s().sensors()) {
                Object o = s().raw(x).get("schedule");
                if (!(o instanceof JSONObject)) continue;
                JSONObject j = (JSONObject) o;
                String[] times = new String[6];
                JSONArray t = CloudState.arr(j, "times");
                for (int i = 0; i < 6; i++) times[i] = i < t.size() ? CloudState.str(t.get(i)) : "";
                m.put(x.getUid(), new DispenserSchedule(x.getUid(), CloudState.str(j.get("name")), CloudState.str(j.get("repeatDays")),
                        CloudState.str(j.get("enabled")), times, CloudState.str(j.get("state"))));
            }
            return m;
        });
    }

    /** A copy: the caller may change it (the schedule screen sorts its times in place). */
    public DispenserSchedule getSchedule(String sensorUid) {
        DispenserSchedule d = schedules().get(sensorUid);
        return d == null ? null : d.clone();
    }

    /** Stores the schedule; it stays pending ("301") while the dispenser needs a sync. */
    public void saveSchedule(String opuUid, String sensorUid, String name, String repeatDays, String enabled, String[] times) {
        SensorInfo x = getSensor(opuUid, sensorUid);
        String state = x != null && x.needsSync() ? DispenserSchedule.STATE_PENDING : "";
        schedules().put(sensorUid, new DispenserSchedule(sensorUid, name, repeatDays, enabled, times, state));
    }

    /** The device id of a camera (its uid inside the hub). */
    public String getDeviceId(String agentUid) {
        CameraInfo2 c = s().camera(agentUid);
        return c == null ? agentUid : c.getUid();
    }

    /** 1 / 0 = a plan is in service, -1 = no plan (the default). */
    public int getPlanState(String agentUid) {
        String v = s().value(s().any(agentUid), "planState");
        return v == null ? -1 : Integer.parseInt(v);
    }

    /** End of the service period in ms; 0 = ended. */
    public long getServiceEndTime(String agentUid) {
        String v = s().value(s().any(agentUid), "serviceEndTime");
        return v == null ? 0 : Long.parseLong(v);
    }

    /** Sets a device's plan (tests only; there is no plan otherwise). */
    public void setPlan(String uid, int planState, long serviceEndTime) {
        Object o = s().any(uid);
        s().setValue(o, "planState", String.valueOf(planState));
        s().setValue(o, "serviceEndTime", String.valueOf(serviceEndTime));
    }

    /** Who is talking to the camera, or null. */
    public String getTalkStatus(String agentUid) { return s().value(s().any(agentUid), "talkStatus"); }

    public void setPlayState(String agentUid, DeviceState.PlayState state) { playStates.put(agentUid, state); }

    public int getInactiveHours(String sensorUid) {
        String v = s().value(s().any(sensorUid), "inactiveHours");
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** The sign-in service: the account the data file holds, its userName and, once one is set, its password. */
    public boolean signIn(String userName, String password) {
        JSONObject account = s().section("account");
        Object set = account.get("password");
        return userName.equals(account.get("userName")) && (set == null || set.equals(password));
    }

    /** The stand-in starts signed in: it leaves what a sign-in leaves, the account's user name when none is saved. */
    public static void startSignedIn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("uname"))
            prefs.edit().putString("uname", CloudState.str(CloudState.get().section("account").get("userName"))).apply();
    }

    /** Drops the session: disconnected, caches cleared. */
    public void onSignOut(Context context) {
        AppConfig.setConnected(false);
        playStates.clear();
        ProfileManager.getInstance().clear();
    }
}
