/*
 * Shows and edits the settings of one sensor. onCreate reads tid, duid, opuId and the line state
 * from the launching Intent, looks up the SensorInfo through DeviceManager, and reveals only the
 * rows that fit that sensor kind. onStart reloads the name and inactive hours. When connected it
 * asks DeviceCommands for live status; otherwise it sets pendingRefresh, so that a later
 * SERVICE_POLICY message repeats the request. Replies reach the shared update method, which
 * dispatches on message type and posts view changes to the UI thread. Removal shows a
 * non-cancelable dialog that closes on success, on error, or after a 30 second timeout.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.device.types.HubDevice;
import com.ralvovo.dragon.replay.listener.DeviceClickListener;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.StringUtils;
import com.ralvovo.utils.NetworkUtils;

import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.SensorStatusNotifier;
import sdk.client.core.AppConfig;
import sdk.client.core.SensorDataManager;
import sdk.client.core.WifiConfigManager;
import sdk.client.core.MessageParam;
import sdk.client.core.ActivationMessage;
import com.ralvovo.dragon.sensor.data.SensorDataParams;
import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * Sensor device modification
 *
 */

public class OGDeviceModifySensorActivity extends BaseActivity implements Observer, CompoundButton.OnCheckedChangeListener, DeviceInfoProvider {
	
	private TextView deviceNameView;
	
	private View noWifiSignalLayout;
	private ViewGroup wifiSignalLayout;
	private ImageView wifiSignalImage;
	private ToggleButton sensorSwitchToggle;
	private SensorInfo device;
	private String deviceName;
	/**
	 * Loaded from DeviceManager on every onStart; 0 is shown as the away text rather than as a
	 * count of hours.
	 */
	private int inactiveHours;
	/**
	 * Sensor ids already subscribed for locator updates. refreshSensorState runs on every onStart,
	 * and this list keeps it to one subscribe call per duid for the life of this activity.
	 */
	private List<String> notifiedSensorUids = new ArrayList<>();
	/**
	 * Pending removal timeout, or null when none is running; cancelRemoveTimer always returns it
	 * to null.
	 */
	private CountDownTimer removeTimer;
	/**
	 * Built once in onCreate and reused for every removal attempt; all dismissals go through
	 * dismissRemovingDialog.
	 */
	private ProgressDialog removingDialog;

	private ViewGroup inactiveLayout;
	private TextView inactiveHoursView;
	private Button removeButton;
	private Button restartButton;
	private TextView deviceTypeText;

	private ViewGroup locatorUpdateIntervalLayout;
	private TextView locatorUpdateIntervalValue;
	private ViewGroup garageTileLayout;

	private View lastUpdatedLogLayout;
	private ViewGroup deviceNameLayout;
	private ViewGroup calibrationLayout;
	private ViewGroup firmwareLayout;
	private ViewGroup bcgInfoLayout;
	private ViewGroup calibrationIntervalLayout;
	private TextView bsnFirmwareVersion;
	private TextView wlanFirmwareVersion;
	private TextView fileSystemVersion;
	private TextView bcgVersion;

	private TextView runningMode;
	private TextView calibrationParameters;
	private TextView measurementDirection;

	private TextView calibrationText;
	/**
	 * tid, duid and opuId come from Intent extras. duid filters every incoming message and lookup,
	 * and opuId is passed with every DeviceCommands call and matched against AGENT_UID.
	 */
	private String tid;
	private String duid;
	private String opuId;

	/**
	 * Seeded from the LINESTATE extra and replaced whenever a CONNECT_STATUS message for this duid
	 * arrives.
	 */
	private String lineState;

	/**
	 * The isShowing check lets success, error, timeout and onDestroy all call this without knowing
	 * whether the dialog is currently up.
	 */
	private void dismissRemovingDialog() {
		if (removingDialog != null && removingDialog.isShowing()) {
			removingDialog.dismiss();
		}
	}

