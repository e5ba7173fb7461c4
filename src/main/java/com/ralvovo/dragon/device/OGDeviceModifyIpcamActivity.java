/*
 * Shows and edits one camera's settings: the launching Intent supplies tid, duid, opuId and line
 * state, and each start fetches the device from DeviceManager and shows or hides option rows by
 * its comma-separated feature list and detection flags. Toggle taps reach onClick, which sends
 * DeviceCommands, while row taps go to a DeviceClickListener, or to an offline listener when the
 * device is offline. Replies come back through update, observed on DeviceManager, EventManager
 * and, when tid is "2", WifiConfigManager; each message is matched by device uid and its view work
 * is posted with runOnUiThread. The continuous-recording label waits until record status, disk
 * info and cloud status have all arrived.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.FeatureFlags;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.replay.listener.DeviceClickListener;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.WifiNetworkInfo;
import com.ralvovo.utils.AlertToneUtils;
import com.ralvovo.utils.NetworkUtils;
import com.ralvovo.utils.PermissionUtils;
import com.ralvovo.utils.ResolutionMap;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventManager;
import sdk.client.core.WifiConfigManager;
import sdk.client.core.ActivationMessage;

import app.logging.AppLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Acts as Observer for the SDK managers, as click listener for its own toggles, and as the
 * DeviceInfoProvider it passes to DeviceClickListener, which reads its ids, line state and
 * sensitivities through the getters below.
 */
public class OGDeviceModifyIpcamActivity extends BaseActivity implements Observer, View.OnClickListener, DeviceInfoProvider {

    /**
     * Read from the "tid" extra; every query and toggle command here runs only when it equals "2",
     * and isOwnDevice tests it against "1".
     */
    private String tid;
    /**
     * Device uid from the Intent; it keys every DeviceManager lookup and DeviceCommands call, and
     * incoming messages are matched against it.
     */
    private String duid;
    /**
     * Used by isOwnDevice and to look up the CameraInfo whose plan decides whether continuous
     * recording may be changed.
     */
    private String opuId;
    private ToggleButton liveStreamToggle;
    private ProgressDialog removeProgress;
    private TextView resolutionValue;
    private LinearLayout motionSensitivityLayout;
    private LinearLayout wifiNetworkLayout;
    private TextView wifiNetworkName;
    private LinearLayout impactSensitivityLayout;
    private TextView impactSensitivityValue;
    private TextView continuousRecordPro;
    private TextView continuousRecordingValue;
    private TextView motionSensitivityValue;
    private Button restartButton;
    private ViewGroup wifiSignalLayout;
    private ImageView wifiSignalImage;
    private ViewGroup continuousRecordLayout;
    private LinearLayout localStorageLayout;
    private ViewGroup enableAccessLayout;
    private TextView enableToAccessText;
    private LinearLayout resolutionLayout;
    private LinearLayout ostSizeLayout;
    private TextView ostSizeValue;
    /**
     * One dialog shared by showHint and showRemoveDialog; each dismisses the one showing before
     * creating its own, so these two never stack.
     */
    private AlertDialog dialog;
    private ToggleButton broadcastToggle;
    private LinearLayout soundDetectLayout;
    private TextView soundDetectValue;
    /**
     * These three are copied from the device in showOptionViews and exposed through the getters; a
     * value of 0 is shown as empty text.
     */
    private int motionSensitivity;
    private int soundSensitivity;
    private int impactSensitivity;
    /**
     * Online click handler for the rows; bindClickListeners swaps it with offlineClickListener on
     * several rows as the device's online state changes.
     */
    private View.OnClickListener clickListener;
    private View.OnClickListener offlineClickListener;
    private String deviceName;

    /**
     * Starts from the "LINESTATE" extra and is replaced by each CONNECT_STATUS message for this
     * device.
     */
    private String lineState;
    /**
     * Raw "ENABLE" value of the last RECORD_STATUS; applyRecordAudio calls equals on it, so record
     * settings can only be sent once a RECORD_STATUS has arrived.
     */
    private String recordEnabled;
    private View recordAudioLayout;
    /**
     * "0", "1" and "2" pick the label in updateContinuousRecording; "3" makes refreshRecordingText
     * show the cloud-service label instead.
     */
    private String recordingType;
    /**
     * Label computed by updateContinuousRecording, shown by refreshRecordingText only when the
     * type is not "3" and the disk is available.
     */
    private String continuousRecordingText;
    /**
     * The three readiness flags are set by RECORD_STATUS, GET_DISK_INFO_ACK and
     * CLOUD_RECORD_STATUS, and onStop clears them, so each start waits for a fresh reply of each
     * kind before the label changes.
     */
    private boolean recordingReady;
    private boolean diskReady;
    private boolean cloudReady;
    /**
     * Set by updateLocalStorage; on REMOVE_DEVICE it decides whether the SD-card reminder appears
     * before the screen closes.
     */
    private boolean localRecording;
    /**
     * Fetched in onStart and again when a pending refresh runs; it may be null, and
     * bindClickListeners and requestPolicy do nothing while it is.
     */
    private CameraInfo2 device;
    private ToggleButton autoNightVisionToggle;
    /**
     * Each set is keyed by duid and stops a query from being sent twice: videoConfigRequested guards
     * queryVideoConfig, soundDetectRequested querySoundDetect, ipdlRequested queryIpdl and
     * policyRequested service info and policy.
     */
    private Set<String> videoConfigRequested = new HashSet<String>();
    private Set<String> soundDetectRequested = new HashSet<String>();
    private Set<String> ipdlRequested = new HashSet<String>();
    private Set<String> policyRequested = new HashSet<String>();
    private ToggleButton recordAudioToggle;
    private TextView deviceNameView;
    /**
     * Set when an IPDLIST message triggers a video-config query; the next VIDEO_CONFIG_INFO for
     * this device sends requestIpdList again and clears it.
     */
    private boolean ipdlPending = false;

