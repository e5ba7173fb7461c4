/*
 * Robolectric tests for the hub settings screen, opened as Home (OPU1001) through DeviceFlow. They
 * check the initial labels and that loading still completes when the screen opens while
 * disconnected. Toggles must write CloudState after a click, and the SSID change is gated by a
 * confirmation dialog. Manager messages and activity results must update or close the screen.
 * Unlike the camera tests, cloud() looks the hub up with findDevice.
 */
package com.ralvovo.dragon.device;

import static com.ralvovo.dragon.device.DeviceFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ralvovo.dragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class OGDeviceModifyOpuActivityTest {

    private static OGDeviceModifyOpuActivity hub() throws Exception {
        return open("Home", OGDeviceModifyOpuActivity.class);
    }

    private static String cloud(String key) {
        return CloudState.get().value(DeviceManager.getInstance().findDevice("OPU1001"), key);
    }

    @Test
    public void opensWithTheHubsDetails() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        assertEquals("Home", text(a, R.id.deviceName));
        assertEquals("UTC", text(a, R.id.timeZoneText));
        assertEquals("Chime", text(a, R.id.event_alert_tone_text));
        assertEquals("7 days", text(a, R.id.videoGramName));
        assertEquals("Not linked", text(a, R.id.mngBackupView_status));
        // The arm config label only has to be non-empty, so any wording passes.
        assertFalse(text(a, R.id.armConfigText).isEmpty());
        // Cellular starts off but enabled. Hide SSID starts enabled too, so the next test can see
        // it become locked.
        ToggleButton cellular = a.findViewById(R.id.cellularModeBtn);
        assertFalse(cellular.isChecked());
        assertTrue(cellular.isEnabled());
        assertTrue(shown(a, R.id.hide_ssid_layout));
        assertTrue(a.findViewById(R.id.hide_ssid_button).isEnabled());
        assertTrue(shown(a, R.id.servicePlanDetail));
    }

    @Test
    public void loadsWhenOpenedWhileDisconnected() throws Exception {
        OGDeviceModifyOpuActivity a = openWhileDisconnected("Home", OGDeviceModifyOpuActivity.class);
        assertEquals("UTC", text(a, R.id.timeZoneText));
        assertEquals("7 days", text(a, R.id.videoGramName));
    }

    @Test
    public void cellularToggleSendsTheMode() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        ToggleButton cellular = a.findViewById(R.id.cellularModeBtn);
        cellular.performClick();
        idle();
        assertEquals("1", cloud("cellularMode"));
        assertTrue(cellular.isChecked());
    }

    @Test
    public void hideSsidAsksThenSendsAndLocksTheToggle() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        ToggleButton hide = a.findViewById(R.id.hide_ssid_button);
        hide.performClick();
        assertEquals(a.getString(R.string.your_opu_will_be_offline), dialogText());
        // The negative button must leave both the toggle and the cloud value at "0". Only the
        // positive button sends the change.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(hide.isChecked());
        assertEquals("0", cloud("ssidHidden"));
        hide.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", cloud("ssidHidden"));
        assertTrue(hide.isChecked());
        // After the change, the toggle here is disabled, and a freshly opened hub screen also
        // starts disabled. The lock therefore survives into a new screen instance.
        assertFalse(hide.isEnabled());
        assertFalse(hub().findViewById(R.id.hide_ssid_button).isEnabled());
    }

    @Test
    public void failedSsidChangeTurnsTheToggleBack() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        ToggleButton hide = a.findViewById(R.id.hide_ssid_button);
        hide.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // A SET_OPU_SSID_SETTING_ACK with status 500, sent after the positive press, must uncheck
        // the toggle and show the update failed toast.
        DeviceManager.getInstance().send("SET_OPU_SSID_SETTING_ACK", "STATUS", "500");
        idle();
        assertFalse(hide.isChecked());
        assertEquals(a.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventAlertToneRowOpensTheToneScreen() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        ((android.view.View) a.findViewById(R.id.event_alert_tone_text).getParent()).performClick();
        assertNotNull(started(a, com.ralvovo.dragon.notification.OGEventAlertToneActivity.class));
    }

    @Test
    public void renameChangesNameAndTitle() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        a.findViewById(R.id.deviceNameLayout).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Flat");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Flat", text(a, R.id.deviceName));
        // A rename must also update the title of the custom action bar.
        assertEquals("Flat", ((com.ralvovo.dragon.actionbar.ActionBar) a.findViewById(R.id.action_bar)).getTitle());
        assertEquals("Flat", DeviceManager.getInstance().findDevice("OPU1001").getName());
    }

    @Test
    public void settingRowsOpenTheirScreens() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        assertEquals(".device.settings.OGTimeZoneActivity", clickOpens(a, R.id.timeZoneLayout));
        assertEquals(".device.settings.OGAddressActivity", clickOpens(a, R.id.addressLayout));
        assertEquals(".device.settings.OGArmConfigActivity", clickOpens(a, R.id.armConfigLayout));
        assertEquals(".device.settings.OGSirenSettingsActivity", clickOpens(a, R.id.sirenSettingsLayout));
        assertEquals(".device.settings.OGSaveDaysActivity", clickOpens(a, R.id.videoGramLayout));
        assertEquals(".device.settings.OGIntegratedHardwareActivity", clickOpens(a, R.id.mng_intg_hw_layout));
        assertEquals(".device.settings.OGLocalStorageActivity", clickOpens(a, R.id.local_storage_layout));
        assertEquals(".device.settings.OGServicePlanActivity", clickOpens(a, R.id.servicePlanDetail));
        a.findViewById(R.id.mngBackupLayout).performClick();
        // The backup row starts OGDropboxActivity with the hub uid in OPU_UID.
        Intent backup = started(a, OGDropboxActivity.class);
        assertEquals("OPU1001", backup.getStringExtra("OPU_UID"));
    }

    @Test
    public void messagesUpdateTheLabels() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        // A backup token and account are stored, and after requestBackupToken and idle() the
        // status must read Linked. The SAVE_DAYS for OPU1002 comes after this hub's and must be
        // ignored, leaving 30 days. The connect status with STATUS 0 both sets LINESTATE and
        // disables hide SSID.
        CloudState.get().setValue(DeviceManager.getInstance().findDevice("OPU1001"), "backupToken", "T1");
        CloudState.get().setValue(DeviceManager.getInstance().findDevice("OPU1001"), "backupAccount", "me@example.com");
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "OPU1001", "STATUS", "0", "TYPE", "1");
        DeviceManager.getInstance().send("SAVE_DAYS", "OPU_UID", "OPU1001", "DAYS", "30");
        DeviceManager.getInstance().send("SAVE_DAYS", "OPU_UID", "OPU1002", "DAYS", "3");
        sdk.client.core.DeviceCommands.getInstance().requestBackupToken("OPU1001");
        idle();
        assertEquals("30 days", text(a, R.id.videoGramName));
        assertEquals("Linked", text(a, R.id.mngBackupView_status));
        assertEquals("0", a.getIntent().getStringExtra("LINESTATE"));
        assertFalse(a.findViewById(R.id.hide_ssid_button).isEnabled());
    }

    @Test
    public void restartSendsItsCommand() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        a.findViewById(R.id.restartBtn).performClick();
        assertEquals(a.getString(R.string.restarting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeWithLocalRecordingRemindsThenCloses() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        a.findViewById(R.id.removeBtn).performClick();
        assertTrue(dialog().isShowing());
        // For this hub, the remove reply leads to the SD card reminder. The screen closes and the
        // hub leaves DeviceManager only after the positive button.
        idle();
        assertEquals(a.getString(R.string.remove_device_remind_sd_message), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(DeviceManager.getInstance().findDevice("OPU1001"));
    }

    @Test
    public void activationResultsShowTheDongleMessageOrOpenArm() throws Exception {
        OGDeviceModifyOpuActivity a = hub();
        // Request code 1 with Result 4 shows the dongle enabled message. Request code 2 then acts
        // as on the camera screen: OK opens arm with CDASuccess, cancel finishes.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Result", 4));
        assertEquals(a.getString(R.string.s3g_dongle_enabled_successful), dialogText());
        a.onActivityResult(2, Activity.RESULT_OK, null);
        Intent arm = started(a, com.ralvovo.dragon.arm.OGArmActivity.class);
        assertTrue(arm.getBooleanExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", false));
        a.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }
}
