package com.ralvovo.model;

/** A Wi-Fi network a camera sees; status "1" = the camera is connected to it. */
public class WifiNetworkInfo {
    private final String ssid, status;

    public WifiNetworkInfo(String ssid, String status) { this.ssid = ssid; this.status = status; }

    public String getSsid() { return ssid; }
    public String getStatus() { return status; }
}
