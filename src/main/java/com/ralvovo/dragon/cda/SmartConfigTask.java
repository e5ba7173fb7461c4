/*
 * Runs SmartConfig.start() on AsyncTask's background thread with the first parameter set. The
 * boolean result reaches the listener on the main thread through onPostExecute.
 */
package com.ralvovo.dragon.cda;

import android.content.Context;
import android.os.AsyncTask;

import com.ralvovo.smartconfig.SmartConfig;
import com.ralvovo.smartconfig.SmartConfigParams;

/** Sends the Wi-Fi credentials to a hub waiting for its setup, off the UI thread; tells the listener once. */
public class SmartConfigTask extends AsyncTask<SmartConfigParams, Void, Boolean> {
    public interface SmartConfigListener { void onSmartConfigResult(boolean succeed); }

    private final SmartConfigListener listener;
    /**
     * Written on the background thread and read by getSmartConfig from others, hence volatile; it
     * is null until doInBackground runs.
     */
    private volatile SmartConfig smartConfig;

    public SmartConfigTask(Context context, SmartConfigListener listener) { this.listener = listener; }

    public SmartConfig getSmartConfig() { return smartConfig; }

    @Override
    protected Boolean doInBackground(SmartConfigParams... params) {
        // Only params[0] is used; executing with no parameters throws
        // ArrayIndexOutOfBoundsException.
        smartConfig = new SmartConfig(params[0]);
        return smartConfig.start();
    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        // A cancelled AsyncTask skips onPostExecute, so the listener then hears nothing.
        if (listener != null) listener.onSmartConfigResult(succeed);
    }
}