	/**
	 * Reached from the observer callback, so the work is posted to the UI thread. The timer is
	 * cancelled before finishing so its onFinish does not touch the dialog afterwards.
	 */
	private void exitAfterRemoval() {
		runOnUiThread(() -> {
			cancelRemoveTimer();
			dismissRemovingDialog();
			finish();
		});
	}

	@Override
	public String getOpuId() {
		return opuId;
	}

	/**
	 * Acts only when tid is "3". It registers for sensor status, then sends one request chosen by
	 * sensor kind, checked in order. Pending activation is tested first, so a pending
	 * fall-detection sensor gets its config request from that first branch. Locator sensors show
	 * their cached interval and subscribe once. A null device stops after the observer
	 * registration.
	 */
	private void refreshSensorState() {
		// request live sensor status from network(observer)
		if (tid.equals("3")) {
			SensorStatusNotifier.getInstance().addObserver(this);
			if (device == null) return;
			if (device.isPendingActivation()) {
				DeviceCommands.getInstance().requestSensorConfig(opuId, duid);
			} else if (device.isHubSensor()) {
				DeviceCommands.getInstance().requestSensorParams(opuId, duid, null);
			} else if (device.isFallDetectionSensor()) {
				DeviceCommands.getInstance().requestSensorConfig(opuId, duid);
			} else if (device.isLocatorSensor(true)) {
				// print out locator sensor's low report interval value
				updateLocatorInterval(device.getLocatorInterval());
				if (!notifiedSensorUids.contains(duid)) {
					DeviceCommands.getInstance().subscribe(opuId, duid);
					notifiedSensorUids.add(duid);
				}
			}
			// Evaluated whichever branch ran above, so a hub sensor both requests its params and
			// hides the last-updated-log row.
			if (device.isHubSensor() || device.hidesLastUpdatedLog() || device instanceof HubDevice || device.isMotionSensor() || device.getType().equals("Siren") || device.isDoorSensor()) {
				lastUpdatedLogLayout.setVisibility(View.GONE);
			}
		}

	}

	private void showCalibrationInterval() {
		calibrationIntervalLayout.setVisibility(View.VISIBLE);
		calibrationIntervalLayout.setEnabled(true);
	}

	/**
	 * The row is always shown, but only Wi-Fi sensors can open it. Other sensors get a disabled
	 * layout and grey text.
	 */
	private void updateCalibrationView() {
		calibrationLayout.setVisibility(View.VISIBLE);
		if (device.isWifiSensor()) {
			calibrationLayout.setEnabled(true);
			calibrationText.setTextColor(getResources().getColor(R.color.app_text));
		} else {
			calibrationLayout.setEnabled(false);
			calibrationText.setTextColor(getResources().getColor(R.color.light_gray));
		}
	}

