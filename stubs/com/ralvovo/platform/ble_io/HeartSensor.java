// Stand-in for the BLE platform's link to a heart sensor (heart rate, blood pressure, SpO2 and raw ECG). The sensor is
// the seeded device with this serial number; its values say what it senses: reachable, finger (clipped on), battery,
// and the wearer's heartRate, systolic, diastolic and spo2. It reports on the main looper.
package com.ralvovo.platform.ble_io;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ralvovo.model.SensorInfo;
import sdk.client.core.CloudState;

public class HeartSensor {
    public interface Listener {
        void onConnected();
        void onBattery(int level);
        void onFinger(boolean on);
        /** All zero while the sensor is still acquiring or no finger is on the clip. */
        void onHrs(int heartRate, int systolic, int diastolic, int spo2);
        void onRaw(int[] samples);
    }

    public static final int SAMPLE_RATE = 250;
    private static final int BATCH = 50;
    private final Context context;
    private final String serial;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private int tick, heartRate;
    private long sampleNo;
    private double lastBeat, nextBeat;

    public HeartSensor(Context context, String serial, Listener listener) {
        this.context = context;
        this.serial = serial;
        this.listener = listener;
    }

    private static BluetoothAdapter adapter(Context c) {
        BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    public static boolean isBluetoothEnabled(Context c) {
        BluetoothAdapter a = adapter(c);
        return a != null && a.isEnabled();
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static boolean enableBluetooth(Context c) {
        BluetoothAdapter a = adapter(c);
        return a != null && (a.isEnabled() || a.enable());
    }

    private int value(String key, int def) {
        for (SensorInfo s : CloudState.get().sensors()) {
            if (serial.equals(s.getSerialNumber())) {
                String v = CloudState.get().value(s, key);
                return v == null ? def : Integer.parseInt(v);
            }
        }
        return -1;
    }

    /** After 1.5 s, when Bluetooth is on and the sensor in range: onConnected, then the battery level. */
    public void connect() {
        disconnect();
        handler.postDelayed(() -> {
            if (isBluetoothEnabled(context) && value("reachable", 1) == 1) {
                connected = true;
                listener.onConnected();
                listener.onBattery(value("battery", 100));
            }
        }, 1500);
    }

    /** Checks the clip each second and reports once a finger is on it. */
    public void detectFinger() {
        stop();
        if (connected) handler.postDelayed(this::checkFinger, 1000);
    }

    private void checkFinger() {
        if (value("finger", 1) == 1) listener.onFinger(true);
        else handler.postDelayed(this::checkFinger, 1000);
    }

    /** The battery level, then one reading a second; the first two while acquiring. */
    public void startHrs() {
        stop();
        if (!connected) return;
        tick = 0;
        listener.onBattery(value("battery", 100));
        handler.postDelayed(this::reading, 1000);
    }

    private void reading() {
        int j = ++tick % 3 - 1;
        if (tick <= 2 || value("finger", 1) != 1) listener.onHrs(0, 0, 0, 0);
        else listener.onHrs(value("heartRate", 72) + j, value("systolic", 118) + 2 * j, value("diastolic", 76) + j,
                Math.min(100, value("spo2", 97) + j));
        handler.postDelayed(this::reading, 1000);
    }

    /** ECG samples at 250 a second, sent in batches of 50. */
    public void startRaw() {
        stop();
        if (!connected) return;
        heartRate = value("heartRate", 72);
        sampleNo = 0;
        lastBeat = -10;
        nextBeat = 0.3;
        handler.postDelayed(this::batch, 200);
    }

    private void batch() {
        int[] b = new int[BATCH];
        boolean finger = value("finger", 1) == 1;
        for (int i = 0; i < BATCH; i++) b[i] = finger ? sample() : 0;
        listener.onRaw(b);
        handler.postDelayed(this::batch, 200);
    }

    private int sample() {
        double t = sampleNo++ / (double) SAMPLE_RATE;
        while (t > nextBeat + 0.4) {
            lastBeat = nextBeat;
            nextBeat += 60.0 / heartRate * (1 + 0.05 * Math.sin(2 * Math.PI * 0.1 * nextBeat) + 0.04 * Math.sin(2 * Math.PI * 0.3 * nextBeat));
        }
        return (int) Math.round(wave(t - lastBeat) + wave(t - nextBeat) + 30 * Math.sin(2 * Math.PI * 0.3 * t));
    }

    /** P wave, QRS and T wave around a beat at d = 0, in microvolts. */
    private static double wave(double d) {
        return 120 * g(d + 0.16, 0.025) - 100 * g(d + 0.03, 0.01) + 1000 * g(d, 0.012) + 250 * g(d - 0.25, 0.04);
    }

    private static double g(double d, double w) { return Math.exp(-d * d / (2 * w * w)); }

    public void stop() { handler.removeCallbacksAndMessages(null); }

    public void disconnect() {
        stop();
        connected = false;
    }
}
