// Stand-in for the cloud/hub SDK: device activation (CDA). A scanned serial or BSSID found in the seed's
// "activation" list becomes a hub, camera or sensor of the account; replies are ActivationMessages.
package sdk.client.core;

import android.content.Context;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import org.json.simple.JSONObject;

public class ActivationManager extends CloudObservable {
    private static ActivationManager instance;

    public static synchronized ActivationManager getInstance() {
        if (instance == null) instance = new ActivationManager();
        return instance;
    }

    /** The setup wizard opens when the account has no hub yet. */
    public boolean shouldOpenCda(Context context) { return CloudState.get().opus().isEmpty(); }

    /**
     * Activates the device named by scanValue (serial or BSSID) under opuUid. Type 16 puts the scanned hub in
     * the place of hub opuUid (REPLACE_OPU_ACK 100, then 200 or a code); reactivateUid reactivates a device of
     * the account. Otherwise REQUEST_ACTIVATION_ACK (7434 for a hub without Wi-Fi), then ACTIVATION_ACK (200,
     * or 401 for an unknown device), then IPDLIST on DeviceManager.
     */
    @SuppressWarnings("unchecked")
    public void activate(int type, String scanValue, String reactivateUid, String opuUid) {
        CloudState s = CloudState.get();
        String target = opuUid == null ? "" : opuUid;
        JSONObject entry = null;
        for (Object o : s.list("activation")) {
            JSONObject j = (JSONObject) o;
            if (scanValue != null && (scanValue.equals(j.get("serial")) || scanValue.equalsIgnoreCase(CloudState.str(j.get("bssid"))))) entry = j;
        }
        String kind = entry == null ? "" : CloudState.str(entry.get("kind"));
        CameraInfo opu = s.opu(target);
        if (type == 16) {
            send("REPLACE_OPU_ACK", "CODE", "100", "OPU_UID", target);
            String code = opu == null ? "306" : entry == null ? "303" : !"opu".equals(kind) ? "304" : "200";
            if (code.equals("200")) {
                s.list("activation").remove(entry);
                JSONObject dev = (JSONObject) entry.get("device");
                for (Object k : dev.keySet()) if (!"uid".equals(k) && !"name".equals(k)) CloudState.apply(opu, (String) k, dev.get(k));
            }
            send("REPLACE_OPU_ACK", "CODE", code, "OPU_UID", target, "DISPLAYNAME", opu == null ? "" : opu.getName());
            return;
        }
        if (reactivateUid != null) {
            Object dev = s.any(reactivateUid);
            send("REQUEST_ACTIVATION_ACK", "CODE", "200", "OPU_UID", target);
            send("ACTIVATION_ACK", "CODE", dev == null ? "401" : "200", "OPU_UID", target,
                    "DISPLAYNAME", dev == null ? "" : CloudState.str(s.raw(dev).get("name")), "REPORT", "");
            return;
        }
        if (entry == null || (!"opu".equals(kind) && opu == null)) {
            send("REQUEST_ACTIVATION_ACK", "CODE", "200", "OPU_UID", target);
            send("ACTIVATION_ACK", "CODE", "401", "OPU_UID", target, "DISPLAYNAME", "");
            return;
        }
        if (entry.get("wifi") != null) {
            entry.put("waiting", true);
            send("REQUEST_ACTIVATION_ACK", "CODE", "7434", "OPU_UID", target);
            return;
        }
        send("REQUEST_ACTIVATION_ACK", "CODE", "200", "OPU_UID", target);
        complete(entry, opu);
    }

    /**
     * The waiting hub's smart-config receiver: it takes the credentials of its network (seed "wifi"), joins it,
     * and reports its activation a second later. Called off the main thread.
     */
    public synchronized boolean receiveSmartConfig(String ssid, String password, String serverAddress) {
        for (Object o : CloudState.get().list("activation")) {
            final JSONObject hub = (JSONObject) o;
            JSONObject wifi = (JSONObject) hub.get("wifi");
            if (hub.get("waiting") == null || !wifi.get("ssid").equals(ssid) || !wifi.get("password").equals(password)) continue;
            hub.remove("waiting");
            handler().postDelayed(() -> complete(hub, null), 1000);
            return true;
        }
        return false;
    }

