// Stand-in for the hub smart-config library: hands the Wi-Fi credentials to the hub stand-in that waits for
// its setup (sdk.client.core.ActivationManager) and waits for its acknowledgement until the timeout or stop().
package com.ralvovo.smartconfig;

import sdk.client.core.ActivationManager;

public class SmartConfig {
    private final SmartConfigParams params;
    private boolean stopped;

    public SmartConfig(SmartConfigParams params) { this.params = params; }

    /** Blocks: true once a hub took the credentials; false after the timeout or stop(). */
    public boolean start() {
        if (ActivationManager.getInstance().receiveSmartConfig(params.ssid, params.password, params.serverAddress)) return true;
        long end = System.currentTimeMillis() + params.timeoutSeconds * 1000L;
        synchronized (this) {
            for (long left; !stopped && (left = end - System.currentTimeMillis()) > 0; ) {
                try { wait(left); } catch (InterruptedException e) { break; }
            }
        }
        return false;
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
