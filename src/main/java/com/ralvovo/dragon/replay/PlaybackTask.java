package com.ralvovo.dragon.replay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Counts down to the end of a camera's service period, once a second, into a text view. At the end
 * the callback gets the task's type: 0 when the service time ran out, 1 when the wait for it is
 * over.
 */
public class PlaybackTask {
    public interface Callback {
        void onStateChanged(String agentId, int state);
    }

    private final String agentUid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long deadline;
    private TextView out;
    private Callback callback;
    private int type;
    private boolean running;
    private final Runnable tick = this::tick;

    public PlaybackTask(String agentUid) {
        this.agentUid = agentUid;
    }

    /** endTime: the end of the period in ms since the epoch. */
    public void start(long endTime, TextView out, Callback callback, int type) {
        stop();
        this.out = out;
        this.callback = callback;
        this.type = type;
        deadline = SystemClock.uptimeMillis() + Math.max(0, endTime - System.currentTimeMillis());
        running = true;
        tick();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void tick() {
        if (!running) return;
        long left = Math.max(0, deadline - SystemClock.uptimeMillis());
        long secs = (left + 999) / 1000;
        if (out != null) {
            out.setText(String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60));
        }
        if (left == 0) {
            running = false;
            if (callback != null) callback.onStateChanged(agentUid, type);
            return;
        }
        handler.postDelayed(tick, Math.min(1000, left));
    }
}