    @Override
    public String getLineState() {
        return lineState;
    }

    @Override
    public String getTid() {
        return tid;
    }

    @Override
    public int getMotionSensitivity() {
        return motionSensitivity;
    }

    @Override
    public int getSoundSensitivity() {
        return soundSensitivity;
    }

    @Override
    public int getImpactSensitivity() {
        return impactSensitivity;
    }

    /**
     * Starts true; handleDiskInfo sets it from the disk-info status, where only 200 counts as
     * available.
     */
    private boolean diskAvailable = true;

    @Override
    public int getStreamCount() {
        // Always reports zero streams.
        return 0;
    }

    @Override
    public String getOpuId() {
        return opuId;
    }

    @Override
    public void setLineState(String lineState) {
        this.lineState = lineState;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_device_ipcam);
        // The activity is passed twice, and the listener handles the name, restart, reactivate,
        // remove and setting rows while the device is online.
        clickListener = new DeviceClickListener(this, this);

        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new ActionBarListener(this));
        actionBar.setTitle(getString(R.string.edit_ipcam));

        wifiSignalLayout = findViewById(R.id.wifi_signal_layout);
        wifiSignalImage = findViewById(R.id.wifi_signal_img);

        deviceNameView = findViewById(R.id.deviceName);
        ViewGroup deviceNameLayout = findViewById(R.id.deviceNameLayout);
        deviceNameLayout.setOnClickListener(clickListener);

        enableToAccessText = findViewById(R.id.ipcam_enable_to_access);

        restartButton = findViewById(R.id.restartBtn);
        restartButton.setOnClickListener(clickListener);
        findViewById(R.id.reactivateBtn).setOnClickListener(clickListener);

        Button removeButton = findViewById(R.id.removeBtn);
        removeButton.setOnClickListener(clickListener);

        ViewGroup broadcastLayout = findViewById(R.id.ipcam_broadcast_layout);
        broadcastToggle = findViewById(R.id.ipcambroadcastmodebtn);

        // The tags are what onClick switches on, so each must match its case label character for
        // character.
        broadcastToggle.setTag("BORADCAST");
        // Starts unchecked; a PUBLIC_STATUS reply later sets the real state.
        broadcastToggle.setChecked(false);
        broadcastToggle.setOnClickListener(this);

        // With the feature flag off, the toggle's layout and its text are both hidden.
        if (!FeatureFlags.FeatureChecker.isBroadcastEnabled()) {
            broadcastLayout.setVisibility(View.GONE);
            TextView broadcastText = findViewById(R.id.ipcam_broadcast_text);
            broadcastText.setVisibility(View.GONE);
        }

        enableAccessLayout = findViewById(R.id.ipcam_enableAccess_layout);

        liveStreamToggle = findViewById(R.id.ipcamenablemodebtn);

        liveStreamToggle.setTag("LIVESTREAM");
        // Starts checked until a VIEWABLE_STATUS reply sets the real state.
        liveStreamToggle.setChecked(true);
        liveStreamToggle.setOnClickListener(this);

        continuousRecordLayout = findViewById(R.id.ipcam_continuerecord_layout);
        continuousRecordLayout.setOnClickListener(clickListener);

        continuousRecordingValue = findViewById(R.id.continuous_recording_value);

        continuousRecordPro = findViewById(R.id.ipcam_continue_record_pro);

        //motion sensitivity init
        motionSensitivityLayout = findViewById(R.id.motion_sensitivity_layout);
        motionSensitivityLayout.setOnClickListener(clickListener);

        motionSensitivityValue = findViewById(R.id.motion_sensitivity_value);
        motionSensitivityValue.setVisibility(View.VISIBLE);

        soundDetectLayout = findViewById(R.id.sound_detect_layout);
        soundDetectLayout.setOnClickListener(clickListener);

        soundDetectValue = findViewById(R.id.sound_detect_sensitivity);

        impactSensitivityLayout = findViewById(R.id.impact_sensitivity_layout);
        impactSensitivityLayout.setOnClickListener(clickListener);
        impactSensitivityValue = findViewById(R.id.impact_sensitivity_value);

        resolutionLayout = findViewById(R.id.resolution_layout);
        resolutionLayout.setOnClickListener(clickListener);
        resolutionValue = findViewById(R.id.resolution_value);

        ostSizeLayout = findViewById(R.id.ost_size_layout);
        ostSizeLayout.setOnClickListener(clickListener);
        ostSizeValue = findViewById(R.id.ost_size_value);

        wifiNetworkLayout = findViewById(R.id.wifi_network_layout);
        wifiNetworkLayout.setOnClickListener(clickListener);
        wifiNetworkName = findViewById(R.id.wifi_network_name);

        localStorageLayout = findViewById(R.id.local_storage_layout);
        localStorageLayout.setOnClickListener(clickListener);

        View parentView = findViewById(R.id.change_device_parent_layout);
        // Touching the background hides the keyboard; returning false lets the touch carry on to
        // normal handling.
        parentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        // Used while the device is offline: it shows the offline prompt and, for a ToggleButton,
        // flips the check back, because the button has already toggled itself before its click
        // listener runs.
        offlineClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHint(R.string.Resolution_offline_prompt);
                if (v instanceof ToggleButton) {
                    ToggleButton toggleButton = (ToggleButton) v;
                    toggleButton.setChecked(!toggleButton.isChecked());
                }
            }
        };

        recordAudioLayout = findViewById(R.id.ipcam_record_audio_layout);
        recordAudioToggle = findViewById(R.id.ipcam_record_audio_btn);

        recordAudioToggle.setTag("RECORDAUDIO");
        // Starts unchecked until a RECORD_STATUS reply supplies ENABLE_AUDIO.
        recordAudioToggle.setChecked(false);
        recordAudioToggle.setOnClickListener(this);

        autoNightVisionToggle = findViewById(R.id.auto_night_vision_button);
        // Its checked state is set only in showOptionViews, and only for devices with the "ir"
        // feature.
        autoNightVisionToggle.setTag("AUTO_NIGHT_VISION");
        autoNightVisionToggle.setOnClickListener(this);

        // Added here and removed in onDestroy, so messages still reach update while the screen is
        // stopped; update posts its view changes with runOnUiThread.
        DeviceManager.getInstance().addObserver(this);
        EventManager.getInstance().addObserver(this);

        Intent intent = getIntent();

        // duid keys all later lookups; lineState may be overwritten later by CONNECT_STATUS.
        tid = intent.getStringExtra("tid");
        duid = intent.getStringExtra("duid");
        opuId = intent.getStringExtra("opuId");
        lineState = intent.getStringExtra("LINESTATE");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if the request code is same as what is passed  here it is 2
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // On success with request code 2, OGArmActivity opens with its CDASuccess extra set,
            // and this screen stays open; other request codes are ignored.
            Intent i = new Intent(this, OGArmActivity.class);
            i.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);

            startActivity(i);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled result for request code 2 closes this screen.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the addObserver calls in onCreate so the singletons stop notifying a
        // destroyed activity.
        DeviceManager.getInstance().deleteObserver(this);
        EventManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The camera is fetched again on each start. If the config is not ready yet, the refresh
        // is deferred until a SERVICE_POLICY message clears pendingRefresh.
        device = DeviceManager.getInstance().getDevice(duid);
        // Runs before the refresh so the online or offline listeners match the device just
        // fetched; it returns early while device is null.
        bindClickListeners();
        if (AppConfig.isConnected()) {
            refreshDevice();
        } else {
            pendingRefresh = true;
        }

    }

    @Override
    public void onStop() {
        // The whole stop sequence, super.onStop included, is wrapped so a RuntimeException is
        // printed rather than thrown.
        try {
            super.onStop();

            // Clearing these makes the recording label wait for a new set of three replies after
            // the next start.
            diskReady = false;
            recordingReady = false;
            cloudReady = false;

            // The WifiConfigManager observer is only added in registerObservers when tid is "2",
            // so it is removed under the same test.
            if ("2".equals(tid)) {
                WifiConfigManager.getInstance().deleteObserver(this);
            }
            // Only this set is cleared, so service info and policy are queried again on the next
            // start, while the video-config, sound-detect and ipdl queries stay once per activity
            // instance.
            if (policyRequested!=null){
                policyRequested.clear();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Toggle taps only send commands when tid is "2"; otherwise the button just changes
            // its own state.
            if ("2".equals(tid)) {
                // All views using this listener are ToggleButtons, and isChecked already holds the
                // state after the tap.
                ToggleButton toggle = (ToggleButton) v;
                boolean isChecked = toggle.isChecked();

                String tag = (String) v.getTag();

                switch (tag) {
                    case "BORADCAST":

                        // The flag goes out as "1" or "0", and the local device copy is updated so
                        // later reads see it without waiting for a reply.
                        DeviceCommands.getInstance().setBroadcast(duid, isChecked ? "1" : "0");

                        if (isChecked) {
                            showHint(R.string.ipcam_broadcast_now);
                        }

                        if (device != null) {
                            device.setBroadcast(isChecked);
                        }
                        break;

                    case "LIVESTREAM":
                        DeviceCommands.getInstance().setLiveStream(duid, isChecked ? "1" : "0");
                        if (isChecked) {
                            showHint(R.string.ipcam_turnon_notice);
                        } else {
                            showHint(R.string.ipcam_turnoff_notice);
                        }
                        break;

                    case "CONTINUERECORD":
                        // Changes are allowed only when the plan check on the CameraInfo found by
                        // opuId passes; otherwise the label reads disabled and the plan name is
                        // shown in a message.
                        CameraInfo camInfo = DeviceManager.getInstance().findDevice(opuId);

                        if (true == PermissionUtils.PlanChecker.isAllowed(camInfo)) {
                            if (isChecked) {
                                showHint(R.string.ipcam_continuerecord_on);
                            }
                            // Resends the record settings with the current enable flag and type.
                            applyRecordAudio(duid);
                        } else {
                            continuousRecordingValue.setText(getString(R.string.disabled));
                            DialogUtils.showFormattedMessage(this, R.string.in_plan_to_view_event, camInfo.getPlanName());
                        }

                        break;

                    case "RECORDAUDIO":

                        if (recordAudioToggle.isChecked()) {
                            showHint(R.string.ipcam_record_audio_on_hint);
                        } else {
                            showHint(R.string.ipcam_record_audio_off_hint);
                        }

                        // Sends the new audio flag together with the stored enable flag and
                        // recording type, so those two keep their values.
                        applyRecordAudio(duid);

                        break;


                    case "AUTO_NIGHT_VISION":

                        // The night-vision value is stored on the device first, then the full
                        // video settings go out with its current stream mode, frame rate and
                        // bitrate so those stay unchanged.
                        device.setNightVision(isChecked ? "1" : "0");

                        DeviceCommands.getInstance().setVideoSettings(duid, device.getStreamMode(), device.getFrameRate(), device.getBitrate(), device.getNightVision());
                        break;
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable message that only its OK button dismisses, replacing any dialog this
     * screen is showing.
     */
    private void showHint(int message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.createAlertDialog(this, -1, message, R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Every notification is cast to ActivationMessage; anything else throws into the catch
            // below and is printed.
            ActivationMessage msg = (ActivationMessage) data;

            String type = msg.getType();
            // AGENT_UID is read once up front, but some cases match on DUID or DEVICE_UID instead,
            // depending on the message type.
            String uid = msg.getValue("AGENT_UID");
            switch (type) {
                case "REMOVE_DEVICE":

                    if (msg.getValue("DUID").equals(duid)) {
                        // The removal UI runs on the UI thread: the progress from
                        // showRemovingProgress is dismissed, then the screen closes, after the
                        // SD-card reminder's OK when the device records locally.
                        runOnUiThread(() -> {
                            if (null != removeProgress && removeProgress.isShowing()) {
                                removeProgress.dismiss();
                            }

                            if (localRecording) {
                                // Show SD card removal dialog
                                showRemoveDialog((dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    finish();
                                });
                            } else {
                                finish();
                            }
                        });
                    }
                    break;

                case "RENAME_DEVICE":
                    if (msg.getValue("DUID").equals(duid)) {
                        // Stored before posting so getDeviceName returns the new name right away.
                        deviceName = msg.getValue("NAME");

                        runOnUiThread(() -> {
                            deviceNameView.setText(deviceName);
                        });
                    }
                    break;

                case "VIDEO_CONFIG_INFO":
                    if (uid.equals(duid)) {
                        // The camera is fetched again from DeviceManager rather than using the
                        // cached device field.
                        CameraInfo2 camera = DeviceManager.getInstance().getDevice(uid);

                        showResolution(camera);
                        if (ipdlPending) {
                            DeviceCommands.getInstance().requestIpdList(duid, "0");
                            ipdlPending = false;
                        }
                    }
                    break;

                case "PUBLIC_STATUS":
                    if (uid.equals(duid)) {
                        updatePublicStatus(msg.getValue("STATUS"));
                    }
                    break;

                case "VIEWABLE_STATUS":
                    if (uid.equals(duid)) {
                        updateViewable(msg.getValue("ENABLE"));
                    }
                    break;

                case "WIFI_CONFIG_INFO":

                    if (msg.getValue("AGENT_UID").equals(duid)) {

                        String ssid = msg.getValue("SSID");
                        String strength = msg.getValue("WIFI_STRENGTH");

                        // Only an all-digit strength is shown, which keeps Integer.valueOf in
                        // showWifiSignal from failing; for example "60" is shown while "-60" is
                        // skipped because of its sign.
                        Pattern pattern = Pattern.compile("[0-9]+");

                        AppLogger.log("WIFI_CONFIG_INFO ssid:" +ssid + " " +"strength:" +strength);
                        if (device.isOnline() && pattern.matcher(strength).matches()) {
                            showWifiSignal(ssid, strength);
                        }

                    }
                    break;

                case "IPDLIST":

                    // IPDLIST is not matched by uid; any such message triggers a video-config
                    // query for this device, and VIDEO_CONFIG_INFO then follows up.
                    if (duid != null) {
                        DeviceCommands.getInstance().queryVideoConfig(duid);
                        ipdlPending = true;
                    }
                    break;

                case "MEDIA_FUNC_REPORT":
                    if (tid.equals("2")) {
                        String agentUid = msg.getValue("AGENT_UID");
                        if (agentUid.equals(duid)) {
                            refreshOnUi();
                        }
                    }
                    break;

                case "CONNECT_STATUS":
                    if (msg.getValue("DUID").equals(duid)) {
                        lineState = msg.getValue("STATUS");
                        // Writing it back into the Intent keeps the "LINESTATE" extra equal to the
                        // latest state.
                        getIntent().putExtra("LINESTATE", lineState);
                    }

                    break;

                case "GET_DISK_INFO_ACK":
                    String camUid = msg.getValue("AGENT_UID");
                    String status = msg.getValue("STATUS");

                    if (camUid.equals(duid)) {
                        handleDiskInfo(status);
                    }
                    break;

                case "CLOUD_RECORD_STATUS":
                    AppLogger.log(msg.toString());
                    String deviceUid = msg.getValue("DEVICE_UID");

                    // Calling equals on duid keeps a missing DEVICE_UID from throwing.
                    if (duid.equals(deviceUid)) {
                        cloudReady = true;
                        runOnUiThread(() -> refreshRecordingText());
                    }

                    break;

                case "RECORD_STATUS":
                    if (uid.equals(duid)) {
                        handleRecordStatus(msg);
                    }
                    break;


                case "SERVICE_POLICY":

                    // A policy for another device is ignored unless a refresh is pending;
                    // isOwnDevice decides ownership.
                    if (!isOwnDevice(msg.getValue("AGENT_UID")) && !pendingRefresh) {
                        break;
                    }

                    // A pending refresh fetches the device and runs the full refresh, which also
                    // loads data when tid is "2"; otherwise only the option rows are laid out
                    // again.
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        device = DeviceManager.getInstance().getDevice(duid);
                        refreshDevice();
                    } else {
                        refreshOnUi();
                    }
            }

            // Runs after every message so the listeners follow the device's online state, for
            // example after a CONNECT_STATUS.
            bindClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showRemovingProgress() {
        if (null != removeProgress && removeProgress.isShowing()) {
            removeProgress.dismiss();
        }

        removeProgress = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        removeProgress.setIndeterminate(true);
        removeProgress.setCancelable(true);
        removeProgress.setMessage(getString(R.string.removing));

        removeProgress.show();
    }

    private boolean isOwnDevice(String uid) {
        // && binds tighter than ||, so a match on opuId counts whatever tid is, while a match on
        // duid counts only when tid is "1"; with tid "2", a uid equal only to duid gives false.
        return tid.equals("1") && duid.equals(uid) || opuId.equals(uid);
    }

    private void handleRecordStatus(ActivationMessage msg) {
        // Both values are kept for applyRecordAudio and refreshRecordingText.
        recordEnabled = msg.getValue("ENABLE");
        recordingType = msg.getValue("RECORDING_TYPE");

        updateContinuousRecording(recordEnabled, recordingType);
        updateRecordAudio(msg.getValue("ENABLE_AUDIO"));
    }

    private void updatePublicStatus(final String status) {
        runOnUiThread(() -> {
            try {
                // Any value other than "1" unchecks the toggle; a null status throws inside the
                // runnable and is printed.
                broadcastToggle.setChecked(status.equals("1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateViewable(final String status) {
        runOnUiThread(() -> {
            try {
                liveStreamToggle.setChecked(status.equals("1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateLocalStorage(CameraInfo2 camera) {
        // Reset first so a device without the feature does not keep an earlier true; the row is
        // only made visible here, never hidden.
        localRecording = false;
        if (null != camera) {
            if (null != camera.getFeatures()) {
                // This is a substring test on the feature string, unlike the exact-token list used
                // in showOptionViews.
                if (camera.getFeatures().contains("local-recording")) {
                    localRecording = true;
                    localStorageLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void showResolution(CameraInfo2 camera) {
        if (camera == null) {
            return;
        }

        runOnUiThread(() -> {

            // A resolution missing from the map leaves the text as it was.
            Integer resId = ResolutionMap.resolutionLabels.get(camera.getResolution());

            if (resId != null) {
                resolutionValue.setText(getString(resId));
            }
        });

    }

    private void refreshDevice() {
        runOnUiThread(() -> {
            // The name and option rows update on the UI thread, while the data queries below go
            // out on the calling thread right away.
            deviceName = DeviceManager.getInstance().getDeviceName(tid, duid);
            deviceNameView.setText(deviceName);

            hideOptionViews();
        });

        if ("2".equals(tid)) {
            loadDeviceData();
        }
    }

    private void refreshOnUi() {
        // Re-lays out the option rows without sending any queries.
        runOnUiThread(this::hideOptionViews);
    }


    private void requestDeviceSettings() {
        if ("2".equals(tid)) {
            // Unlike the other queries, this one has no set guarding it, so it goes out on every
            // load.
            DeviceCommands.getInstance().queryDeviceSettings(duid);
        }
    }


    private void showOptionViews() {
        // These two rows and the access text always show; the rest depend on the device.
        resolutionLayout.setVisibility(View.VISIBLE);
        enableAccessLayout.setVisibility(View.VISIBLE);
        enableToAccessText.setVisibility(View.VISIBLE);

        if (device != null) {
            // A null feature string counts as empty; splitting gives exact tokens, e.g.
            // "home-ap,ir" becomes "home-ap" and "ir".
            String features = device.getFeatures() != null ? device.getFeatures() : "";
            List<String> featureList = Arrays.asList(features.split(","));

            String uid = device.getOpuId();
            // The rows that depend on features need an opuId; sound, motion, impact and night
            // vision do not.
            if (uid != null) {
                CameraInfo camera = DeviceManager.getInstance().findDevice(uid);
                // The Wi-Fi row needs "home-ap", a camera found by opuId that is not shared, and a
                // device that is not third-party.
                if (featureList.contains("home-ap") && camera != null && !camera.isShared() && !device.isThirdParty()) {
                    wifiNetworkLayout.setVisibility(View.VISIBLE);
                }

                if (featureList.contains("continuous-recording")) {
                    continuousRecordLayout.setVisibility(View.VISIBLE);
                    continuousRecordPro.setVisibility(View.VISIBLE);
                }

                // Without "audiosend" the audio row and its description are hidden, and nothing
                // here shows them again.
                if (!featureList.contains("audiosend")) {
                    recordAudioLayout.setVisibility(View.GONE);
                    findViewById(R.id.ipcam_record_audio_desc_view).setVisibility(View.GONE);
                }

                showResolution(device);
                String ostSize = device.getOstSize();
                if (ostSize.isEmpty()) {
                    ostSizeLayout.setVisibility(View.GONE);
                } else {
                    ostSizeLayout.setVisibility(View.VISIBLE);
                    // The size string is used as an index into a resource array by showOstSize.
                    showOstSize(ostSize);
                }
            }

            updateLocalStorage(device);

            if (device.hasSoundDetect()) {
                soundDetectLayout.setVisibility(View.VISIBLE);
                soundSensitivity = device.getSoundSensitivity();
                // 0 shows blank text; any other value goes through the percentage string resource,
                // e.g. 50 as a percentage.
                soundDetectValue.setText(soundSensitivity == 0 ? "" : getString(R.string.percentage, soundSensitivity));
            } else {
                soundDetectLayout.setVisibility(View.GONE);
            }

            if (device.hasMotionDetect()) {
                motionSensitivityLayout.setVisibility(View.VISIBLE);
                motionSensitivity = device.getMotionSensitivity();
                motionSensitivityValue.setText(motionSensitivity == 0 ? "" : getString(R.string.percentage, motionSensitivity));
            } else {
                motionSensitivityLayout.setVisibility(View.GONE);
            }

            if (device.hasImpactDetect()) {
                impactSensitivityLayout.setVisibility(View.VISIBLE);
                impactSensitivity = device.getImpact();
                impactSensitivityValue.setText(impactSensitivity == 0 ? "" : getString(R.string.percentage, impactSensitivity));
            } else {
                // Hide impact sensitivity setting entry
                impactSensitivityLayout.setVisibility(View.GONE);
            }

            if (featureList.contains("ir")) {
                findViewById(R.id.auto_night_vision_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.auto_night_vision_description).setVisibility(View.VISIBLE);
                // Only "1" checks the toggle.
                autoNightVisionToggle.setChecked("1".equals(device.getNightVision()));
            }
        }
    }


    /**
     * The rows reset here start hidden and showOptionViews shows only those whose condition still
     * holds, so a row for a feature the device lost ends up hidden.
     */
    private void hideOptionViews() {
        motionSensitivityLayout.setVisibility(View.GONE);
        resolutionLayout.setVisibility(View.GONE);
        wifiNetworkLayout.setVisibility(View.GONE);

        continuousRecordLayout.setVisibility(View.GONE);
        continuousRecordPro.setVisibility(View.GONE);
        impactSensitivityLayout.setVisibility(View.GONE);

        showOptionViews();
    }

    /**
     * Returns the SSID of the first network whose status AlertToneUtils.isConnected accepts, or an
     * empty string when none does or the list is empty.
     */
    private String findConnectedWifiName() {
        String connectedWifiSSID = "";
        List<WifiNetworkInfo> wifiNetworkList = WifiConfigManager.getInstance().getNetworks();
        for (WifiNetworkInfo wifi : wifiNetworkList) {
            if (AlertToneUtils.isConnected(wifi.getStatus())) {
                connectedWifiSSID = wifi.getSsid();
                break;
            }
        }
        return connectedWifiSSID;
    }

    /**
     * The Wi-Fi observer is registered before the queries go out; the once-only sets guard most
     * queries, but requestIpdList at the end is sent on every load.
     */
    private void loadDeviceData() {
        // observers
        registerObservers();

        // commands
        requestVideoConfig();

        requestSoundDetect();

        requestIpdl();

        requestPolicy();

        requestDeviceSettings();

        requestRecordStatus();

        DeviceCommands.getInstance().requestIpdList(duid, "0");
    }


    private void registerObservers() {
        if ("2".equals(tid)) {
            // Added before refresh so the refreshed network data reaches update; the cached
            // connected name is shown first.
            WifiConfigManager.getInstance().addObserver(this);
            updateWifiNetwork(findConnectedWifiName());
            WifiConfigManager.getInstance().refresh();
            DeviceCommands.getInstance().queryWifiConfig(duid);
        }
    }


    private void requestSoundDetect() {
        // Sent once per device per activity instance, since nothing clears this set.
        if ("2".equals(tid) && !soundDetectRequested.contains(duid)) {
            DeviceCommands.getInstance().querySoundDetect(duid);
            soundDetectRequested.add(duid);
        }
    }

    private void requestIpdl() {
        if ("2".equals(tid) && !ipdlRequested.contains(duid)) {
            DeviceCommands.getInstance().queryIpdl(duid);
            ipdlRequested.add(duid);
        }
    }

    private void requestPolicy() {
        if ("2".equals(tid)) {
            if (null != device) {
                String svcId = device.getServiceId();
                // It goes out again if not yet sent since the last stop or if the service id is
                // still null or empty; with a null device nothing is sent and duid is not
                // recorded.
                if (!policyRequested.contains(duid) || svcId == null || svcId.isEmpty()) {
                    DeviceCommands.getInstance().queryServiceInfo(duid);
                    DeviceCommands.getInstance().queryServicePolicy(duid);
                    policyRequested.add(duid);
                }
            }
        }
    }

    private void requestVideoConfig() {
        if ("2".equals(tid) && !videoConfigRequested.contains(duid)) {
            DeviceCommands.getInstance().queryVideoConfig(duid);
            videoConfigRequested.add(duid);
        }
    }

    private void requestRecordStatus() {
        if ("2".equals(tid)) {
            // Third-party devices are skipped; a null device still gets the query.
            if (device == null || !device.isThirdParty()) {
                DeviceCommands.getInstance().queryRecordStatus(duid);
            }
        }
    }

    private void showOstSize(String ostSize) {
        runOnUiThread(() -> {
            try {
                String[] sizeRange = getResources().getStringArray(R.array.ost_size_value_list);
                // The size string is parsed as an index, e.g. "1" picks the second entry; a
                // non-number or out-of-range value is printed and the text stays as it was.
                ostSizeValue.setText(sizeRange[Integer.valueOf(ostSize)]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    private void updateRecordAudio(final String status) {
        runOnUiThread(() -> {
            try {
                // Any value other than "1" unchecks the toggle.
                recordAudioToggle.setChecked(status.equals("1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    private void updateWifiNetwork(String networkName) {
        // The name is shown only when WifiConfigManager is currently set up for this device.
        if (!duid.equals(WifiConfigManager.getInstance().getDeviceUid())) {
            return;
        }
        runOnUiThread(() -> wifiNetworkName.setText(networkName));
    }

    private void handleDiskInfo(String status) {
        // This local copy shadows the field and is the one that gets the disk flag.
        CameraInfo2 device = DeviceManager.getInstance().getDevice(duid);

        // "200" marks the disk available and any other number not; a non-numeric status throws to
        // update's catch, leaving diskReady false.
        int statusCode = Integer.parseInt(status);
        if (statusCode != 200) {
            diskAvailable = false;
        } else {
            diskAvailable = true;
        }
        device.setDiskAvailable(diskAvailable);

        runOnUiThread(() -> {
            // Set on the UI thread just before the refresh that reads it.
            diskReady = true;
            refreshRecordingText();
        });

    }

    private void refreshRecordingText() {
        // Nothing changes until all three replies have arrived; the cloud check comes before the
        // disk check, so type "3" shows the cloud label even with no disk.
        if (cloudReady && recordingReady && diskReady) {
            if ("3".equals(recordingType)) {
                String serviceName = device.getCloudService().name;
                if (serviceName == null || serviceName.isEmpty()) {
                    // An empty or missing service name shows as "?".
                    serviceName = "?";
                }

                continuousRecordingValue.setText(String.format(Locale.getDefault(), getString(R.string.continuous_recording_cloud_x_short), serviceName));
            } else if (!diskAvailable) {
                continuousRecordingValue.setText(getString(R.string.no_sdcard));
            } else {
                continuousRecordingValue.setText(continuousRecordingText);
            }
        }
    }

    private void applyRecordAudio(String duid) {
        // The enable flag and type come from the last RECORD_STATUS; only the audio flag comes
        // from the toggle.
        boolean isRecordingOn = recordEnabled.equals("1");
        boolean isAudioOn = recordAudioToggle.isChecked();
        String enable = isRecordingOn ? "1" : "0";
        String enableAudio = isAudioOn ? "1" : "0";
        DeviceCommands.getInstance().setRecordSettings(duid, enable, enableAudio, recordingType);
    }

    private void updateContinuousRecording(String recordEnabled, String recordingType) {
        runOnUiThread(() -> {
            try {
                // Only "1" counts as enabled; an unknown type keeps the previous label, and a null
                // type with "1" throws into the catch, leaving recordingReady false.
                if ("1".equals(recordEnabled)) {
                    switch (recordingType) {
                        case "0":
                            continuousRecordingText = getString(R.string.continuous_recording_intelligent);
                            break;
                        case "1":
                            continuousRecordingText = getString(R.string.continuous_recording_constant);
                            break;

                        case "2":
                            continuousRecordingText = getString(R.string.disabled);
                            break;

                        default:
                            break;
                    }
                } else {
                    continuousRecordingText = getString(R.string.disabled);
                }
                recordingReady = true;
                refreshRecordingText();


            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    private void showWifiSignal(String ssid, String signalStrength) {
        runOnUiThread(() -> {
            findViewById(R.id.no_wifi_signal_layout).setVisibility(View.GONE);
            wifiSignalLayout.setVisibility(View.VISIBLE);

            // NetworkUtils maps the strength and the number of icons to an index into
            // SIGNAL_ICONS.
            int index = NetworkUtils.getSignalLevel(Integer.valueOf(signalStrength), WifiConfigManager.SIGNAL_ICONS.length);
            wifiSignalImage.setImageResource(WifiConfigManager.SIGNAL_ICONS[index]);

            wifiNetworkName.setText(ssid);
        });
    }

    /**
     * Same single-dialog rule as showHint, but the caller's listener handles OK, and the dialog
     * cannot be cancelled otherwise.
     */
    private void showRemoveDialog(DialogInterface.OnClickListener listener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = DialogUtils.createAlertDialog(this,
                -1, R.string.remove_device_remind_sd_message,
                R.string.ok, listener);

        dialog.setCancelable(false);
        dialog.show();
    }

    private void bindClickListeners() {
        // Needs both the id and the fetched device, so it does nothing before onStart has found
        // the device.
        if (duid == null || device == null) {
            return;
        }

        // A third-party device keeps its restart button only if its features mention "reboot_cam";
        // nothing here shows the button again.
        if (device.isThirdParty()) {
            String option = device.getFeatures();

            if (option == null || !option.contains("reboot_cam")) {
                restartButton.setVisibility(View.GONE);
            }
        }

        // Only these eight views switch; restart, reactivate, remove, name, continuous recording,
        // local storage, audio and night vision keep their onCreate listeners in both states.
        if (device.isOnline()) { // online
            broadcastToggle.setOnClickListener(this);
            liveStreamToggle.setOnClickListener(this);
            motionSensitivityLayout.setOnClickListener(clickListener);
            soundDetectLayout.setOnClickListener(clickListener);
            impactSensitivityLayout.setOnClickListener(clickListener);
            resolutionLayout.setOnClickListener(clickListener);
            ostSizeLayout.setOnClickListener(clickListener);
            wifiNetworkLayout.setOnClickListener(clickListener);
        } else {
            broadcastToggle.setOnClickListener(offlineClickListener);
            liveStreamToggle.setOnClickListener(offlineClickListener);
            motionSensitivityLayout.setOnClickListener(offlineClickListener);
            soundDetectLayout.setOnClickListener(offlineClickListener);
            impactSensitivityLayout.setOnClickListener(offlineClickListener);
            resolutionLayout.setOnClickListener(offlineClickListener);
            ostSizeLayout.setOnClickListener(offlineClickListener);
            wifiNetworkLayout.setOnClickListener(offlineClickListener);
        }
    }


    @Override
    public String getDuid() {
        return duid;
    }


    @Override
    public String getDeviceName() {
        // Null until refreshDevice or a RENAME_DEVICE message sets it.
        return deviceName;
    }


}
