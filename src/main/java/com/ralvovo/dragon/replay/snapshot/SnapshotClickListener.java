/*
 * Shows the camera's stored snapshot times as a list dialog. load must run before a click, because
 * labels stay empty until then and a click with no labels does nothing. onClick calls release
 * first so that only one list is open at a time.
 */
package com.ralvovo.dragon.replay.snapshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.ralvovo.dragon.R;

import java.text.DateFormat;
import java.util.Date;

import sdk.client.core.DeviceInfoCache;

/** Switches the live view to the list of the camera's stored snapshots. */
public class SnapshotClickListener implements View.OnClickListener {
    private final Activity activity;
    private final String deviceId;
    private String[] labels = new String[0];
    private AlertDialog dialog;

    public SnapshotClickListener(Activity activity, String deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;
    }

    /** Reads the snapshot list of the camera. */
    public void load() {
        long[] times = DeviceInfoCache.getInstance().getSnapshotTimes(deviceId);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        labels = new String[times.length];
        // Each time is read as milliseconds since the epoch and formatted with a medium date and
        // short time in the default locale.
        for (int i = 0; i < times.length; i++) labels[i] = format.format(new Date(times[i]));
    }

    @Override
    public void onClick(View v) {
        // No dialog is shown over an activity that is finishing.
        if (labels.length == 0 || activity.isFinishing()) return;
        release();
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.video_snapshots).setItems(labels, null)
                .setPositiveButton(R.string.ok, null).show();
    }

    public void release() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }
}
