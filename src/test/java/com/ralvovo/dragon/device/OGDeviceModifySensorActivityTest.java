/*
 * Robolectric tests for the sensor settings screen, opened by sensor name through DeviceFlow. They
 * cover which rows each sensor shows and a locator interval that fills only once the connection
 * returns. They also cover toggles and renames written back to DeviceManager, removal with its
 * progress dialog, child check and timeout, and the screens and results the rows lead to. Several
 * tests also send a message for another uid and check that it changes nothing.
 */
package com.ralvovo.dragon.device;

import static com.ralvovo.dragon.device.DeviceFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ralvovo.dragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;
import sdk.client.core.SensorStatusNotifier;

@RunWith(RobolectricTestRunner.class)
public class OGDeviceModifySensorActivityTest {

    private static OGDeviceModifySensorActivity sensor(String name) throws Exception {
        return open(name, OGDeviceModifySensorActivity.class);
    }

    @Test
    public void opensWithTheSensorAndItsWifiSignal() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Kitchen");
        assertEquals("Kitchen", text(a, R.id.deviceName));
        assertEquals("Temperature sensor", text(a, R.id.reminder_time));
        assertTrue(shown(a, R.id.inactiveLayout));
        assertEquals("Away", text(a, R.id.inactive_hour));
        assertTrue(shown(a, R.id.wifiSignalLayout));
        assertFalse(shown(a, R.id.no_wifi_signal_layout));
        // inactiveHours is changed on SEN3002 before Hallway opens, so the label is read at load:
        // "1" shows as 1 hour. Hallway also shows the no-signal row and no last-updated log.
        CloudState.get().setValue(DeviceManager.getInstance().getSensorInfo("SEN3002"), "inactiveHours", "1");
        OGDeviceModifySensorActivity hallway = sensor("Hallway");
        assertEquals("1 hour", text(hallway, R.id.inactive_hour));
        assertTrue(shown(hallway, R.id.no_wifi_signal_layout));
        assertFalse(shown(hallway, R.id.layout_last_updated_log));
    }

    @Test
    public void locatorIntervalWaitsForTheHubsServicePolicyThenFollowsReports() throws Exception {
        // Keys opens disconnected, so its interval row is visible but empty until reconnect(),
        // which yields 30 minutes. The report of 60 for SEN3007 then gives 1 hour, while the
        // report of 5 for SEN3001 is ignored.
        OGDeviceModifySensorActivity a = openWhileDisconnected("Keys", OGDeviceModifySensorActivity.class);
        assertTrue(shown(a, R.id.locator_update_interval_layout));
        assertEquals("", text(a, R.id.locator_update_interval_value));
        reconnect();
        assertEquals("30 minutes", text(a, R.id.locator_update_interval_value));
        SensorStatusNotifier.getInstance().send("LRG_INTERVAL", "SENSOR_UID", "SEN3007", "INTERVAL", "60");
        SensorStatusNotifier.getInstance().send("LRG_INTERVAL", "SENSOR_UID", "SEN3001", "INTERVAL", "5");
        idle();
        assertEquals("1 hour", text(a, R.id.locator_update_interval_value));
    }

    @Test
    public void fallDetectionSwitchSendsTheFlags() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Grandpa");
        ToggleButton fall = a.findViewById(R.id.sensor_detail_switch_toogle1);
        assertTrue(shown(a, R.id.sensor_detail_switch_layout1));
        assertTrue(fall.isChecked());
        fall.performClick();
        // The turn-off notice appears at click time. After idle() the enable flags read "32" and
        // the toggle is unchecked.
        assertEquals(a.getString(R.string.fall_detect_turn_off), dialogText());
        idle();
        assertEquals("32", DeviceManager.getInstance().getSensorInfo("SEN3006").getEnableFlags());
        assertFalse(fall.isChecked());
    }

    @Test
    public void hubSensorShowsItsFirmwareAndBcgParameters() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Sleep monitor");
        // Sleep monitor shows restart but not remove, and calibration is enabled. Each label joins
        // a fixed prefix to its value with no space.
        assertTrue(shown(a, R.id.restart_btn));
        assertFalse(shown(a, R.id.removeBtn));
        assertTrue(a.findViewById(R.id.layout_calibration).isEnabled());
        assertEquals("Firmware:1.2.0", text(a, R.id.bsn_firmware_ver));
        assertEquals("Wi-Fi firmware:3.1", text(a, R.id.wlan_firmware_ver));
        assertEquals("Parameters:12,8,4", text(a, R.id.calibration_parameters));
        assertEquals("Direction:Right", text(a, R.id.measurement_direction));
        assertTrue(shown(a, R.id.wifiSignalLayout));
    }

    @Test
    public void removeClosesOnlyOnItsOwnReply() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Back door");
        // A REMOVE_DEVICE reply for SEN3002 arrives before any remove is requested, and it must
        // not close this screen.
        DeviceManager.getInstance().send("REMOVE_DEVICE", "DUID", "SEN3002", "CODE", "200");
        idle();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.removeBtn).performClick();
        assertTrue(dialog().isShowing());
        idle();
        assertTrue(a.isFinishing());
        assertNull(DeviceManager.getInstance().getSensorInfo("SEN3001"));
    }

    @Test
    public void removeRefusedWhileOtherSensorsHangOffIt() throws Exception {
        // Making SEN3002 (Hallway) a child of SEN3001 blocks removal. The dialog then names the
        // child and contains 7601, and the sensor stays in the model.
        DeviceManager.getInstance().getSensorInfo("SEN3002").setParentUid("SEN3001");
        OGDeviceModifySensorActivity a = sensor("Back door");
        a.findViewById(R.id.removeBtn).performClick();
        idle();
        assertFalse(a.isFinishing());
        assertTrue(dialogText().endsWith("Hallway"));
        assertTrue(dialogText().contains("7601"));
        assertNotNull(DeviceManager.getInstance().getSensorInfo("SEN3001"));
    }

    @Test
    public void removeProgressEndsOnErrorOrAfterThirtySeconds() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Back door");
        // showRemovingProgress is called directly, so no remove command is sent, and an ERROR
        // message must dismiss the dialog. After the second call the same dialog is shown again.
        // It is still up at 29 seconds and gone after 31, and the screen stays open.
        a.showRemovingProgress();
        AlertDialog progress = dialog();
        DeviceManager.getInstance().send("ERROR", "CODE", "500");
        idle();
        assertFalse(progress.isShowing());
        a.showRemovingProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progress.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void renameSendsTheNewName() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Back door");
        a.findViewById(R.id.deviceNameLayout).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Garden door");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Garden door", text(a, R.id.deviceName));
        assertEquals("Garden door", DeviceManager.getInstance().getSensorInfo("SEN3001").getName());
    }

    @Test
    public void settingRowsOpenTheirScreens() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Kitchen");
        a.findViewById(R.id.inactiveLayout).performClick();
        Intent inactive = started(a, com.ralvovo.dragon.device.settings.OGInactiveHoursActivity.class);
        // The inactive hours screen receives the sensor uid and tid 3, the same tid the list
        // passes for a sensor.
        assertEquals("SEN3004", inactive.getStringExtra("duid"));
        assertEquals("3", inactive.getStringExtra("tid"));
        assertEquals(".device.settings.OGLocatorIntervalActivity", clickOpens(a, R.id.locator_update_interval_layout));
        assertEquals(".device.settings.OGSensorLiveDataActivity", clickOpens(a, R.id.turn_on_trio_sensors_layout));
        assertEquals(".device.settings.OGGarageTileActivity", clickOpens(a, R.id.layout_garage_tile));
        assertEquals(".device.settings.OGLastUpdatedLogActivity", clickOpens(a, R.id.layout_last_updated_log));
        assertEquals(".device.settings.OGCalibrationActivity", clickOpens(a, R.id.layout_calibration));
        assertEquals(".device.settings.OGCalibrationIntervalActivity", clickOpens(a, R.id.layout_calibration_interval));
        // For Kitchen the restart button starts no screen, so clickOpens returns null.
        assertNull(clickOpens(a, R.id.restart_btn));
    }

    @Test
    public void lineStateAndActivationResults() throws Exception {
        OGDeviceModifySensorActivity a = sensor("Back door");
        // CONNECT_STATUS with STATUS 0 is copied into the intent's LINESTATE. The activation
        // results that follow behave as on the camera and hub screens.
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "SEN3001", "STATUS", "0", "TYPE", "1");
        idle();
        assertEquals("0", a.getIntent().getStringExtra("LINESTATE"));
        a.onActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(started(a, com.ralvovo.dragon.arm.OGArmActivity.class).getBooleanExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", false));
        a.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }
}
