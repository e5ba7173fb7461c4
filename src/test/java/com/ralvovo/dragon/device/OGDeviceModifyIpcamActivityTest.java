/*
 * Robolectric tests for the camera settings screen, each opening it by device name through the
 * DeviceFlow helpers. A typical test clicks a control and reads the dialog shown at click time. It
 * then runs idle() so the command and its reply are handled. Finally it checks the value held by
 * CloudState, the model in DeviceManager and the final state of the toggle. On screen the fixture
 * cameras are addressed by name, and in the model by uid: Living room is CAM2001, Front door is
 * CAM2002 and Porch is CAM2101.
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
import com.ralvovo.dragon.arm.OGArmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;
import sdk.client.core.WifiConfigManager;

@RunWith(RobolectricTestRunner.class)
public class OGDeviceModifyIpcamActivityTest {

    private static OGDeviceModifyIpcamActivity camera(String name) throws Exception {
        return open(name, OGDeviceModifyIpcamActivity.class);
    }

    /**
     * Reads the cloud-side value of a key for the device found by uid. The offline test expects
     * null here when no command was sent.
     */
    private static String cloud(String uid, String key) {
        return CloudState.get().value(DeviceManager.getInstance().getDevice(uid), key);
    }

    private static ToggleButton toggle(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void opensWithTheCameraAndItsRows() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        assertEquals("Living room", text(a, R.id.deviceName));
        // Each of these rows must be visible for Living room. The resource entry name is passed as
        // the assertion message, so a failure names the row.
        for (int id : new int[]{R.id.wifi_network_layout, R.id.ipcam_continuerecord_layout, R.id.ipcam_record_audio_layout,
                R.id.motion_sensitivity_layout, R.id.sound_detect_layout, R.id.impact_sensitivity_layout, R.id.resolution_layout,
                R.id.ost_size_layout}) {
            assertTrue(a.getResources().getResourceEntryName(id), shown(a, id));
        }
        // These two rows stay hidden for this camera. The night vision test uses Front door
        // instead, and the local storage test first adds a local-recording feature.
        assertFalse(shown(a, R.id.auto_night_vision_layout));
        assertFalse(shown(a, R.id.local_storage_layout));
        assertEquals("50 %", text(a, R.id.motion_sensitivity_value));
        assertEquals("Medium", text(a, R.id.ost_size_value));
        assertEquals(a.getString(R.string.resolution_2), text(a, R.id.resolution_value));
        assertEquals("HomeNet", text(a, R.id.wifi_network_name));
        assertTrue(shown(a, R.id.wifi_signal_layout));
        assertEquals("Disabled", text(a, R.id.continuous_recording_value));
        assertTrue(toggle(a, R.id.ipcamenablemodebtn).isChecked());
    }

    @Test
    public void loadWaitsForTheConnection() throws Exception {
        // While disconnected, the name field is still empty. It fills only after reconnect(), so
        // loading must wait for the connection rather than fail.
        OGDeviceModifyIpcamActivity a = openWhileDisconnected("Living room", OGDeviceModifyIpcamActivity.class);
        assertEquals("", text(a, R.id.deviceName));
        reconnect();
        assertEquals("Living room", text(a, R.id.deviceName));
        assertEquals("HomeNet", text(a, R.id.wifi_network_name));
    }

    @Test
    public void broadcastToggleSendsAndShowsTheAcknowledgedState() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        toggle(a, R.id.ipcambroadcastmodebtn).performClick();
        // The notice is asserted before idle(), so it must appear at click time, before any reply
        // is processed.
        assertEquals(a.getString(R.string.ipcam_broadcast_now), dialogText());
        idle();
        // After idle() the cloud holds "1", the model reports broadcasting and the toggle is
        // checked. The screen must therefore show the acknowledged state.
        assertEquals("1", cloud("CAM2001", "broadcast"));
        assertTrue(DeviceManager.getInstance().getDevice("CAM2001").isBroadcasting());
        assertTrue(toggle(a, R.id.ipcambroadcastmodebtn).isChecked());
    }

    @Test
    public void liveStreamToggleTurnsViewingOff() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        toggle(a, R.id.ipcamenablemodebtn).performClick();
        assertEquals(a.getString(R.string.ipcam_turnoff_notice), dialogText());
        idle();
        assertEquals("0", cloud("CAM2001", "viewable"));
        assertFalse(toggle(a, R.id.ipcamenablemodebtn).isChecked());
    }

    @Test
    public void recordAudioToggleKeepsTheRecordingSettings() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        toggle(a, R.id.ipcam_record_audio_btn).performClick();
        assertEquals(a.getString(R.string.ipcam_record_audio_on_hint), dialogText());
        idle();
        assertEquals("1", cloud("CAM2001", "recordAudio"));
        // recordEnable stays "0", so sending the audio flag must not overwrite the other recording
        // settings.
        assertEquals("0", cloud("CAM2001", "recordEnable"));
        assertTrue(toggle(a, R.id.ipcam_record_audio_btn).isChecked());
    }

    @Test
    public void nightVisionToggleSendsTheVideoSettings() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Front door");
        assertTrue(shown(a, R.id.auto_night_vision_layout));
        ToggleButton night = toggle(a, R.id.auto_night_vision_button);
        assertFalse(night.isChecked());
        night.performClick();
        idle();
        // Both the cloud value and the DeviceManager model must read "1", so the screen must write
        // the setting through to both.
        assertEquals("1", cloud("CAM2002", "nightVision"));
        assertEquals("1", DeviceManager.getInstance().getDevice("CAM2002").getNightVision());
    }

    @Test
    public void recordingLabelFollowsTypeDiskAndCloud() throws Exception {
        CloudState s = CloudState.get();
        Object cam = DeviceManager.getInstance().getDevice("CAM2001");
        // The values are set before each camera() call, and a fresh screen is opened each time, so
        // each label is computed at load. recordEnable 1 with recordingType 1 gives Constant.
        // Adding diskStatus 404 then gives No SD card. recordingType 3 with cloud service CloudBox
        // gives Cloud (CloudBox).
        s.setValue(cam, "recordEnable", "1");
        s.setValue(cam, "recordingType", "1");
        assertEquals("Constant", text(camera("Living room"), R.id.continuous_recording_value));
        s.setValue(cam, "diskStatus", "404");
        assertEquals("No SD card", text(camera("Living room"), R.id.continuous_recording_value));
        s.setValue(cam, "recordingType", "3");
        DeviceManager.getInstance().getDevice("CAM2001").setCloudService("CloudBox");
        assertEquals("Cloud (CloudBox)", text(camera("Living room"), R.id.continuous_recording_value));
    }

    @Test
    public void renameSendsTheNewName() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        a.findViewById(R.id.deviceNameLayout).performClick();
        // The dialog's view is cast to EditText, so the rename dialog must use a bare EditText as
        // its content. The positive button updates both the label and the model's name.
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("Lounge");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lounge", text(a, R.id.deviceName));
        assertEquals("Lounge", DeviceManager.getInstance().getDevice("CAM2001").getName());
    }

    @Test
    public void restartSendsItsCommandAndThirdPartyCamerasMayLackIt() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        a.findViewById(R.id.restartBtn).performClick();
        // Restart is checked only by its toast. Marking CAM2002 as third-party before opening
        // Front door must hide the restart button.
        assertEquals(a.getString(R.string.restarting), ShadowToast.getTextOfLatestToast());
        DeviceManager.getInstance().getDevice("CAM2002").setThirdParty(true);
        assertFalse(shown(camera("Front door"), R.id.restartBtn));
    }

    @Test
    public void removeShowsProgressAndClosesOnItsReply() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        a.findViewById(R.id.removeBtn).performClick();
        // The progress dialog is up right after the click. The screen finishes and the device
        // leaves DeviceManager only once idle() has delivered the reply.
        assertTrue(dialog().isShowing());
        assertEquals(a.getString(R.string.removing), dialogText());
        idle();
        assertTrue(a.isFinishing());
        assertNull(DeviceManager.getInstance().getDevice("CAM2001"));
    }

    @Test
    public void removingACameraWithLocalRecordingRemindsOfTheSdCard() throws Exception {
        // Adding local-recording shows the local storage row and turns removal into two steps.
        // After the reply a reminder dialog appears, and the screen stays open until its positive
        // button is pressed.
        DeviceManager.getInstance().getDevice("CAM2002").setFeatures("ir,local-recording");
        OGDeviceModifyIpcamActivity a = camera("Front door");
        assertTrue(shown(a, R.id.local_storage_layout));
        a.findViewById(R.id.removeBtn).performClick();
        idle();
        assertEquals(a.getString(R.string.remove_device_remind_sd_message), dialogText());
        assertFalse(a.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingRowsOpenTheirScreens() throws Exception {
        // The feature string enables every optional row, so each click target exists. Motion and
        // impact pass their current values (50 and 20) in VALUE. The other rows are checked by the
        // class name that clickOpens returns.
        DeviceManager.getInstance().getDevice("CAM2001").setFeatures("pir,sound_detect,impact,home-ap,continuous-recording,local-recording");
        OGDeviceModifyIpcamActivity a = camera("Living room");
        a.findViewById(R.id.motion_sensitivity_layout).performClick();
        Intent motion = started(a, com.ralvovo.dragon.device.settings.OGSensitivityActivity.class);
        assertEquals(50, motion.getIntExtra("VALUE", 0));
        assertEquals("CAM2001", motion.getStringExtra("duid"));
        assertEquals(".device.settings.OGSensitivityActivity", clickOpens(a, R.id.sound_detect_layout));
        a.findViewById(R.id.impact_sensitivity_layout).performClick();
        assertEquals(20, started(a, com.ralvovo.dragon.device.settings.OGSensitivityActivity.class).getIntExtra("VALUE", 0));
        assertEquals(".device.settings.OGContinuousRecordingActivity", clickOpens(a, R.id.ipcam_continuerecord_layout));
        assertEquals(".device.settings.OGResolutionActivity", clickOpens(a, R.id.resolution_layout));
        assertEquals(".device.settings.OGOstSizeActivity", clickOpens(a, R.id.ost_size_layout));
        assertEquals(".device.settings.OGWifiNetworkActivity", clickOpens(a, R.id.wifi_network_layout));
        assertEquals(".device.settings.OGLocalStorageActivity", clickOpens(a, R.id.local_storage_layout));
    }

    @Test
    public void offlineCameraShowsThePromptInsteadOfActing() throws Exception {
        // Porch is offline. Its clicks must show the offline prompt, leave the toggle unchecked
        // and start no screen (clickOpens gives null). Even after idle() nothing reaches the
        // cloud.
        OGDeviceModifyIpcamActivity a = camera("Porch");
        ToggleButton broadcast = toggle(a, R.id.ipcambroadcastmodebtn);
        broadcast.performClick();
        assertFalse(broadcast.isChecked());
        assertEquals(a.getString(R.string.Resolution_offline_prompt), dialogText());
        assertNull(clickOpens(a, R.id.motion_sensitivity_layout));
        idle();
        assertNull(cloud("CAM2101", "broadcast"));
    }

    @Test
    public void statusMessagesRefreshTheScreen() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        // Three messages are sent: a connect status for this camera, a video config notice after
        // the resolution change, and a Wi-Fi config for CAM2002. The last must be ignored, so the
        // network name stays HomeNet.
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "CAM2001", "STATUS", "0", "TYPE", "1");
        DeviceManager.getInstance().getDevice("CAM2001").setResolution("1");
        DeviceManager.getInstance().send("VIDEO_CONFIG_INFO", "AGENT_UID", "CAM2001");
        WifiConfigManager.getInstance().send("WIFI_CONFIG_INFO", "AGENT_UID", "CAM2002", "SSID", "Other", "WIFI_STRENGTH", "10");
        idle();
        // The new line state must appear both in the intent extra and from the screen's own
        // getter.
        assertEquals("0", a.getIntent().getStringExtra("LINESTATE"));
        assertEquals("0", a.getLineState());
        assertEquals(a.getString(R.string.resolution_1), text(a, R.id.resolution_value));
        assertEquals("HomeNet", text(a, R.id.wifi_network_name));
    }

    @Test
    public void activationResultOpensArmOrCloses() throws Exception {
        OGDeviceModifyIpcamActivity a = camera("Living room");
        // Request code 2 with RESULT_OK starts the arm screen with CDASuccess set and keeps this
        // screen open. The same code with RESULT_CANCELED finishes it.
        a.onActivityResult(2, Activity.RESULT_OK, null);
        Intent arm = started(a, OGArmActivity.class);
        assertTrue(arm.getBooleanExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", false));
        assertFalse(a.isFinishing());
        a.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void reactivateStartsActivationFromCameraAndSensor() throws Exception {
        OGDeviceModifyIpcamActivity cam = camera("Living room");
        cam.findViewById(R.id.reactivateBtn).performClick();
        // Reactivation is started for a result with request code 2, the code onActivityResult
        // handles above. The extras carry activation type 17, reactivate type 1 and the device
        // uid.
        ShadowActivity.IntentForResult reactivate = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(2, reactivate.requestCode);
        assertEquals(17, reactivate.intent.getIntExtra("ACTIVATION_TYPE", 0));
        assertEquals(1, reactivate.intent.getIntExtra("ReactivateType", 0));
        assertEquals("CAM2001", reactivate.intent.getStringExtra("ReactivateUid"));
        // The sensor screen's reactivate button must pass its own uid in the same way.
        OGDeviceModifySensorActivity sensor = open("Back door", OGDeviceModifySensorActivity.class);
        sensor.findViewById(R.id.reactivateBtn).performClick();
        assertEquals("SEN3001", shadowOf(sensor).getNextStartedActivityForResult().intent.getStringExtra("ReactivateUid"));
    }
}
