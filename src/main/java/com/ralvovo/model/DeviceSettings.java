package com.ralvovo.model;

/** Camera detection settings to send; unset values stay null. */
public class DeviceSettings {
    private String impact, sensitivity;

    public String getImpact() { return impact; }
    public void setImpact(String v) { impact = v; }
    public String getSensitivity() { return sensitivity; }
    public void setSensitivity(String v) { sensitivity = v; }
}
