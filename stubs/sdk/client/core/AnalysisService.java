// Stand-in for the cloud's heart analysis service: it finds the beats in the raw ECG it is sent and works out heart
// rate, heart-rate variability (spectral LF/HF shares) and the indices derived from them and from the HRS readings
// (blood pressure, SpO2). The reply comes on the main looper after 2 s (none while the cloud is not connected); an
// empty map means too few beats to analyse.
package sdk.client.core;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnalysisService {
    public interface Callback {
        void onResult(Map<String, String> result);
    }

    /** hrs: valid readings, each {heartRate, systolic, diastolic, spo2}. */
    public static void analyse(int[] samples, int sampleRate, List<int[]> hrs, Callback callback) {
        if (!AppConfig.isConnected()) return;
        Map<String, String> r = compute(samples, sampleRate, hrs);
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onResult(r), 2000);
    }

    static Map<String, String> compute(int[] s, int rate, List<int[]> hrs) {
        Map<String, String> r = new HashMap<>();
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : s) { min = Math.min(min, v); max = Math.max(max, v); }
        List<Double> beats = new ArrayList<>();
        double thr = min + 0.6 * (max - min);
        for (int i = 1, last = -rate; i < s.length - 1; i++) {
            if (s[i] >= thr && s[i] >= s[i - 1] && s[i] > s[i + 1] && i - last > rate / 4) {
                beats.add(i / (double) rate);
                last = i;
            }
        }
        if (beats.size() < 6 || max - min < 200) return r;
        int n = beats.size() - 1;
        double[] rr = new double[n];
        double mean = 0, sd = 0, ssd = 0;
        for (int i = 0; i < n; i++) { rr[i] = beats.get(i + 1) - beats.get(i); mean += rr[i] / n; }
        for (int i = 0; i < n; i++) {
            sd += (rr[i] - mean) * (rr[i] - mean) / n;
            if (i > 0) ssd += (rr[i] - rr[i - 1]) * (rr[i] - rr[i - 1]) / (n - 1);
        }
        double sdnn = Math.sqrt(sd) * 1000, rmssd = Math.sqrt(ssd) * 1000, lf = 0, hf = 0;
        for (int k = 4; k <= 40; k++) {
            double f = k / 100.0, re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * f * beats.get(i + 1);
                re += (rr[i] - mean) * Math.cos(a);
                im += (rr[i] - mean) * Math.sin(a);
            }
            if (f < 0.15) lf += re * re + im * im; else hf += re * re + im * im;
        }
        double nlf = lf + hf == 0 ? 50 : 100 * lf / (lf + hf);
        int hr = (int) Math.round(60 / mean), sys = avg(hrs, 1), dia = avg(hrs, 2), spo2 = avg(hrs, 3), pp = sys - dia;
        r.put("heartRate", String.valueOf(hr));
        r.put("systolic", String.valueOf(sys));
        r.put("diastolic", String.valueOf(dia));
        r.put("spo2", String.valueOf(spo2));
        r.put("hrvNlf", String.format(Locale.US, "%.1f", nlf));
        r.put("hrvNhf", String.format(Locale.US, "%.1f", 100 - nlf));
        r.put("mtired", String.valueOf(clamp(Math.round(100 - 2 * rmssd), 0, 100)));
        r.put("apgLevel", sys == 0 ? "" : String.valueOf(clamp(1 + (pp - 30) / 8, 1, 7)));
        r.put("bloodConcentration", spo2 == 0 ? "" : String.valueOf(Math.round(35 + (100 - spo2) * 2 + hr * 0.1)));
        r.put("bloodAge", sys == 0 ? "" : String.valueOf(Math.round(25 + (sys - 110) * 0.6 + (pp - 40) * 0.4 + Math.max(0, 50 - sdnn) * 0.3)));
        return r;
    }

    private static int avg(List<int[]> hrs, int k) {
        int sum = 0;
        for (int[] h : hrs) sum += h[k];
        return hrs.isEmpty() ? 0 : Math.round(sum / (float) hrs.size());
    }

    private static long clamp(long v, long lo, long hi) { return Math.max(lo, Math.min(hi, v)); }
}
