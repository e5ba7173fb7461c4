package com.ralvovo.dragon.lock;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Locks the screen behind a busy indicator while a reply is awaited: start() shows it, and it goes
 * away after the delay or on cancel(), whichever comes first.
 */
public class RefreshTimer {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire = this::cancel;
    private int delayMs;
    private Dialog lock;

    public RefreshTimer(Activity activity, int delayMs) {
        this.activity = activity;
        this.delayMs = delayMs;
    }

    public void setDelay(int delayMs) {
        this.delayMs = delayMs;
    }

    public void start() {
        handler.removeCallbacks(expire);
        if (!activity.isFinishing() && (lock == null || !lock.isShowing())) {
            lock = new Dialog(activity);
            lock.setContentView(new ProgressBar(activity));
            lock.setCancelable(false);
            lock.show();
        }
        handler.postDelayed(expire, delayMs);
    }

    public boolean isRunning() {
        return lock != null && lock.isShowing();
    }

    public void cancel() {
        handler.removeCallbacks(expire);
        if (lock != null) {
            if (lock.isShowing() && !activity.isDestroyed()) {
                lock.dismiss();
            }
            lock = null;
        }
    }
}
