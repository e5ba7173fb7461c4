package com.ralvovo.model;

/** A Wi-Fi network a camera sees; status "1" = the camera is connected to it. */
public class WifiNetworkInfo {
    private final String ssid, status;
    private final int strength;

    public WifiNetworkInfo(String ssid, String status, int strength) { this.ssid = ssid; this.status = status; this.strength = strength; }

    public String getSsid() { return ssid; }
    public String getStatus() { return status; }
    public int getStrength() { return strength; }
}
