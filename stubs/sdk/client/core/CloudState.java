// Stand-in for the cloud/hub SDK: the in-memory cloud account (hubs, cameras, sensors, people, ...),
// seeded once from the JSON file named by the system property "cloud.data".
package sdk.client.core;

import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.SensorInfo;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CloudState {
    private static CloudState instance;
    private final JSONObject root;
    private final ArrayList<CameraInfo> opus = new ArrayList<>();
    private final Map<Object, JSONObject> raw = new IdentityHashMap<>();
    private final Map<String, Object> cache = new HashMap<>();

    public static synchronized CloudState get() {
        if (instance == null) instance = new CloudState(load());
        return instance;
    }

    /** Drops the state; the next get() reads the file again (tests). */
    public static synchronized void reset() {
        instance = null;
        CloudObservable.dropObservers();
        AppConfig.setConnected(false);
        AppConfig.currentOpuIndex = AppConfig.selectedOpuIndex = AppConfig.currentPage = 0;
        DeviceManager.getInstance().connecting = false;
        ProfileManager.getInstance().clear();
        EventManager.getInstance().clear();
    }

    /** Data a manager derives from this state (dropped with it by reset()). */
    @SuppressWarnings("unchecked")
    public synchronized <T> T cache(String key, Supplier<T> make) {
        Object o = cache.get(key);
        if (o == null) { o = make.get(); cache.put(key, o); }
        return (T) o;
    }

    private static JSONObject load() {
        String path = System.getProperty("cloud.data", "stubs/cloud-data.json");
        try (Reader r = new FileReader(path)) {
            return (JSONObject) new JSONParser().parse(r);
        } catch (Exception e) {
            throw new IllegalStateException("cloud data " + path, e);
        }
    }

    private CloudState(JSONObject root) {
        this.root = root;
        for (Object o : list("opus")) opus.add(buildOpu((JSONObject) o));
    }

    CameraInfo buildOpu(JSONObject j) {
        CameraInfo opu = build(CameraInfo.class, j);
        for (Object c : arr(j, "cameras")) {
            CameraInfo2 cam = build(CameraInfo2.class, (JSONObject) c);
            cam.setOpuId(opu.getUid());
            cam.setOpuName(opu.getName());
            opu.addCamera(cam);
        }
        for (Object d : arr(j, "devices")) {
            Object dev = buildDevice((JSONObject) d);
            apply(dev, "opuUid", opu.getUid());
            opu.addDevice(dev);
        }
        for (Object c : arr(j, "channels")) opu.getChannels().add(build(com.ralvovo.model.ChannelInfo.class, (JSONObject) c));
        return opu;
    }

    Object buildDevice(JSONObject j) {
        try {
            String cls = str(j.get("class"));
            Class<?> t = cls == null ? SensorInfo.class : Class.forName(cls);
            return build(t, j);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a model object and fills it through its one-argument setters named after the JSON keys. */
    public <T> T build(Class<T> type, JSONObject j) {
        try {
            T obj = type.getDeclaredConstructor().newInstance();
            for (Object k : j.keySet()) apply(obj, (String) k, j.get(k));
            raw.put(obj, j);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName(), e);
        }
    }

    /** Sets one field of a model object through its setter; returns false when there is none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean apply(Object obj, String key, Object v) {
        if (key.isEmpty() || v instanceof JSONObject || v instanceof JSONArray) return false;
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : obj.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            String s = v == null ? null : String.valueOf(v);
            Object a;
            if (t == String.class) a = s;
            else if (t == boolean.class || t == Boolean.class) a = "1".equals(s) || "true".equalsIgnoreCase(s);
            else if (t == int.class || t == Integer.class) a = s == null ? 0 : (int) Double.parseDouble(s);
            else if (t == long.class || t == Long.class) a = s == null ? 0L : (long) Double.parseDouble(s);
            else if (t == double.class) a = s == null ? 0d : Double.parseDouble(s);
            else if (t.isEnum() && s != null) a = Enum.valueOf((Class<Enum>) t, s.toUpperCase());
            else continue;
            try {
                m.invoke(obj, a);
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        return false;
    }

    /** The JSON object a model object was built from (its extra, non-model values live there too). */
    public JSONObject raw(Object modelObject) {
        JSONObject j = raw.get(modelObject);
        if (j == null) { j = new JSONObject(); raw.put(modelObject, j); }
        return j;
    }

    /** A value of a model object's JSON: its "extra" object first, then the object itself. */
    public String value(Object modelObject, String key) {
        if (modelObject == null) return null;
        JSONObject j = raw(modelObject);
        Object st = j.get("extra");
        if (st instanceof JSONObject && ((JSONObject) st).containsKey(key)) return str(((JSONObject) st).get(key));
        return str(j.get(key));
    }

    /** Stores a value in the object's "extra" and, where the model has a setter, in the model too. */
    @SuppressWarnings("unchecked")
    public void setValue(Object modelObject, String key, String v) {
        if (modelObject == null) return;
        JSONObject j = raw(modelObject);
        Object st = j.get("extra");
        if (!(st instanceof JSONObject)) { st = new JSONObject(); j.put("extra", st); }
        ((JSONObject) st).put(key, v);
        apply(modelObject, key, v);
    }

    /** A top-level object section (created empty when absent). */
    @SuppressWarnings("unchecked")
    public JSONObject section(String name) {
        Object o = root.get(name);
        if (!(o instanceof JSONObject)) { o = new JSONObject(); root.put(name, o); }
        return (JSONObject) o;
    }

    /** A top-level list section (created empty when absent). */
    @SuppressWarnings("unchecked")
    public JSONArray list(String name) {
        Object o = root.get(name);
        if (!(o instanceof JSONArray)) { o = new JSONArray(); root.put(name, o); }
        return (JSONArray) o;
    }

    /** A list inside an object (created empty when absent). */
    @SuppressWarnings("unchecked")
    public static JSONArray arr(JSONObject j, String name) {
        Object o = j.get(name);
        if (!(o instanceof JSONArray)) { o = new JSONArray(); j.put(name, o); }
        return (JSONArray) o;
    }

    /** A boolean from the "account" section. */
    public boolean flag(String key, boolean def) {
        Object o = section("account").get(key);
        return o instanceof Boolean ? (Boolean) o : def;
    }

    public ArrayList<CameraInfo> opus() { return opus; }

    public CameraInfo opu(String uid) {
        for (CameraInfo o : opus) if (o.getUid().equals(uid)) return o;
        return null;
    }

    public ArrayList<CameraInfo2> cameras() {
        ArrayList<CameraInfo2> l = new ArrayList<>();
        for (CameraInfo o : opus) l.addAll(o.getCameras());
        return l;
    }

    public CameraInfo2 camera(String uid) {
        for (CameraInfo2 c : cameras()) if (uid != null && (uid.equals(c.getAgentUid()) || uid.equals(c.getUid()))) return c;
        return null;
    }

    public ArrayList<SensorInfo> sensors() {
        ArrayList<SensorInfo> l = new ArrayList<>();
        for (CameraInfo o : opus) l.addAll(o.getSensors());
        return l;
    }

    public SensorInfo sensor(String uid) {
        for (SensorInfo s : sensors()) if (s.getUid().equals(uid)) return s;
        return null;
    }

    /** The OPU that holds a camera or device uid (or the OPU itself). */
    public CameraInfo opuOf(String uid) {
        for (CameraInfo o : opus) {
            if (o.getUid().equals(uid)) return o;
            for (CameraInfo2 c : o.getCameras()) if (uid.equals(c.getAgentUid()) || uid.equals(c.getUid())) return o;
            for (SensorInfo s : o.getSensors()) if (uid.equals(s.getUid())) return o;
        }
        return null;
    }

    /** The hub, camera or sensor with this uid. */
    public Object any(String uid) {
        Object o = opu(uid);
        if (o == null) o = camera(uid);
        if (o == null) o = sensor(uid);
        return o;
    }

    static String str(Object o) { return o == null ? null : String.valueOf(o); }
}
