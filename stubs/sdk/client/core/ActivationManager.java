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
     * Activates the device named by scanValue (serial or BSSID) under opuUid, or, with reactivateUid,
     * replaces that hub. Replies: REPLACE_OPU_ACK, or REQUEST_ACTIVATION_ACK then ACTIVATION_ACK
     * (CODE 200 on success, 401 for an unknown device), then IPDLIST on DeviceManager.
     */
    public void activate(int type, String scanValue, String reactivateUid, String opuUid) {
        CloudState s = CloudState.get();
        if (reactivateUid != null) {
            CameraInfo opu = s.opu(reactivateUid);
            send("REPLACE_OPU_ACK", "CODE", opu == null ? "7431" : "200", "OPU_UID", reactivateUid,
                    "DISPLAYNAME", opu == null ? "" : opu.getName());
            return;
        }
        String target = opuUid == null ? "" : opuUid;
        send("REQUEST_ACTIVATION_ACK", "CODE", "200", "OPU_UID", target);
        JSONObject entry = null;
        for (Object o : s.list("activation")) {
            JSONObject j = (JSONObject) o;
            if (scanValue != null && (scanValue.equals(j.get("serial")) || scanValue.equalsIgnoreCase(CloudState.str(j.get("bssid"))))) entry = j;
        }
        CameraInfo opu = s.opu(target);
        String kind = entry == null ? "" : CloudState.str(entry.get("kind"));
        JSONObject dev = entry == null ? null : (JSONObject) entry.get("device");
        if (dev == null || (!"opu".equals(kind) && opu == null)) {
            send("ACTIVATION_ACK", "CODE", "401", "OPU_UID", target, "DISPLAYNAME", "");
            return;
        }
        s.list("activation").remove(entry);
        String name;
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
        DeviceManager.getInstance().send("IPDLIST");
    }
}
