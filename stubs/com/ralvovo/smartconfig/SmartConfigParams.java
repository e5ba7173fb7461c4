// Stand-in for the hub smart-config library: what the phone sends to a hub that waits for its Wi-Fi setup.
package com.ralvovo.smartconfig;

public class SmartConfigParams {
    public final String ssid, password, serverAddress;
    public final int timeoutSeconds;

    public SmartConfigParams(String ssid, String password, String serverAddress, String bssid, int timeoutSeconds) {
        this.ssid = ssid;
        this.password = password;
        this.serverAddress = serverAddress;
        this.timeoutSeconds = timeoutSeconds;
    }
}
