// Stand-in for the cloud/hub SDK: the account's scenes (the "scenes" section: id, opuUid, name, devices
// {device uid: "1" on / "0" off}). Running a scene sends it to its hub, which sets each device's "power".
// Replies SCENE_LIST (OPU_UID), SCENE_SAVE_ACK, SCENE_DELETE_ACK and SCENE_RUN_ACK (STATUS, SCENE_ID).
package sdk.client.core;

import com.ralvovo.model.SensorInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SceneManager extends CloudObservable {
    private static SceneManager instance;

    public static synchronized SceneManager getInstance() {
        if (instance == null) instance = new SceneManager();
        return instance;
    }

    private JSONArray items() { return CloudState.get().list("scenes"); }

    private JSONObject find(String id) {
        for (Object o : items()) if (id != null && id.equals(((JSONObject) o).get("id"))) return (JSONObject) o;
        return null;
    }

    public void requestScenes(String opuUid) { send("SCENE_LIST", "OPU_UID", opuUid); }

    /** The ids of the hub's scenes, in order. */
    public List<String> getScenes(String opuUid) {
        List<String> l = new ArrayList<>();
        for (Object o : items()) if (opuUid.equals(((JSONObject) o).get("opuUid"))) l.add(CloudState.str(((JSONObject) o).get("id")));
        return l;
    }

    public String getName(String id) { JSONObject j = find(id); return j == null ? null : CloudState.str(j.get("name")); }

    /** A copy of the scene's devices: uid -> "1" (on) or "0" (off). */
    public Map<String, String> getDevices(String id) {
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject j = find(id);
        Object d = j == null ? null : j.get("devices");
        if (d instanceof JSONObject) for (Object k : ((JSONObject) d).keySet()) m.put((String) k, CloudState.str(((JSONObject) d).get(k)));
        return m;
    }

    /** Stores a scene; an empty id adds one. STATUS 404 for an unknown hub or id. */
    @SuppressWarnings("unchecked")
    public synchronized void saveScene(String opuUid, String id, String name, Map<String, String> devices) {
        boolean add = id == null || id.isEmpty();
        JSONObject j = add ? new JSONObject() : find(id);
        if (j == null || CloudState.get().opu(opuUid) == null) { send("SCENE_SAVE_ACK", "STATUS", "404", "SCENE_ID", id); return; }
        if (add) {
            int n = 1;
            while (find("SC" + n) != null) n++;
            j.put("id", id = "SC" + n);
            items().add(j);
        }
        JSONObject d = new JSONObject();
        d.putAll(devices);
        j.put("opuUid", opuUid);
        j.put("name", name);
        j.put("devices", d);
        send("SCENE_SAVE_ACK", "STATUS", "200", "SCENE_ID", id);
    }

    public synchronized void deleteScene(String id) {
        JSONObject j = find(id);
        if (j != null) items().remove(j);
        send("SCENE_DELETE_ACK", "STATUS", j == null ? "404" : "200", "SCENE_ID", id);
    }

    /** The hub applies the scene: each of its devices named in it gets the scene's power value. */
    public void runScene(String id) {
        JSONObject j = find(id);
        CloudState s = CloudState.get();
        if (j != null) {
            String opu = CloudState.str(j.get("opuUid"));
            for (Map.Entry<String, String> e : getDevices(id).entrySet()) {
                SensorInfo x = s.sensor(e.getKey());
                if (x != null && opu.equals(x.getOpuUid())) s.setValue(x, "power", e.getValue());
            }
        }
        send("SCENE_RUN_ACK", "STATUS", j == null ? "404" : "200", "SCENE_ID", id);
    }
}
