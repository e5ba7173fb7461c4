// Stand-in for the BLE platform's callback interfaces.
package com.ralvovo.platform.ble_io.ui.base;

public interface BleCallbacks {
    /** Told once the BLE service is bound and the sensor link can be used. */
    interface ReadyCallback {
        void onReady();
    }
}
