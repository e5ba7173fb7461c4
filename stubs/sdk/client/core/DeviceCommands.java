// Stand-in for the cloud/hub SDK: sends hub, camera and sensor requests. Each request changes the cloud
// state where it sets something, and the answer arrives as a notification (see the reply per method).
package sdk.client.core;

import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.DeviceSettings;
import com.ralvovo.model.SensorInfo;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeviceCommands {
    private static DeviceCommands instance;

    public static synchronized DeviceCommands getInstance() {
        if (instance == null) instance = new DeviceCommands();
        return instance;
    }

    private static CloudState s() { return CloudState.get(); }

    private static void reply(String type, String... kv) { DeviceManager.getInstance().send(type, kv); }

    private static String or(String v, String def) { return v == null ? def : v; }

    // ---- hubs (OPUs)

    /** Marks the sensor with this serial as synced. */
    public void syncSensor(String opuUid, String serial) {
        CameraInfo opu = s().opu(opuUid);
        if (opu != null) for (SensorInfo x : opu.getSensors())
            if (x.getSerialNumber().equals(serial)) s().setValue(x, "syncPending", "false");
    }

    /** Reply: IPDLIST. */
    public void refreshSensors(String opuUid) { reply("IPDLIST"); }

    /** Reply: CONNECT_STATUS per hub. */
    public void requestOpuStatus(String opuUid, String flag) {
        for (CameraInfo o : s().opus()) DeviceManager.getInstance().send(DeviceManager.getInstance().connectStatus(o.getUid()));
    }

    /** Reply: IPDLIST. */
    public void refreshDeviceList(String opuUid, String flag) { reply("IPDLIST"); }

    /** Reply: 3G_STATUS. */
    public void setCellularMode(String opuUid, String on) {
        s().setValue(s().opu(opuUid), "cellularMode", on);
        reply("3G_STATUS", "AGENT_UID", opuUid);
    }

    /** Reply: SET_OPU_SSID_SETTING_ACK. */
    public void setSsidHidden(String opuUid, boolean hide) {
        CameraInfo opu = s().opu(opuUid);
        if (opu == null) { reply("SET_OPU_SSID_SETTING_ACK", "STATUS", "500"); return; }
        s().setValue(opu, "ssidHidden", hide ? "1" : "0");
        reply("SET_OPU_SSID_SETTING_ACK", "STATUS", "200");
    }

    public void requestSaveDays(String opuUid) {
        CameraInfo opu = s().opu(opuUid);
        if (opu != null) reply("SAVE_DAYS", "OPU_UID", opuUid, "DAYS", opu.getSaveDays());
    }

    public void requestBackupToken(String opuUid) {
        Object opu = s().opu(opuUid);
        reply("BACKUP_TOKEN", "TYPE", "0", "TOKEN", or(s().value(opu, "backupToken"), ""), "ACCOUNT", or(s().value(opu, "backupAccount"), ""));
    }

    /** Reply: ARM_CONFIG with the hub's "armConfig" values. */
    public void requestArmConfig(String opuUid) {
        ActivationMessage m = new ActivationMessage("ARM_CONFIG", "OPU_UID", opuUid);
        Object cfg = s().raw(s().opu(opuUid)).get("armConfig");
        if (cfg instanceof JSONObject) for (Object k : ((JSONObject) cfg).keySet()) m.put((String) k, CloudState.str(((JSONObject) cfg).get(k)));
        DeviceManager.getInstance().send(m);
    }

    /** Arms ("1") or disarms ("0") the hub. Reply: SET_ARM_ON_ACK / SET_ARM_OFF_ACK (STATUS 200, 404 for an unknown hub). */
    public void setArmMode(String opuUid, String mode) {
        CameraInfo opu = s().opu(opuUid);
        if (opu != null) s().setValue(opu, "armMode", mode);
        reply("1".equals(mode) ? "SET_ARM_ON_ACK" : "SET_ARM_OFF_ACK", "OPU_UID", opuUid, "STATUS", opu == null ? "404" : "200");
    }

    public void requestSsidSetting(String opuUid) {
        reply("OPU_SSID_SETTING", "OPU_UID", opuUid, "HIDE", or(s().value(s().opu(opuUid), "ssidHidden"), "0"));
    }

    /** Renames a hub, camera or sensor. Reply: RENAME_DEVICE. */
    public void renameDevice(String tid, String duid, String name) {
        DeviceManager.getInstance().rename(duid, name);
        reply("RENAME_DEVICE", "DUID", duid, "NAME", name);
    }

    /** Restarts a hub, camera or sensor. Reply: RESTART_DEVICE_ACK (STATUS 404 when unknown). */
    public void restartDevice(String opuUid, String duid) {
        reply("RESTART_DEVICE_ACK", "DUID", duid, "STATUS", s().any(duid) == null ? "404" : "200");
    }

    /** Removes a camera or sensor from its hub, or the hub from the account. Reply: REMOVE_DEVICE, or ERROR when unknown;
     *  a sensor that others hang off stays, with CODE 7601 and their SENSOR_UIDs. */
    public void removeDevice(String opuUid, String duid) {
        CameraInfo opu = s().opu(opuUid);
        Object dev = opuUid.equals(duid) ? opu : s().any(duid);
        if (opu == null || dev == null) { reply("ERROR", "DUID", duid, "CODE", "404"); return; }
        if (dev instanceof SensorInfo) {
            ActivationMessage m = new ActivationMessage("REMOVE_DEVICE", "DUID", duid, "OPU_UID", opuUid, "CODE", "7601");
            for (SensorInfo x : opu.getSensors()) if (duid.equals(x.getParentUid())) m.addParam("SENSOR_UID", x.getUid());
            if (m.getBody().getValue("SENSOR_UID") != null) { DeviceManager.getInstance().send(m); return; }
        }
        if (dev == opu) s().opus().remove(opu);
        else if (!opu.getCameras().remove(dev)) opu.getDevices().remove(dev);
        reply("REMOVE_DEVICE", "DUID", duid, "OPU_UID", opuUid, "CODE", "200");
    }

    // ---- cameras

    private static CameraInfo2 cam(String uid) { return s().camera(uid); }

    /** Reply: VIDEO_ABILITY_INFO. */
    public void requestFunctions(String uid, String flag) { reply("VIDEO_ABILITY_INFO", "AGENT_UID", uid); }

    /** Starts the camera's live stream (type "0" video, "1" audio): decoders and frames come from ServiceLocator. */
    public void requestStream(String uid, String type) { ServiceLocator.getInstance().startMedia(uid, type); }

    /** Reply: VIDEO_CONFIG_INFO (the camera's WDR is in CameraInfo2). */
    public void requestWdr(String uid) { reply("VIDEO_CONFIG_INFO", "AGENT_UID", uid); }

    /** Selects a resolution/function; extra marks the alternate form ("8-"). Reply: VIDEO_CONFIG_INFO. */
    public void setFunction(String uid, String code, boolean extra) {
        CameraInfo2 c = cam(uid);
        if (c != null) s().setValue(c, "function", extra ? code + "-" : code);
        reply("VIDEO_CONFIG_INFO", "AGENT_UID", uid);
    }

    /** Reply: MEDIA_FUNC_REPORT. */
    public void setSettings(String uid, DeviceSettings settings) {
        CameraInfo2 c = cam(uid);
        if (c != null && settings.getImpact() != null) s().setValue(c, "impact", settings.getImpact());
        if (c != null && settings.getSensitivity() != null) s().setValue(c, "motionSensitivity", settings.getSensitivity());
        reply("MEDIA_FUNC_REPORT", "AGENT_UID", uid);
    }

    public void setSoundSensitivity(String uid, int value) {
        s().setValue(cam(uid), "soundSensitivity", String.valueOf(value));
        reply("MEDIA_FUNC_REPORT", "AGENT_UID", uid);
    }

    public void setWdr(String uid, int value) {
        s().setValue(cam(uid), "wdr", String.valueOf(value));
        reply("MEDIA_FUNC_REPORT", "AGENT_UID", uid);
    }

    /** Reply: PUBLIC_STATUS. */
    public void setBroadcast(String duid, String on) {
        s().setValue(cam(duid), "broadcast", on);
        reply("PUBLIC_STATUS", "AGENT_UID", duid, "STATUS", on);
    }

    /** Reply: VIEWABLE_STATUS. */
    public void setLiveStream(String duid, String on) {
        s().setValue(cam(duid), "viewable", on);
        reply("VIEWABLE_STATUS", "AGENT_UID", duid, "ENABLE", on);
    }

    /** Reply: RECORD_STATUS. */
    public void setRecordSettings(String duid, String enable, String enableAudio, String recordingType) {
        CameraInfo2 c = cam(duid);
        s().setValue(c, "recordEnable", enable);
        s().setValue(c, "recordAudio", enableAudio);
        s().setValue(c, "recordingType", recordingType);
        queryRecord(duid);
    }

    /** Reply: VIDEO_CONFIG_INFO. */
    public void setVideoSettings(String duid, String streamMode, String frameRate, String bitrate, String nightVision) {
        CameraInfo2 c = cam(duid);
        s().setValue(c, "streamMode", streamMode);
        s().setValue(c, "frameRate", frameRate);
        s().setValue(c, "bitrate", bitrate);
        s().setValue(c, "nightVision", nightVision);
        reply("VIDEO_CONFIG_INFO", "AGENT_UID", duid);
    }

    /** Reply: IPDLIST_CACHE (the camera's cached device list). */
    public void requestIpdList(String duid, String flag) { reply("IPDLIST_CACHE", "DUID", duid); }

    public void queryIpdl(String duid) { reply("IPDLIST_CACHE", "DUID", duid); }

    public void queryVideoConfig(String duid) { reply("VIDEO_CONFIG_INFO", "AGENT_UID", duid); }

    public void querySoundDetect(String duid) { reply("MEDIA_FUNC_REPORT", "AGENT_UID", duid); }

    /** Reply: CLOUD_RECORD_STATUS. */
    public void queryServiceInfo(String duid) {
        CameraInfo2 c = cam(duid);
        reply("CLOUD_RECORD_STATUS", "DEVICE_UID", duid, "SERVICE", c == null ? "" : c.getCloudService().name);
    }

    /** Reply: SERVICE_POLICY of the camera's hub. */
    public void queryServicePolicy(String duid) {
        CameraInfo opu = s().opuOf(duid);
        reply("SERVICE_POLICY", "AGENT_UID", opu == null ? duid : opu.getUid());
    }

    /** Reply: PUBLIC_STATUS, VIEWABLE_STATUS, MEDIA_FUNC_REPORT. */
    public void queryDeviceSettings(String duid) {
        CameraInfo2 c = cam(duid);
        if (c == null) return;
        reply("PUBLIC_STATUS", "AGENT_UID", duid, "STATUS", c.isBroadcasting() ? "1" : "0");
        reply("VIEWABLE_STATUS", "AGENT_UID", duid, "ENABLE", or(s().value(c, "viewable"), "1"));
        reply("MEDIA_FUNC_REPORT", "AGENT_UID", duid);
    }

    /** Reply (WifiConfigManager): WIFI_CONFIG_INFO. */
    public void queryWifiConfig(String duid) { WifiConfigManager.getInstance().report(duid); }

    /** Reply: RECORD_STATUS and GET_DISK_INFO_ACK. */
    public void queryRecordStatus(String duid) { queryRecord(duid); }

    private void queryRecord(String duid) {
        CameraInfo2 c = cam(duid);
        if (c == null) return;
        reply("RECORD_STATUS", "AGENT_UID", duid, "ENABLE", or(s().value(c, "recordEnable"), "0"),
                "RECORDING_TYPE", or(s().value(c, "recordingType"), "0"), "ENABLE_AUDIO", or(s().value(c, "recordAudio"), "0"));
        reply("GET_DISK_INFO_ACK", "AGENT_UID", duid, "STATUS", or(s().value(c, "diskStatus"), "404"));
    }

    // ---- sensors

    /** Reply: SENSOR_CONFIG. */
    public void requestSensorConfig(String opuUid, String sensorUid) {
        SensorInfo x = s().sensor(sensorUid);
        if (x != null) reply("SENSOR_CONFIG", "OPU_UID", opuUid, "SENSOR_UID", sensorUid, "ENABLE_CODE", x.getEnableFlags());
    }

    /** Reply (SensorDataManager): SENSORDATAPARAM. */
    public void requestSensorParams(String opuUid, String sensorUid, String extra) { SensorDataManager.getInstance().report(sensorUid); }

    /** Reply: SENSOR_CONFIG. */
    public void updateSensorConfig(String opuUid, String sensorUid, String flags) {
        s().setValue(s().sensor(sensorUid), "enableFlags", flags);
        requestSensorConfig(opuUid, sensorUid);
    }

    /** Reply (SensorStatusNotifier): LRG_INTERVAL. */
    public void subscribe(String opuUid, String sensorUid) {
        SensorInfo x = s().sensor(sensorUid);
        if (x != null) SensorStatusNotifier.getInstance().send("LRG_INTERVAL", "SENSOR_UID", sensorUid, "INTERVAL", x.getLocatorInterval());
    }

    /** Reply (WifiConfigManager): AD_WIFI_INFO. */
    public void requestWifiInfo(String opuUid, String sensorUid) { WifiConfigManager.getInstance().report(sensorUid); }

    /** Reply (SensorDataManager): SENSORDATA with the current readings. */
    public void requestSensorData(String opuUid, String sensorUid) {
        SensorInfo x = s().sensor(sensorUid);
        if (x != null) SensorDataManager.getInstance().send("SENSORDATA", "OPU_UID", opuUid, "SENSOR_UID", sensorUid,
                "TEMPERATURE", x.getTemperature(), "HUMIDITY", x.getHumidity());
    }

    public void sendExtraValue(String opuUid, String sensorUid, String value) { s().setValue(s().sensor(sensorUid), "extraValue", value); }

    /** Reply: SENSORDATACTRL_ACK. */
    public void requestSensorDetails(String opuUid, String sensorUid) { reply("SENSORDATACTRL_ACK", "OPU_UID", opuUid, "SENSOR_UID", sensorUid); }

    /** Reply: SENSORDATACTRL_ACK. */
    public void requestExtendedParams(String opuUid, String sensorUid) { reply("SENSORDATACTRL_ACK", "OPU_UID", opuUid, "SENSOR_UID", sensorUid); }

    /** Sends a pill-dispenser schedule to the device, which keeps it as its "schedule". */
    @SuppressWarnings("unchecked")
    public void updateSchedule(String opuUid, String sensorUid, String name, String repeatDays, String enabled, String[] times) {
        SensorInfo x = s().sensor(sensorUid);
        if (x == null) return;
        JSONObject j = new JSONObject();
        j.put("name", name);
        j.put("repeatDays", repeatDays);
        j.put("enabled", enabled);
        JSONArray t = new JSONArray();
        for (String v : times) t.add(v);
        j.put("times", t);
        s().raw(x).put("schedule", j);
    }
}
