/*
 * Handles clicks on device edit screens by view id, reading the OPU id, device uid, tid and
 * settings values from a DeviceInfoProvider. Rename, restart and remove send DeviceCommands
 * directly, while replace and reactivate start the activation screen for a result. Every other id
 * is mapped by screenOf to a settings activity, and ids with no mapping are ignored. One instance
 * can serve many rows, because all values come from the provider at click time.
 */
package com.ralvovo.dragon.replay.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.cda.OGActivateActivity;
import com.ralvovo.dragon.device.DeviceInfoProvider;
import com.ralvovo.dragon.device.OGDropboxActivity;
import com.ralvovo.dragon.device.settings.*;

import sdk.client.core.DeviceCommands;

/**
 * Row clicks of the hub, camera and sensor edit screens: rename, restart and remove act here;
 * every other row opens its settings screen with the device's tid, duid and opuId.
 */
public class DeviceClickListener implements View.OnClickListener {
    private final Activity activity;
    private final DeviceInfoProvider provider;

    public DeviceClickListener(Activity activity, DeviceInfoProvider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read once per click, so changes in the provider's values between clicks are seen each
        // time.
        String opuId = provider.getOpuId(), duid = provider.getDuid();
        if (id == R.id.deviceNameLayout) {
            rename();
        } else if (id == R.id.restartBtn || id == R.id.restart_btn) {
            DeviceCommands.getInstance().restartDevice(opuId, duid);
            Toast.makeText(activity, R.string.restarting, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.replaceNewOpuBtn) {
            // Request codes 1 and 2 let the activity's onActivityResult tell a replace from a
            // reactivate.
            activity.startActivityForResult(new Intent(activity, OGActivateActivity.class).putExtra("ACTIVATION_TYPE", 16).putExtra("OPU_UID", opuId), 1);
        } else if (id == R.id.reactivateBtn) {
            // ReactivateType is the tid minus one, so tid "3" gives 2. A tid that is not a decimal
            // integer makes parseInt throw NumberFormatException.
            activity.startActivityForResult(new Intent(activity, OGActivateActivity.class).putExtra("ACTIVATION_TYPE", 17)
                    .putExtra("ReactivateType", Integer.parseInt(provider.getTid()) - 1).putExtra("ReactivateUid", duid).putExtra("OPU_UID", opuId), 2);
        } else if (id == R.id.removeBtn) {
            // The removing progress is shown first, then the remove command is sent.
            provider.showRemovingProgress();
            DeviceCommands.getInstance().removeDevice(opuId, duid);
        } else {
            Class<?> screen = screenOf(id);
            if (screen == null) return;
            Intent i = new Intent(activity, screen);
            i.putExtra("tid", provider.getTid());
            i.putExtra("duid", duid);
            i.putExtra("opuId", opuId);
            // The OPU id goes out under both "opuId" and "OPU_UID", so screens reading either key
            // receive it.
            i.putExtra("OPU_UID", opuId);
            // Only these four rows pass their current value in VALUE. The three sensitivity rows
            // share one screen and differ only by the value and tid they carry.
            if (id == R.id.motion_sensitivity_layout) i.putExtra("VALUE", provider.getMotionSensitivity());
            if (id == R.id.sound_detect_layout) i.putExtra("VALUE", provider.getSoundSensitivity());
            if (id == R.id.impact_sensitivity_layout) i.putExtra("VALUE", provider.getImpactSensitivity());
            if (id == R.id.inactiveLayout) i.putExtra("VALUE", provider.getInactiveHours());
            activity.startActivity(i);
        }
    }

    private void rename() {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(provider.getDeviceName());
        new AlertDialog.Builder(activity).setTitle(R.string.rename).setView(input)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // The name is trimmed, and a blank entry sends nothing. The command carries
                    // tid and duid but not the OPU id.
                    if (!name.isEmpty()) DeviceCommands.getInstance().renameDevice(provider.getTid(), provider.getDuid(), name);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Maps a row id to its settings activity. An unknown id returns null, so onClick does nothing
     * for it.
     */
    private static Class<?> screenOf(int id) {
        if (id == R.id.ipcam_continuerecord_layout) return OGContinuousRecordingActivity.class;
        if (id == R.id.motion_sensitivity_layout || id == R.id.sound_detect_layout || id == R.id.impact_sensitivity_layout) return OGSensitivityActivity.class;
        if (id == R.id.resolution_layout) return OGResolutionActivity.class;
        if (id == R.id.ost_size_layout) return OGOstSizeActivity.class;
        if (id == R.id.wifi_network_layout) return OGWifiNetworkActivity.class;
        if (id == R.id.local_storage_layout) return OGLocalStorageActivity.class;
        if (id == R.id.timeZoneLayout) return OGTimeZoneActivity.class;
        if (id == R.id.addressLayout) return OGAddressActivity.class;
        if (id == R.id.armConfigLayout) return OGArmConfigActivity.class;
        if (id == R.id.sirenSettingsLayout) return OGSirenSettingsActivity.class;
        if (id == R.id.videoGramLayout) return OGSaveDaysActivity.class;
        if (id == R.id.mngBackupLayout) return OGDropboxActivity.class;
        if (id == R.id.mng_intg_hw_layout) return OGIntegratedHardwareActivity.class;
        if (id == R.id.servicePlanDetail) return OGServicePlanActivity.class;
        if (id == R.id.inactiveLayout) return OGInactiveHoursActivity.class;
        if (id == R.id.locator_update_interval_layout) return OGLocatorIntervalActivity.class;
        if (id == R.id.turn_on_trio_sensors_layout) return OGSensorLiveDataActivity.class;
        if (id == R.id.layout_garage_tile) return OGGarageTileActivity.class;
        if (id == R.id.layout_last_updated_log) return OGLastUpdatedLogActivity.class;
        if (id == R.id.layout_calibration) return OGCalibrationActivity.class;
        if (id == R.id.layout_calibration_interval) return OGCalibrationIntervalActivity.class;
        return null;
    }
}