    private void complete(JSONObject entry, CameraInfo opu) {
        CloudState s = CloudState.get();
        String kind = CloudState.str(entry.get("kind"));
        JSONObject dev = (JSONObject) entry.get("device");
        s.list("activation").remove(entry);
        String name, target = opu == null ? "" : opu.getUid();
        if ("opu".equals(kind)) {
            CameraInfo n = s.buildOpu(dev);
            s.opus().add(n);
            target = n.getUid();
            name = n.getName();
        } else if ("camera".equals(kind)) {
            CameraInfo2 c = s.build(CameraInfo2.class, dev);
            c.setOpuId(opu.getUid());
            c.setOpuName(opu.getName());
            opu.addCamera(c);
            name = c.getName();
        } else {
            Object x = s.buildDevice(dev);
            CloudState.apply(x, "opuUid", opu.getUid());
            opu.addDevice(x);
            name = CloudState.str(dev.get("name"));
        }
        send("ACTIVATION_ACK", "CODE", "200", "OPU_UID", target, "DISPLAYNAME", name, "REPORT", "");
        DeviceManager.getInstance().send(new ActivationMessage("IPDLIST"));
    }

    // Setup wizard (innovateCda): look-up, Wi-Fi join, Z-Wave inclusion. Replies on this observable.

    private JSONObject find(String serial) {
        for (Object o : CloudState.get().list("activation")) if (((JSONObject) o).get("serial").equals(serial)) return (JSONObject) o;
        return null;
    }

    /** What a serial is: CDA_PRODUCT {CODE 200 (UID, MODEL, MODE, MIFI) or 401 when unknown}. */
    public void identify(String serial) {
        JSONObject e = find(serial);
        if (e == null) { send("CDA_PRODUCT", "CODE", "401"); return; }
        String kind = CloudState.str(e.get("kind")), model = CloudState.str(e.get("model"));
        if (model == null) model = "opu".equals(kind) ? "OPU" : "camera".equals(kind) ? "IPCAM" : "SENSOR";
        send("CDA_PRODUCT", "CODE", "200", "UID", CloudState.str(((JSONObject) e.get("device")).get("uid")), "MODEL", model,
                "MODE", CloudState.str(e.get("mode")), "MIFI", Boolean.TRUE.equals(e.get("mifi")) ? "1" : "0");
    }

    /** The device joins the network when it is its "wifi" (ssid, password, wpa) or it has none: WIFI_SETUP_ACK 200, else 408. */
    public void setupWifi(String serial, String ssid, String password, boolean wpa) {
        JSONObject e = find(serial), w = e == null ? null : (JSONObject) e.get("wifi");
        boolean ok = e != null && (w == null || (ssid.equals(w.get("ssid")) && password.equals(w.get("password")) && wpa == Boolean.TRUE.equals(w.get("wpa"))));
        if (ok) e.remove("wifi");
        send("WIFI_SETUP_ACK", "CODE", ok ? "200" : "408");
    }

    /** The hub's Z-Wave exclusion, or inclusion (a device of the model joins the hub): ZWAVE_*_ACK, 410 without the hub. */
    @SuppressWarnings("unchecked")
    public void zwave(String opuUid, boolean include, String model) {
        CloudState s = CloudState.get();
        CameraInfo opu = s.opu(opuUid);
        String type = include ? "ZWAVE_INCLUDE_ACK" : "ZWAVE_EXCLUDE_ACK";
        if (opu == null || !include) { send(type, "CODE", opu == null ? "410" : "200"); return; }
        JSONObject dev = new JSONObject();
        dev.put("uid", opuUid + "-ZW" + (opu.getDevices().size() + 1));
        dev.put("name", model);
        Object x = s.buildDevice(dev);
        CloudState.apply(x, "opuUid", opuUid);
        opu.addDevice(x);
        send(type, "CODE", "200", "UID", (String) dev.get("uid"));
        DeviceManager.getInstance().send(new ActivationMessage("IPDLIST"));
    }

    /** A brand's Z-Wave models (seed "zwaveModels"): ZWAVE_MODELS {MODELS a,b}. */
    @SuppressWarnings("unchecked")
    public void requestZwaveModels(String brand) {
        Object l = CloudState.get().section("zwaveModels").get(brand);
        send("ZWAVE_MODELS", "BRAND", brand, "MODELS", l == null ? "" : String.join(",", (java.util.List<String>) l));
    }
}
