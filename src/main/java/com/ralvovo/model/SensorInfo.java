package com.ralvovo.model;

/**
 * A sensor attached to an OPU. {@code type} is the sensor kind ("Motion", "Door", "Siren", "Hub",
 * "FallDetection", "Locator", "Watch", "Garage", "Bcg", "Heating", "Thermostat", "Cooling",
 * "Temperature", "Humidity", "Remote", "Keypad", "PillDispenser", ...). Values are text as the hub sends them.
 */
public class SensorInfo {
    private String uid, parentUid, opuUid, name, type = "", sensorType = "", serialNumber = "", adsn = "", state = "",
            temperature = "", temperatureUnit = "", lastUpdated = "", lowTemp = "", highTemp = "",
            coolDegree = "", heatDegree = "", mode = "", fanMode = "", humidity = "", autoModeFlag = "",
            lowThreshold = "", highThreshold = "", illumination = "", sensorSettings = "0", enableFlags = "0",
            locatorInterval = "";
    private boolean syncPending, supported = true;

    public SensorInfo() {}

    private boolean is(String... kinds) {
        for (String k : kinds) if (k.equalsIgnoreCase(type)) return true;
        return false;
    }

    public String getUid() { return uid; }
    public void setUid(String v) { uid = v; }
    /** Uid of the sensor this one hangs off; null or "0" for a top-level sensor. */
    public String getParentUid() { return parentUid; }
    public void setParentUid(String v) { parentUid = v; }
    public String getOpuUid() { return opuUid; }
    public void setOpuUid(String v) { opuUid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getType() { return type; }
    public void setType(String v) { type = v == null ? "" : v; }
    /** The model label shown to the user. */
    public String getSensorType() { return sensorType; }
    public void setSensorType(String v) { sensorType = v; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String v) { serialNumber = v; }
    /** Serial of the Wi-Fi (AD) module; empty for a sensor without Wi-Fi. */
    public String getAdsn() { return adsn; }
    public void setAdsn(String v) { adsn = v == null ? "" : v; }
    public void setState(String v) { state = v; }
    public boolean isPendingActivation() { return "pending".equals(state); }
    public boolean needsSync() { return syncPending; }
    public void setSyncPending(boolean v) { syncPending = v; }

    public boolean isHubSensor() { return is("Hub"); }
    public boolean isFallDetectionSensor() { return is("FallDetection"); }
    /** A locator tag; with includeWatch a locator watch counts too. */
    public boolean isLocatorSensor(boolean includeWatch) { return is("Locator") || (includeWatch && is("Watch")); }
    public boolean hidesLastUpdatedLog() { return is("Remote", "Keypad"); }
    public boolean isMotionSensor() { return is("Motion"); }
    public boolean isDoorSensor() { return is("Door"); }
    public boolean isWifiSensor() { return !adsn.isEmpty(); }
    public boolean hasWifiSignal() { return isWifiSensor() && !isHubSensor(); }
    public boolean requiresSensorRefresh() { return isWifiSensor(); }
    public boolean hasGarageTile() { return is("Garage"); }
    /** The hub reports the sensor as unsupported. */
    public boolean isUnsupported() { return !supported; }
    /** The app does not know the sensor kind. */
    public boolean isNotSupported() { return type.isEmpty() || is("Unknown"); }
    public boolean canCalibrate(boolean wifiOnly) { return is("Bcg") && (!wifiOnly || isWifiSensor()); }
    public boolean isHeatingSensor() { return is("Heating"); }
    public boolean isHeatingThermostat() { return is("Thermostat"); }
    public boolean isCoolingSensor() { return is("Cooling"); }
    public boolean isAvailable() { return !temperature.isEmpty() || !humidity.isEmpty(); }
    public boolean needsTemperatureParams() { return temperature.isEmpty() || highTemp.isEmpty() || lowTemp.isEmpty(); }
    public boolean needsHumidityParams() { return is("Humidity") && humidity.isEmpty(); }

    public String getLocatorInterval() { return locatorInterval; }
    public void setLocatorInterval(String v) { locatorInterval = v; }
    public String getEnableFlags() { return enableFlags; }
    public void setEnableFlags(String v) { enableFlags = v; }
    /** Integer text, in °F unless the unit preset is "C". */
    public String getTemperature() { return temperature; }
    public void setTemperature(String v) { temperature = v == null ? "" : v; }
    /** "" = no preset, "C" or "F". */
    public String getTemperatureUnit() { return temperatureUnit; }
    public void setTemperatureUnit(String v) { temperatureUnit = v; }
    public String getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(String v) { lastUpdated = v; }
    public String getLowTemp() { return lowTemp; }
    public void setLowTemp(String v) { lowTemp = v == null ? "" : v; }
    public String getHighTemp() { return highTemp; }
    public void setHighTemp(String v) { highTemp = v == null ? "" : v; }
    public String getExtraValue() { return sensorSettings; }
    public void setExtraValue(String v) { sensorSettings = v; }
    public String getCoolDegree() { return coolDegree; }
    public void setCoolDegree(String v) { coolDegree = v; }
    public String getHeatDegree() { return heatDegree; }
    public void setHeatDegree(String v) { heatDegree = v; }
    public String getMode() { return mode; }
    public void setMode(String v) { mode = v; }
    public String getFanMode() { return fanMode; }
    public void setFanMode(String v) { fanMode = v; }
    public String getHumidity() { return humidity; }
    public void setHumidity(String v) { humidity = v == null ? "" : v; }
    public String getAutoModeFlag() { return autoModeFlag; }
    public void setAutoModeFlag(String v) { autoModeFlag = v; }
    public String getLowThreshold() { return lowThreshold; }
    public void setLowThreshold(String v) { lowThreshold = v; }
    public String getHighThreshold() { return highThreshold; }
    public void setHighThreshold(String v) { highThreshold = v; }
    public String getIllumination() { return illumination; }
    public void setIllumination(String v) { illumination = v; }
    /** Bitmask text of the sensor's toggles. */
    public String getSensorSettings() { return sensorSettings; }
    public void setSensorSettings(String v) { sensorSettings = v; }
}
