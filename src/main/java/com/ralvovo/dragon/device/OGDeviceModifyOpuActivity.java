/*
 * Shows and edits the settings of one device, named by the intent extras tid, duid and opuId, and
 * acts as the DeviceInfoProvider that one shared DeviceClickListener uses for its rows and
 * buttons. onCreate wires the views and reads the extras. onStart registers with DeviceManager as
 * an observer and, when connected, fills the UI and sends settings requests; otherwise it sets
 * pendingRefresh so the first matching SERVICE_POLICY message does that work. Replies come into
 * update, which stores state in fields and posts view changes through runOnUiThread. Most detail
 * rows, settings requests and toggle actions apply only when tid is "1", and onStop removes the
 * observer.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.FeatureFlags;
import com.ralvovo.dragon.FeatureKey;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.replay.listener.DeviceClickListener;
import com.ralvovo.dragon.notification.OGEventAlertToneActivity;
import com.ralvovo.model.ArmConfigInfo;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.ChannelInfo;
import com.ralvovo.utils.AlertToneUtils;
import com.ralvovo.utils.StringUtils;

import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.AppConfig;
import sdk.client.core.ActivationMessage;
import app.logging.AppLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * Fields such as deviceInfo, deviceDisplayName and lineState are written in update and read when
 * the UI is rebuilt, so the view code reads whatever the latest message left there.
 */
public class OGDeviceModifyOpuActivity extends BaseActivity implements Observer, OnCheckedChangeListener, DeviceInfoProvider {
    private ActionBar actionBar;
    private TextView deviceNameText;
    private TextView timeZoneText;
    private TextView eventAlertToneText;
    /**
     * Indexed by the position AlertToneUtils.getToneIndex returns for the device's alert tone.
     */
    private String[] alertToneDisplayList;
    private TextView videoGramName;
    private TextView armConfigText;
    private ViewGroup cellularLayout;
    private View primaryOpuText;
    private ToggleButton hideSsidToggle;
    private ViewGroup mngBackupLayout;
    private ViewGroup sirenSettingsLayout;
    private ViewGroup timeZoneLayout;
    private ViewGroup localStorageLayout;
    private ViewGroup armConfigLayout;
    private Button restartButton;
    private Button replaceOpuButton;
    /**
     * Used to look up deviceInfo, to match SERVICE_POLICY messages and to build the preference key
     * for the SSID toggle cool-down; deviceUid is kept apart and used for commands.
     */
    private String opuId;
    /**
     * Empty or "0" keeps the hide-SSID toggle disabled; CONNECT_STATUS messages replace it.
     */
    private String lineState;

    private String deviceDisplayName;
    private String deviceUid;
    private String tid;

    /**
     * Set by updateLocalRecordingFlag and read when a REMOVE_DEVICE message arrives, to decide
     * whether to show a reminder before closing.
     */
    private boolean hasLocalRecording = false;

    private TextView mngBackupStatusView;
    private SharedPreferences preferences;

    private ToggleButton cellularModeToggle;

    /**
     * Looked up by opuId and may be null, in which case updateDeviceDetails leaves the detail rows
     * untouched.
     */
    private CameraInfo deviceInfo;

    /**
     * Created by showRemovingProgress and dismissed when the matching REMOVE_DEVICE message
     * arrives.
     */
    private ProgressDialog progressDialog;

    private AlertDialog alertDialog;

    @Override
    public String getLineState() {
        return lineState;
    }

    @Override
    public void setLineState(String lineState) {
        this.lineState = lineState;
    }

    /**
     * This screen supplies 0 for the provider's timeout, mode and retry values.
     */
    @Override
    public int getDefaultTimeout() {
        return 0;
    }

    @Override
    public int getDefaultMode() {
        return 0;
    }

    @Override
    public int getMaxRetries() {
        return 0;
    }