	/**
	 * When the sensor requires a refresh, this only asks for Wi-Fi info; the layouts change later
	 * when an AD_WIFI_INFO reply reaches updateWifiSignalLevel. A null device or a sensor without
	 * that need shows the no-signal row at once.
	 */
	private void refreshWifiLayout() {
		if (device != null && device.requiresSensorRefresh()) {
			DeviceCommands.getInstance().requestWifiInfo(opuId, duid);
		} else {
			noWifiSignalLayout.setVisibility(View.VISIBLE);
			wifiSignalLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty list shows nothing. The names are joined with ", ", so for A, B, C the loop
	 * builds "A", then "A, B", then "A, B, C". The result is appended straight after the formatted
	 * message that carries commandId.
	 */
	private void showRemoveSensorsDialog(ArrayList<String> deviceNameList, int commandId) {
		if (deviceNameList == null || deviceNameList.isEmpty()) {
			return;
		}
		runOnUiThread(() -> {
			String deviceNames = "";
			for (int i= 0; i < deviceNameList.size(); i++) {
				if (i == 0) {
					deviceNames = deviceNameList.get(i);
				} else {
					deviceNames = String.format("%s, %s", deviceNames, deviceNameList.get(i));
				}
			}
			String msg = String.format(getString(R.string.remove_the_sensors_first_), String.valueOf(commandId));
			new AlertDialog.Builder(OGDeviceModifySensorActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle(android.R.string.dialog_alert_title).setMessage(msg+deviceNames)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						if (dialog != null) {
							dialog.dismiss();
						}
					}).show();
		});
	}

	/**
	 * Does nothing, and no code here registers it. The fall-detection toggle acts through its
	 * click listener, so the setChecked call made for SENSOR_CONFIG sends no command back.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}

	@Override
	public int getInactiveHours() {
		return inactiveHours;
	}

	@Override
	public String getTid() {
		return tid;
	}

	/**
	 * This screen supplies zero as both the default flags and the default code to
	 * DeviceInfoProvider callers.
	 */
	@Override
	public int getDefaultFlags() {
		return 0;
	}
	
	@Override
	public int getDefaultCode() {
		return 0;
	}

	@Override
	public String getLineState() {
		return lineState;
	}

	@Override
	public void setLineState(String lineState) {
		this.lineState = lineState;
	}

	/**
	 * The name is set before the null check, so it shows even without a device. The branches are
	 * exclusive and checked in order, so a sensor matching several tests gets only the first one's
	 * rows. For example, a sensor with a Wi-Fi signal never shows the locator interval row here.
	 */
	private void updateSensorOptions() {
		deviceNameView.setText(deviceName);
		if (device == null) {
			return;
		}

		if (device.hasWifiSignal()) {
			inactiveLayout.setVisibility(View.VISIBLE);
		} else if (device.isLocatorSensor(true)) {
			locatorUpdateIntervalLayout.setVisibility(View.VISIBLE);
		} else if (device.isFallDetectionSensor()) {
			findViewById(R.id.sensor_detail_switch_layout1).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.sensor_detail_switch_label1)).setText(R.string.fall_detection);
			((TextView) findViewById(R.id.sensor_detail_switch_detail_msg1)).setText(R.string.function_fall_detection);

			// A click sends 0x2000|0x20 = 8224 when checked and 0x20 = 32 when not, as the decimal
			// strings "8224" and "32". The cached device is updated and the alert shown without
			// waiting for any reply.
			sensorSwitchToggle.setOnClickListener(view -> {
				int flags;
				if (sensorSwitchToggle.isChecked()) {
					flags = 0x2000 | 0x20; // 0x2000 is the fall detection bit
				} else {
					flags = 0x20;
				}
				device.setEnableFlags(String.valueOf(flags));

				DeviceCommands.getInstance().updateSensorConfig(opuId, duid, String.valueOf(flags));
				DialogUtils.showAlert(OGDeviceModifySensorActivity.this, -1, getString(sensorSwitchToggle.isChecked() ?  R.string.fall_detect_turn_on : R.string.fall_detect_turn_off));
			});
		} else if (device.hasGarageTile()) {
			garageTileLayout.setVisibility(View.VISIBLE);
		} else if (device.isUnsupported() || device.isNotSupported()) {
		    // Unsupported sensors lose the remove button and show no other extra rows.
		    removeButton.setVisibility(View.GONE);
        } else if (device.isHubSensor()) {
            removeButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
            firmwareLayout.setVisibility(View.VISIBLE);
            bcgInfoLayout.setVisibility(View.VISIBLE);
            updateCalibrationView();
            // Fills the firmware rows at once from cached params with both flags set. A null cache
            // shows "-" placeholders until a SENSORDATAPARAM reply overwrites them.
            updateFirmwareInfo(true, true, SensorDataManager.getInstance().getSensorParams(duid));
        } else if (device instanceof HubDevice) {
           // For a hub device the arrow is hidden and the click listener removed, so the name row
           // cannot be opened.
           findViewById(R.id.deviceViewArrow).setVisibility(View.GONE);
           deviceNameLayout.setOnClickListener(null);

        } else if (device.canCalibrate(true)) {
            updateCalibrationView();
            showCalibrationInterval();
        }
	}

	/**
	 * Maps the raw value to display text by matching its index across two parallel resource
	 * arrays. An empty value or one not found in the key list leaves the current text unchanged.
	 * Any exception is printed and the text is left as it was.
	 */
	private void updateLocatorInterval(final String rawInterval) {
		runOnUiThread(() -> {
			try {
				if (StringUtils.isNotEmpty(rawInterval)) {
					String[] intervals = getResources().getStringArray(R.array.locator_interval_key_list);
					String[] displayStrings = getResources().getStringArray(R.array.locator_interval_display_list);
					for (int i = 0; i < intervals.length; i++) {
						if (rawInterval.equals(intervals[i])) {
							locatorUpdateIntervalValue.setText(displayStrings[i]);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Dismisses any earlier dialog and restarts the timeout, so repeated requests leave one dialog
	 * and one pending timer.
	 */
	public void showRemovingProgress() {
		runOnUiThread(() -> {
			dismissRemovingDialog(); // just in case
			removingDialog.show();
			startRemoveTimeout();
		});
	}

	public void onRemoveRequested() {
		showRemovingProgress();
	}

	/**
	 * Can be called repeatedly or when no timer exists.
	 */
	public void cancelRemoveTimer() {
		if (removeTimer != null) {
			removeTimer.cancel();
		}
		removeTimer = null;
	}

	private void startRemoveTimeout() {
		cancelRemoveTimer();
		// Runs for 30000 ms with 1000 ms ticks, and the ticks do nothing. If neither a
		// REMOVE_DEVICE nor an ERROR message arrives in 30 seconds, the dialog closes and the
		// screen stays open.
		removeTimer = new CountDownTimer(30000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				dismissRemovingDialog();
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 is handled. RESULT_OK opens OGArmActivity with the CDASuccess extra
		// set to true, RESULT_CANCELED closes this screen, and other result codes are ignored.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, OGArmActivity.class);
				intent.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
				startActivity(intent);
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_device_sensor);

		// One listener serves every clickable row. It gets this activity both as context and as
		// DeviceInfoProvider, so it can read the getters below.
		DeviceClickListener onClick = new DeviceClickListener(this, this);



		ActionBar actionBar = findViewById(R.id.action_bar);
		actionBar.setOnActionBarListener(new ActionBarListener(this));

		// set title which is actually displaied in action bar - edit sensor
		actionBar.setTitle(getString(R.string.edit_sensor));
		// Built before binding and before any observer is added, so the removal methods find it
		// non-null once onCreate has run.
		removingDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		removingDialog.setTitle("");
		removingDialog.setMessage(getString(R.string.removing));
		removingDialog.setCancelable(false);
		removingDialog.setIndeterminate(false);
		// Must run before updateSensorOptions and refreshWifiLayout, which use the bound fields.
		bindViews(onClick);

		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		duid = intent.getStringExtra("duid");
		opuId = intent.getStringExtra("opuId");
		lineState = intent.getStringExtra("LINESTATE");

		// May be null if DeviceManager has no entry for duid. A SERVICE_POLICY message that
		// arrives while pendingRefresh is set fetches it again.
		device = DeviceManager.getInstance().getSensorInfo(duid);
		updateSensorOptions();
		refreshWifiLayout();
		// The same update method serves these three managers and the status notifier.
		DeviceManager.getInstance().addObserver(this);

		WifiConfigManager.getInstance().addObserver(this);
		SensorDataManager.getInstance().addObserver(this);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the dialog before the window goes away and detaches from the three managers
		// registered in onCreate.
		dismissRemovingDialog();
		DeviceManager.getInstance().deleteObserver(this);
		WifiConfigManager.getInstance().deleteObserver(this);
		SensorDataManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Runs on every return to the screen, so the hours, name and type label are reloaded each
	 * time. Non-zero hours use the plural resource, with the count as both the quantity and the
	 * argument; for 5 it selects the form for 5 and inserts 5.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (inactiveHoursView != null) {
			inactiveHours = DeviceManager.getInstance().getInactiveHours(duid);
			if (inactiveHours == 0) {
				inactiveHoursView.setText(getString(R.string.away));
			} else {
				inactiveHoursView.setText(getResources().getQuantityString(R.plurals.available_hours, inactiveHours, inactiveHours));
			}
		}
		deviceName = DeviceManager.getInstance().getDeviceName(tid, duid);
		String sensorType = device == null ? "" : device.getSensorType();
		deviceNameView.setText(deviceName);
		deviceTypeText.setText(DialogUtils.getDeviceTypeLabel(this, sensorType));

		// When offline, the request is deferred. pendingRefresh lets update's SERVICE_POLICY
		// branch reload the device and call refreshSensorState once the matching agent reports.
		if (AppConfig.isConnected()) {
			refreshSensorState();
		} else {
			pendingRefresh = true;
		}
	}

	@Override
	public void onStop() {
		// Any RuntimeException, including one from a null tid, is printed rather than rethrown.
		try {
		    super.onStop();
	        if (tid.equals("3")) {
	            SensorStatusNotifier.getInstance().deleteObserver(this);
	        }
        } catch (RuntimeException e) {
			e.printStackTrace();
        }
	}

	@Override
	public String getDuid() {
		return duid;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Observer callback shared by DeviceManager, WifiConfigManager, SensorDataManager and
	 * SensorStatusNotifier. Every payload is cast to ActivationMessage, and any exception (bad
	 * cast, missing value, bad number) is caught and printed, so one bad message never stops later
	 * ones. View changes are posted with runOnUiThread.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			ActivationMessage ntf = (ActivationMessage) data;
			String type = ntf.getType();
			if (type.equals("SERVICE_POLICY")) { // received service policy
				String agentUid = ntf.getValue("AGENT_UID");
				// Reacts only to the policy for this opuId while a refresh is pending. Clearing
				// the flag first means later policy messages do not repeat the request.
				if (opuId.equals(agentUid) && this.pendingRefresh) { // request device detail if necessary
					this.pendingRefresh = false;

					device = DeviceManager.getInstance().getSensorInfo(duid);
					deviceName = DeviceManager.getInstance().getDeviceName(tid, duid);
					refreshSensorState();
					runOnUiThread(() -> {
                        deviceNameView.setText(deviceName);
                    });

				}
			} else if (type.equals("RENAME_DEVICE")) {
				String did = ntf.getValue("DUID");
				if (did.equals(duid)) {
					deviceName = ntf.getValue("NAME");
					runOnUiThread(() -> deviceNameView.setText(deviceName));
				}
			} else if (type.equals("REMOVE_DEVICE") && duid.equals(ntf.getValue("DUID"))) {
				// code stays 0 when CODE is missing or not a number, which leads to the closing
				// path below.
				int code = 0;
				ArrayList<String> deviceNameList = new ArrayList<String>();
				try {
					code = Integer.parseInt(ntf.getValue("CODE"));
				} catch (Exception e) {
				}
				dismissRemovingDialog();
				// For 7601 or 7602 the screen stays open. Each SENSOR_UID param is looked up and
				// its name collected, then listed in a dialog showing the code. A failed lookup
				// drops the whole dialog and prints the error.
				if (code == 7601 || code == 7602) {
					try {
						List<MessageParam> items = ntf.getBody().getParams();
						for (MessageParam param : items) {
							DeviceManager deviceManager = DeviceManager.getInstance();
							if ("SENSOR_UID".equals(param.getKey())) {
								deviceNameList.add(deviceManager.getSensorInfo(param.getValue()).getName());
							}
						}
						if (!deviceNameList.isEmpty()) {
							showRemoveSensorsDialog(deviceNameList, code);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				// Any other code, 0 included, closes the screen.
				exitAfterRemoval();
			} else if (type.equals("CONNECT_STATUS")) {
				String did = ntf.getValue("DUID");
				if (did.equals(duid)) {
					this.lineState = ntf.getValue("STATUS");
					// Written back into the Intent so later reads of the LINESTATE extra see the
					// new status.
					getIntent().putExtra("LINESTATE", this.lineState);
				}
			} else if (type.equals("LRG_INTERVAL")) {
				String newDuid = ntf.getValue("SENSOR_UID");
				String interval = ntf.getValue("INTERVAL");
				if (newDuid.equals(duid)) {
					updateLocatorInterval(interval);
				}
			} else if (type.equals("ERROR")) {
				// An ERROR message from any observed source ends the removal wait.
				cancelRemoveTimer();
				dismissRemovingDialog();
			} else if (type.endsWith("AD_WIFI_INFO")) {
				String newAdsn = ntf.getValue("ADSN");
				ntf.getValue("SSID");
				String signalStrength = ntf.getValue("STRENGTH");
				// matches() needs the whole string to be digits, so "70" passes while "-70" and ""
				// are ignored.
				Pattern pattern = Pattern.compile("[0-9]+");
				
				if (device != null && device.getAdsn().equals(newAdsn) && device.isWifiSensor() && pattern.matcher(signalStrength).matches()) {			
					updateWifiSignalLevel(signalStrength);
				}		
				return;
			} else if (type.equals("SENSORDATAPARAM")) {
				handleSensorData(ntf);
			} else if (ntf.getType().equals("SENSOR_CONFIG")) {
                String sensorUid = ntf.getValue("SENSOR_UID");
                // enable flags
                String enableCode = ntf.getValue("ENABLE_CODE");
                // Ignores messages for other sensors and empty codes. An ENABLE_CODE of "8224" has
                // the 0x2000 bit set and checks the toggle; "32" unchecks it. A code that is not a
                // number throws and is caught by the outer handler.
                if (duid.equals(sensorUid) && enableCode != null && !enableCode.isEmpty()) {
                    if (device.isFallDetectionSensor()) { // fall detection
                        int deviceEnableFlag = Integer.valueOf(enableCode);
                        final boolean fallDetectionEnabled = (deviceEnableFlag & 0x2000) != 0;
                        runOnUiThread(() -> sensorSwitchToggle.setChecked(fallDetectionEnabled));
                    }
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void bindViews(final DeviceClickListener onClick) {

		// Binds every view field and gives all clickable rows the one shared listener; it must run
		// after setContentView.
		noWifiSignalLayout = findViewById(R.id.no_wifi_signal_layout);
		wifiSignalLayout = findViewById(R.id.wifiSignalLayout);
		wifiSignalImage = findViewById(R.id.wifiSignalImg);
 		deviceNameView = findViewById(R.id.deviceName);
		deviceNameLayout = findViewById(R.id.deviceNameLayout);
		deviceNameLayout.setOnClickListener(onClick);

		this.inactiveLayout = findViewById(R.id.inactiveLayout);
		this.inactiveHoursView = inactiveLayout.findViewById(R.id.inactive_hour);
		this.inactiveLayout.setOnClickListener(onClick);

		this.removeButton = findViewById(R.id.removeBtn);
		removeButton.setOnClickListener(onClick);

		this.restartButton = findViewById(R.id.restart_btn);
		restartButton.setOnClickListener(onClick);
		findViewById(R.id.reactivateBtn).setOnClickListener(onClick);

		this.locatorUpdateIntervalLayout = findViewById(R.id.locator_update_interval_layout);
		this.locatorUpdateIntervalLayout.setOnClickListener(onClick);

		this.locatorUpdateIntervalValue = findViewById(R.id.locator_update_interval_value);

		LinearLayout liveDataLayout = findViewById(R.id.turn_on_trio_sensors_layout);
		liveDataLayout.setOnClickListener(onClick);

		this.garageTileLayout = findViewById(R.id.layout_garage_tile);
		garageTileLayout.setOnClickListener(onClick);

		this.deviceTypeText = findViewById(R.id.reminder_time);

		this.lastUpdatedLogLayout = findViewById(R.id.layout_last_updated_log);
		lastUpdatedLogLayout.setOnClickListener(onClick);

        this.calibrationLayout = findViewById(R.id.layout_calibration);
        calibrationLayout.setOnClickListener(onClick);

        this.calibrationIntervalLayout = findViewById(R.id.layout_calibration_interval);
        calibrationIntervalLayout.setOnClickListener(onClick);

		this.calibrationText = findViewById(R.id.tv_calibration);

		this.firmwareLayout = findViewById(R.id.layout_firmware);

		this.bcgInfoLayout = findViewById(R.id.layout_bcg_infor);

		this.bsnFirmwareVersion = findViewById(R.id.bsn_firmware_ver);
		this.wlanFirmwareVersion = findViewById(R.id.wlan_firmware_ver);
		this.fileSystemVersion = findViewById(R.id.file_system_ver);

		this.bcgVersion = findViewById(R.id.bcg_version);
		this.runningMode = findViewById(R.id.running_mode);
		this.calibrationParameters = findViewById(R.id.calibration_parameters);
		this.measurementDirection = findViewById(R.id.measurement_direction);

		this.sensorSwitchToggle = findViewById(R.id.sensor_detail_switch_toogle1);
		// Returning false hides the keyboard without consuming the touch, so child views still
		// receive it.
		findViewById(R.id.change_device_parent_layout).setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });
	}

	/**
	 * Shows the signal row, then converts the strength to a level with NetworkUtils.getSignalLevel
	 * and the number of icons. That level is used as the index into SIGNAL_ICONS.
	 */
	private void updateWifiSignalLevel(final String signalStrength) {
		runOnUiThread(() -> {
			noWifiSignalLayout.setVisibility(View.GONE);
			wifiSignalLayout.setVisibility(View.VISIBLE);
			int radioSignalStrength = Integer.valueOf(signalStrength);
			int wifiLevel = NetworkUtils.getSignalLevel(radioSignalStrength, WifiConfigManager.SIGNAL_ICONS.length);
			AppLogger.log(" updateWifiLayout()  signalStrength:" + radioSignalStrength + " wifiLevel:" + wifiLevel);
			wifiSignalImage.setImageResource(WifiConfigManager.SIGNAL_ICONS[wifiLevel]);
		});
	}

	/**
	 * Params arrive as PARAMNAME/PARAMVALUE pairs, and each value is stored under the latest name;
	 * for example, PARAMNAME fw_ver followed by PARAMVALUE 1.2 sets the BSN firmware version. A
	 * value with no preceding name hits the default case. Only fw_ver and mode raise refresh
	 * flags, so the other fields are shown only when one of those comes in the same message.
	 */
	private void handleSensorData(ActivationMessage activationMessage) {
		List<MessageParam> params = activationMessage.getBody().getParams();
		String paramName = "";
		SensorDataParams sensorDataParams = new SensorDataParams();
		boolean updateFirmwareVersion = false;
		boolean updateBcgInfo = false;
		for (MessageParam param : params) {
			AppLogger.info(" SENSORDATAPARAM key:" + param.getKey() + " value:" + param.getValue());
			if (param.getKey().equals("PARAMNAME")) {
				paramName = param.getValue();
			} else if (param.getKey().equals("PARAMVALUE")) {
				switch (paramName) {
					case "fw_ver": // firmware version
						sensorDataParams.setBsnFirmwareVersion(param.getValue());
						updateFirmwareVersion = true;
						break;
					case "wlan_ver": // wlan version
						sensorDataParams.setWlanFirmwareVersion(param.getValue());
						break;
					case "fs_ver": // file system version
						sensorDataParams.setFileSystemVersion(param.getValue());
						break;
					case "version": // BCG version
						sensorDataParams.setBcgVersion(param.getValue());
						break;
					case "mode": // BCG mode
						sensorDataParams.setRunningMode(param.getValue());
						updateBcgInfo = true;
						break;
					case "pars": // BCG parameters
						sensorDataParams.setCalibrationParameters(param.getValue());
						break;
					case "dir": // BCG left right
						sensorDataParams.setMeasurementDirection(param.getValue());
						break;
					default:
						break;
				}
			}
		}
		updateFirmwareInfo(updateFirmwareVersion, updateBcgInfo, sensorDataParams);
	}


	/**
	 * Each group is written only when its flag is set and all of its fields are non-null, so a
	 * partial message leaves the previous text. Null params set all seven rows to "-" whatever the
	 * flags. The direction value is parsed as an index into direction_value_list, so "1" selects
	 * the second entry.
	 */
	private void updateFirmwareInfo(boolean updateFirmwareVersion, boolean updateBcgInfo, SensorDataParams sensorDataParams) {
		runOnUiThread(() -> {
			if (sensorDataParams != null) {
				if (updateFirmwareVersion
						&& sensorDataParams.getBsnFirmwareVersion() != null
						&& sensorDataParams.getFileSystemVersion() != null
						&& sensorDataParams.getWlanFirmwareVersion() != null
				) {
					bsnFirmwareVersion.setText(String.format("%s:%s", getString(R.string.bsn_firmware_version), sensorDataParams.getBsnFirmwareVersion()));
					fileSystemVersion.setText(String.format("%s:%s", getString(R.string.file_system_version), sensorDataParams.getFileSystemVersion()));
					wlanFirmwareVersion.setText(String.format("%s:%s", getString(R.string.wlan_firmware_version), sensorDataParams.getWlanFirmwareVersion()));
				}
				String[] directionValues = getResources().getStringArray(R.array.direction_value_list);
				if (updateBcgInfo
						&& sensorDataParams.getBcgVersion() != null
						&& sensorDataParams.getRunningMode() != null
						&& sensorDataParams.getCalibrationParameters() != null
						&& sensorDataParams.getMeasurementDirection() != null
				) {
					bcgVersion.setText(String.format("%s:%s", getString(R.string.bcg_version), sensorDataParams.getBcgVersion()));
					runningMode.setText(String.format("%s:%s", getString(R.string.running_mode), sensorDataParams.getRunningMode()));
					calibrationParameters.setText(String.format("%s:%s", getString(R.string.calibration_parameters), sensorDataParams.getCalibrationParameters()));
					measurementDirection.setText(String.format("%s:%s", getString(R.string.measurement_direction), directionValues[Integer.valueOf(sensorDataParams.getMeasurementDirection())]));
				}
			} else {
				bsnFirmwareVersion.setText(String.format("%s:-", getString(R.string.bsn_firmware_version)));
				fileSystemVersion.setText(String.format("%s:-", getString(R.string.file_system_version)));
				wlanFirmwareVersion.setText(String.format("%s:-", getString(R.string.wlan_firmware_version)));

				bcgVersion.setText(String.format("%s:-", getString(R.string.bcg_version)));
				runningMode.setText(String.format("%s:-", getString(R.string.running_mode)));
				calibrationParameters.setText(String.format("%s:-", getString(R.string.calibration_parameters)));
				measurementDirection.setText(String.format("%s:-", getString(R.string.measurement_direction)));
			}
		});
	}


}
