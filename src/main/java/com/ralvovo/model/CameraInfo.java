/*
 * Describes one OPU hub: its identity and plan fields, a hub type, and the cameras, channels and
 * mixed device entries it owns. Flag strings default to "0" and most other strings to "", while
 * uid, name, ownerUid and sessionId start null. The three lists are created once and returned
 * directly, so changes made through a getter's list change this object. getSensors instead builds
 * a new list on each call.
 */
package com.ralvovo.model;

import java.util.ArrayList;

/** An OPU (hub) with its cameras, sensors and other devices. */
public class CameraInfo {
    /** Hub kinds. Order matters: every type before OPU3 except VIRTUAL records locally. */
    public enum DeviceType { OPU1, OPU2, VIRTUAL, OPU3, OPU4, IOTLINK }

    private String uid, name, ownerUid, planName = "", planStatus = "0", sessionId, alertTone = "",
            saveDays = "", timeZone = "", cellularMode = "0", primary = "0";
    private boolean shared, hideSsidSupported, cellularAvailable;
    /**
     * Stays OPU3 until setDeviceType is called, and setDeviceType stores null as given.
     */
    private DeviceType deviceType = DeviceType.OPU3;
    private final ArrayList<CameraInfo2> cameras = new ArrayList<>();
    /**
     * Holds SensorInfo and other entry types side by side as Object, so readers filter by type, as
     * getSensors does.
     */
    private final ArrayList<Object> devices = new ArrayList<>();
    private final ArrayList<ChannelInfo> channels = new ArrayList<>();

    public CameraInfo() {}

    public String getUid() { return uid; }
    public void setUid(String v) { uid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getOwnerUid() { return ownerUid; }
    public void setOwnerUid(String v) { ownerUid = v; }
    public String getPlanName() { return planName; }
    public void setPlanName(String v) { planName = v; }
    /** "1" = service enabled, "2" = disabled, "0" = none. */
    public String getPlanStatus() { return planStatus; }
    public void setPlanStatus(String v) { planStatus = v; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String v) { sessionId = v; }
    public boolean isShared() { return shared; }
    public void setShared(boolean v) { shared = v; }
    public boolean isHideSsidSupported() { return hideSsidSupported; }
    public void setHideSsidSupported(boolean v) { hideSsidSupported = v; }
    public String getAlertTone() { return alertTone; }
    public void setAlertTone(String v) { alertTone = v; }
    public String getSaveDays() { return saveDays; }
    public void setSaveDays(String v) { saveDays = v; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String v) { timeZone = v; }
    /** "1" = cellular on, "0" = off. */
    public String getCellularMode() { return cellularMode; }
    public void setCellularMode(String v) { cellularMode = v; }
    /** "1" = primary OPU. Never null. */
    public String getPrimary() { return primary; }
    /**
     * Null is stored as "0", so getPrimary can be compared with equals without a null check.
     */
    public void setPrimary(String v) { primary = v == null ? "0" : v; }
    public boolean isCellularAvailable() { return cellularAvailable; }
    public void setCellularAvailable(boolean v) { cellularAvailable = v; }
    public DeviceType getDeviceType() { return deviceType; }
    public void setDeviceType(DeviceType v) { deviceType = v; }
    public ArrayList<ChannelInfo> getChannels() { return channels; }

    /** The cameras of this OPU. */
    public ArrayList<CameraInfo2> getCameras() { return cameras; }
    /**
     * Adds without checking for null or duplicates.
     */
    public void addCamera(CameraInfo2 c) { cameras.add(c); }

    /** Every device entry (sensors, hub devices, ...). */
    public ArrayList<Object> getDevices() { return devices; }
    public void addDevice(Object d) { devices.add(d); }

    /** The sensors among the devices. */
    public ArrayList<SensorInfo> getSensors() {
        // Keeps the order of devices; for example, [sensor A, hub device, sensor B] gives [A, B].
        // Adding to the returned list leaves devices unchanged.
        ArrayList<SensorInfo> list = new ArrayList<>();
        for (Object o : devices) if (o instanceof SensorInfo) list.add((SensorInfo) o);
        return list;
    }
}
