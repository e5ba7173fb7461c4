package com.ralvovo.dragon.device.check;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.ralvovo.dragon.R;

/** Checks, when the home screen opens, that the phone can reach the service; tells the user when it cannot. */
public final class DeviceChecker {
    public static final DeviceChecker instance = new DeviceChecker();

    private DeviceChecker() {
    }

    public boolean check(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean online = info != null && info.isConnected();
        if (!online) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_LONG).show();
        }
        return online;
    }
}
