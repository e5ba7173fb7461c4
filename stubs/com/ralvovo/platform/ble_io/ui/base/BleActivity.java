// Stand-in for the BLE platform's base activity: it binds the BLE service and tells the registered callback, on the
// main looper, once the service is ready.
package com.ralvovo.platform.ble_io.ui.base;

import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;

public abstract class BleActivity extends FragmentActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleCallbacks.ReadyCallback readyCallback;

    /** Replaces the registered callback; only the latest one is told. */
    public void registerBleCallback(BleCallbacks.ReadyCallback callback) {
        readyCallback = callback;
        handler.post(() -> {
            if (readyCallback == callback && !isDestroyed()) callback.onReady();
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        readyCallback = null;
        super.onDestroy();
    }
}