    /**
     * Takes a View so it fits the click-handler signature; it opens the alert tone screen with no
     * extras.
     */
    public void eventAlertToneClicked(View v) {
        startActivity(new Intent(this, OGEventAlertToneActivity.class));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    int cdaResult = data.getIntExtra("Result", 3);
                    String message = null;
                    if (cdaResult == 4) {
                        message = getString(R.string.s3g_dongle_enabled_successful);
                    }
                    if (message != null) {
                        AlertDialog dialog = DialogUtils.createAlertDialog(this, -1, message, R.string.ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Not cancelable, so only the OK button closes it.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Intent newIntent = new Intent(this, OGArmActivity.class);
                    newIntent.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
                    startActivity(newIntent);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Only tid "1" acts on toggle changes. For other tids the toggle moves but nothing
        // is sent, and no dialog is shown.
        if (!tid.equals("1")) {
            return;
        }

        // The cellular toggle sends "1" or "0" at once, with no confirmation step.
        switch (buttonView.getId()) {
            case R.id.cellularModeBtn:
                DeviceCommands.getInstance().setCellularMode(deviceUid, isChecked ? "1" : "0");
                break;
            case R.id.hide_ssid_button:
                // Hiding the SSID takes the device offline, so the change waits for confirmation.
                // Continue sends the command, and Cancel puts the toggle back.
                AlertDialog dialog = DialogUtils.createConfirmDialog(this, R.string.notice, R.string.your_opu_will_be_offline, R.string.continue_str, android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The toggle stays disabled until refreshDeviceUi runs after the
                        // one-minute cool-down recorded on the next line.
                        hideSsidToggle.setEnabled(false);
                        // The time of the change, in milliseconds, is stored per opuId;
                        // refreshDeviceUi compares it with the current time.
                        preferences.edit().putLong("OPU_SSID_SETTING" + opuId, System.currentTimeMillis()).apply();
                        // The loading indicator is hidden again when the SET_OPU_SSID_SETTING_ACK
                        // message arrives.
                        DialogUtils.showLoading(5000);
                        DeviceCommands.getInstance().setSsidHidden(deviceUid, isChecked);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // By now isChecked() holds the new state, so negating it restores the
                        // previous one; setToggleChecked keeps this from calling onCheckedChanged
                        // again and reopening the dialog.
                        setToggleChecked(buttonView, !buttonView.isChecked());
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so the toggle is never left in its new state without one of the
                // two choices being made.
                dialog.setCancelable(false);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Wires every view before reading the intent extras. One DeviceClickListener serves all rows
     * and buttons and reads the device identity back through this activity's provider getters.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_device_opu);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new ActionBarListener(this));

        DeviceClickListener listener = new DeviceClickListener(this, this);
        deviceNameText = findViewById(R.id.deviceName);
        ViewGroup deviceNameLayout = findViewById(R.id.deviceNameLayout);
        deviceNameLayout.setOnClickListener(listener);

        timeZoneLayout = findViewById(R.id.timeZoneLayout);
        timeZoneLayout.setOnClickListener(listener);
        timeZoneText = findViewById(R.id.timeZoneText);

        ViewGroup addressLayout = findViewById(R.id.addressLayout);
        addressLayout.setOnClickListener(listener);

        timeZoneText = findViewById(R.id.timeZoneText);

        armConfigLayout = findViewById(R.id.armConfigLayout);
        armConfigLayout.setOnClickListener(listener);
        armConfigText = findViewById(R.id.armConfigText);

        sirenSettingsLayout = findViewById(R.id.sirenSettingsLayout);
        sirenSettingsLayout.setOnClickListener(listener);

        videoGramName = findViewById(R.id.videoGramName);
        ViewGroup videoGramLayout = findViewById(R.id.videoGramLayout);
        videoGramLayout.setOnClickListener(listener);

        mngBackupLayout = findViewById(R.id.mngBackupLayout);
        mngBackupLayout.setOnClickListener(listener);
        mngBackupStatusView = findViewById(R.id.mngBackupView_status);
        ViewGroup mngIntgHwLayout = findViewById(R.id.mng_intg_hw_layout);
        mngIntgHwLayout.setOnClickListener(listener);

        localStorageLayout = findViewById(R.id.local_storage_layout);
        localStorageLayout.setOnClickListener(listener);

        Button servicePlanDetailButton = findViewById(R.id.servicePlanDetail);
        // The service plan button is wired and shown only while its feature flag is on.
        if (FeatureFlags.FeatureChecker.isEnabled(FeatureKey.OPU_DETAIL_PAGE_SERVICE_PLAN_DETAIL)) {
            servicePlanDetailButton.setOnClickListener(listener);
            servicePlanDetailButton.setVisibility(View.VISIBLE);
        } else {
            servicePlanDetailButton.setVisibility(View.GONE);
        }
        restartButton = findViewById(R.id.restartBtn);
        restartButton.setOnClickListener(listener);

        replaceOpuButton = findViewById(R.id.replaceNewOpuBtn);
        replaceOpuButton.setOnClickListener(listener);
        findViewById(R.id.reactivateBtn).setOnClickListener(listener);

        Button removeDeviceBtn = findViewById(R.id.removeBtn);
        removeDeviceBtn.setOnClickListener(listener);

        cellularLayout = findViewById(R.id.cellularLayout);
        cellularModeToggle = findViewById(R.id.cellularModeBtn);
        primaryOpuText = findViewById(R.id.primary_opu_text);
        // Both toggles send their changes to onCheckedChanged, which acts only when tid is "1".
        cellularModeToggle.setOnCheckedChangeListener(this);

        hideSsidToggle = findViewById(R.id.hide_ssid_button);

        hideSsidToggle.setOnCheckedChangeListener(this);

        eventAlertToneText = findViewById(R.id.event_alert_tone_text);
        alertToneDisplayList = getResources().getStringArray(R.array.alert_tone_display_list);

        View parentLayout = findViewById(R.id.change_device_parent_layout);
        // Returning false lets the touch go on to its normal handling after the keyboard is
        // hidden.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard(v);
                return false;
            }
        });

        // The extras are read after the listeners are set; the click handlers reach them later
        // through the getters.
        Intent startIntent = getIntent();
        tid = startIntent.getStringExtra("tid");
        deviceUid = startIntent.getStringExtra("duid");
        opuId = startIntent.getStringExtra("opuId");
        deviceDisplayName = DeviceManager.getInstance().getDeviceName(tid, deviceUid);
        deviceNameText.setText(deviceDisplayName);
        lineState = startIntent.getStringExtra("LINESTATE");

        deviceInfo = DeviceManager.getInstance().findDevice(opuId);
        // The SSID row is hidden when the device cannot be found or does not support hiding its
        // SSID.
        if (deviceInfo == null || !deviceInfo.isHideSsidSupported()) {
            findViewById(R.id.hide_ssid_layout).setVisibility(View.GONE);
        }
        // deviceInfo may be null when it is passed to the per-device flag check.
        if (!FeatureFlags.FeatureChecker.isEnabledFor(FeatureKey.INTEGRATION_3RD_PARTY_DEVICE, deviceInfo)) {
            mngIntgHwLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before any requests are sent means their replies reach update.
        DeviceManager.getInstance().addObserver(this);
        if (AppConfig.isConnected()) {
            refreshDeviceUi();
            // Without a connection, neither the UI refresh nor the settings requests run here.
            // They wait for a SERVICE_POLICY message that matches opuId.
            applyOpuSettings();
            DeviceCommands.getInstance().refreshDeviceList("0", "0");
        } else {
            AppLogger.log("onResume() not connected yet, update list and ui later.");
            pendingRefresh = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Messages that arrive after this are not seen; the backup status view stays hidden until
        // a new BACKUP_TOKEN reply.
        DeviceManager.getInstance().deleteObserver(this);
        mngBackupStatusView.setVisibility(View.INVISIBLE);
    }

    @Override
    public String getDeviceName() {
        return deviceDisplayName;
    }

    @Override
    public String getDuid() {
        return deviceUid;
    }

    @Override
    public String getOpuId() {
        return opuId;
    }

    @Override
    public String getTid() {
        return tid;
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            ActivationMessage message = (ActivationMessage) data;
            switch (message.getType()) {
                case "SERVICE_POLICY":
                    // Matched against opuId, whereas most other cases match deviceUid.
                    final String opuId = message.getValue("AGENT_UID");
                    if (!TextUtils.isEmpty(this.opuId) && this.opuId.equals(opuId)) {
                        // pendingRefresh is set by onStart when there was no connection. The first
                        // matching SERVICE_POLICY then sends the deferred device-list refresh once
                        // and clears the flag.
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            DeviceCommands.getInstance().refreshDeviceList("0", "0");
                        }
                        // Device data and name are read again so the refresh below shows the
                        // latest values, and the settings requests are sent again.
                        deviceInfo = DeviceManager.getInstance().findDevice(this.opuId);
                        deviceDisplayName = DeviceManager.getInstance().getDeviceName(tid, deviceUid);
                        postRefreshUi();
                        applyOpuSettings();
                    }
                    break;
                case "RENAME_DEVICE":
                    if (message.getValue("DUID").equals(deviceUid)) {
                        // The name is stored first so later refreshes and getDeviceName return it.
                        deviceDisplayName = message.getValue("NAME");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                deviceNameText.setText(deviceDisplayName);
                                actionBar.setTitle(deviceDisplayName);
                            }
                        });
                    }
                    break;
                case "REMOVE_DEVICE":
                    String removedDeviceId = message.getValue("DUID");
                    if (removedDeviceId.equals(deviceUid)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Devices with local recording show a reminder, and the screen
                                // closes only when it is dismissed; otherwise it closes at once.
                                if (hasLocalRecording) {
                                    showMessageDialog(R.string.remove_device_remind_sd_message, new OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                } else {
                                    finish();
                                }
                            }
                        });
                    }
                    break;
                case "3G_STATUS":
                    // The 3G status only triggers a refresh; the UI reads its values again from
                    // the stored fields.
                    String statusDevId = message.getValue("AGENT_UID");
                    if (statusDevId.equals(deviceUid)) {
                        postRefreshUi();
                    }
                    break;
                case "CONNECT_STATUS":
                    if (message.getValue("DUID").equals(deviceUid)) {
                        lineState = message.getValue("STATUS");
                        // Written back into the intent so later reads of the LINESTATE extra see
                        // the latest status.
                        getIntent().putExtra("LINESTATE", lineState);
                        postRefreshUi();
                    }
                    break;
                case "SAVE_DAYS":
                    final String opuUid = message.getValue("OPU_UID");
                    final String days = message.getValue("DAYS");
                    // Returning here ends update early, the same as break, for days reported for
                    // other devices.
                    if (!opuUid.equals(deviceUid)) {
                        return;
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                videoGramName.setText(formatDays(days));
                            }
                        });
                    }
                    break;
                case "BACKUP_TOKEN":
                    final String type = message.getValue("TYPE");
                    final String token = message.getValue("TOKEN");
                    final String account = message.getValue("ACCOUNT");
                    // The token itself is not logged.
                    AppLogger.log("BACKUP_TOKEN: type=" + type + ", account=" + account);

                    // Only type "0" updates the view. It shows linked only when both token and
                    // account are non-empty, and unlinked otherwise.
                    if (type.equals("0")) {
                        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(account)) {
                            showBackupStatus(false);
                        } else {
                            showBackupStatus(true);
                        }
                    }
                    break;
                case "ARM_CONFIG":
                    // Parsed on the calling thread; only the text is set on the UI thread.
                    final ArmConfigInfo armConfigInfo = ArmConfigInfo.fromMessage(message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            armConfigText.setText(armConfigInfo.getDisplayText(OGDeviceModifyOpuActivity.this));
                        }
                    });
                    break;
                case "OPU_SSID_SETTING":
                    final String hide = message.getValue("HIDE");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // "1" means hidden. setToggleChecked moves the toggle without opening
                            // the confirmation dialog.
                            setToggleChecked(hideSsidToggle, "1".equals(hide));
                        }
                    });
                    break;
                case "SET_OPU_SSID_SETTING_ACK":
                    final String status = message.getValue("STATUS");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.hideLoading();
                            // An empty status or "500" counts as failure. The toggle already moved
                            // when it was switched, so it is flipped back and the user is told.
                            // Any other status keeps the new state.
                            if (StringUtils.isEmpty(status) || "500".equals(status)) {
                                setToggleChecked(hideSsidToggle, !hideSsidToggle.isChecked());
                                Toast.makeText(OGDeviceModifyOpuActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the status view visible with the linked or unlinked text; onStop hides it again.
     */
    private void showBackupStatus(final boolean isLinked) {
        if (mngBackupStatusView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mngBackupStatusView.setVisibility(View.VISIBLE);
                if (isLinked) {
                    mngBackupStatusView.setText(R.string.linked);
                } else {
                    mngBackupStatusView.setText(R.string.unlinked);
                }
            }
        });

    }

    @Override
    public void showRemovingProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.removing));
        progressDialog.show();
    }

    /**
     * Used from update, because refreshDeviceUi touches views and must run on the UI thread.
     */
    private void postRefreshUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceUi();
            }
        });
    }

    private void refreshDeviceUi() {
        deviceNameText.setText(deviceDisplayName);
        // The backup row is hidden first. updateDeviceDetails shows it again only for tid "1"
        // when the DROPBOX flag is on, so other tids never see it.
        mngBackupLayout.setVisibility(View.GONE);
        if (tid.equals("1")) {
            updateDeviceDetails();
            // The local recording flag is found by deviceUid, while deviceInfo is found by opuId.
            updateLocalRecordingFlag(DeviceManager.getInstance().findDevice(deviceUid));
        }

        // Keep the SSID toggle disabled for a minute after the setting was last changed
        long ssidToggleDelay = preferences.getLong("OPU_SSID_SETTING" + opuId, 0L);
        if (ssidToggleDelay > 0) {
            // For example, with a change stored at 1,000,000 ms the toggle stays disabled through
            // 1,060,000 ms. After that the key is removed and the line state decides.
            if (System.currentTimeMillis() <= ssidToggleDelay + 60000L) {
                hideSsidToggle.setEnabled(false);
                // Returning skips the line-state check below, so the cool-down wins even when the
                // device is online.
                return;
            } else {
                preferences.edit().remove("OPU_SSID_SETTING" + opuId).apply();
            }
        }
        // An unknown or "0" line state leaves the toggle disabled, because the command needs the
        // device online.
        if (StringUtils.isEmpty(lineState) || "0".equals(lineState)) {
            hideSsidToggle.setEnabled(false);
        } else {
            hideSsidToggle.setEnabled(true);
        }
    }

    /**
     * Each request is answered through update: SAVE_DAYS, BACKUP_TOKEN, ARM_CONFIG and
     * OPU_SSID_SETTING. Only tid "1" sends them.
     */
    private void applyOpuSettings() {
        if (tid.equals("1")) {
            DeviceCommands.getInstance().requestSaveDays(deviceUid);
            DeviceCommands.getInstance().requestBackupToken(deviceUid);
            DeviceCommands.getInstance().requestArmConfig(deviceUid);
            DeviceCommands.getInstance().requestSsidSetting(deviceUid);
        }
    }

    /**
     * Fills the detail rows from deviceInfo for tid "1". Rows that depend on the device type are
     * shown or hidden here, and nothing changes when deviceInfo is null.
     */
    private void updateDeviceDetails() {

        actionBar.setTitle(deviceDisplayName);
        timeZoneLayout.setVisibility(View.VISIBLE);
        if (FeatureFlags.FeatureChecker.isEnabled(FeatureKey.DROPBOX)) {
            mngBackupLayout.setVisibility(View.VISIBLE);
        } else {
            mngBackupLayout.setVisibility(View.GONE);
        }

        if (deviceInfo != null) {
            String alertTone = deviceInfo.getAlertTone();
            int index = AlertToneUtils.getToneIndex(this, alertTone);
            // The index from AlertToneUtils is used directly as a position in the display list
            // loaded in onCreate.
            eventAlertToneText.setText(alertToneDisplayList[index]);
            String saveDays = deviceInfo.getSaveDays();
            timeZoneText.setText(deviceInfo.getTimeZone());
            videoGramName.setText(formatDays(saveDays));
            // Set through setToggleChecked so showing the stored mode does not send a command.
            setToggleChecked(cellularModeToggle, "1".equals(deviceInfo.getCellularMode()));
            // The cellular toggle's enabled state changes only for a primary device; otherwise it
            // keeps its previous state.
            if (deviceInfo.getPrimary().equals("1")) {
                if (deviceInfo.isCellularAvailable()) {
                    cellularModeToggle.setEnabled(true);
                } else {
                    cellularModeToggle.setEnabled(false);
                }
            }
            // VIRTUAL hides seven rows and buttons, and IOTLINK hides three and leaves the rest as
            // they were. Every other type shows all seven again.
            if (CameraInfo.DeviceType.VIRTUAL == deviceInfo.getDeviceType()) {
                sirenSettingsLayout.setVisibility(View.GONE);
                armConfigLayout.setVisibility(View.GONE);
                cellularLayout.setVisibility(View.GONE);
                primaryOpuText.setVisibility(View.GONE);
                restartButton.setVisibility(View.GONE);
                replaceOpuButton.setVisibility(View.GONE);
                localStorageLayout.setVisibility(View.GONE);
            } else if (CameraInfo.DeviceType.IOTLINK == deviceInfo.getDeviceType()) {
                cellularLayout.setVisibility(View.GONE);
                primaryOpuText.setVisibility(View.GONE);
                localStorageLayout.setVisibility(View.GONE);
            } else {
                sirenSettingsLayout.setVisibility(View.VISIBLE);
                armConfigLayout.setVisibility(View.VISIBLE);
                cellularLayout.setVisibility(View.VISIBLE);
                primaryOpuText.setVisibility(View.VISIBLE);
                restartButton.setVisibility(View.VISIBLE);
                replaceOpuButton.setVisibility(View.VISIBLE);
                localStorageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a positive day count with the days label and falls back to the days_7 string
     * otherwise.
     */
    private String formatDays(String days) {
        return formatDaysLabel(days, R.string.days, R.string.days_7);
    }

    /**
     * The listener is removed while the state is set, so a change made in code sends no command
     * and opens no dialog, and then this activity is attached again.
     */
    private void setToggleChecked(CompoundButton checkableView, boolean isChecked) {
        checkableView.setOnCheckedChangeListener(null);
        checkableView.setChecked(isChecked);
        checkableView.setOnCheckedChangeListener(OGDeviceModifyOpuActivity.this);
    }

    /**
     * For example, "30" gives "30" plus a space and the unit label. Empty, "0", "-5" or "abc" give
     * the fallback label, and a non-number is caught and printed.
     */
    private String formatDaysLabel(String rawDays, int unitLabelResId, int fallbackLabelResId) {
        if (StringUtils.isNotEmpty(rawDays)) {
            try {
                int daysValue = Integer.valueOf(rawDays).intValue();
                if (daysValue > 0) {
                    return rawDays + " " + getString(unitLabelResId);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return getString(fallbackLabelResId);
    }

    /**
     * Keeps at most one message dialog. An earlier one that is still showing is dismissed before
     * the new one is created.
     */
    private void showMessageDialog(int messageResId, OnClickListener clickListener) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = DialogUtils.createAlertDialog(this, -1, messageResId, R.string.ok, clickListener);
        alertDialog.show();
    }

    /**
     * A null device leaves the flag as it was. Otherwise the flag is reset, then set for a
     * non-VIRTUAL type whose ordinal comes before OPU3, or else for a device with any channel
     * listing the "local-recording" capability.
     */
    private void updateLocalRecordingFlag(CameraInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        hasLocalRecording = false;
        CameraInfo.DeviceType type = deviceInfo.getDeviceType();
        if (CameraInfo.DeviceType.VIRTUAL != type && CameraInfo.DeviceType.OPU3.ordinal() > type.ordinal()) {
            hasLocalRecording = true;
        } else {
            for (ChannelInfo channelInfo : deviceInfo.getChannels()) {
                if (channelInfo.getCapabilities() != null && channelInfo.getCapabilities().contains("local-recording")) {
                    hasLocalRecording = true;
                }
            }
        }
    }
}
