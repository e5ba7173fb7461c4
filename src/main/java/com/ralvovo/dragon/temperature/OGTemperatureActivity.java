/*
 * A paged screen over DeviceManager's camera list, one page per camera, with the selected page
 * index kept in AppConfig. While resumed it observes DeviceManager and listens for Nest structure
 * updates; onPause removes both. When not connected, onResume sets pendingRefresh, and the first
 * update that arrives while connected clears it and shows the sensors. Update messages of type
 * SENSORDATACTRL_ACK or CONNECT_STATUS rebuild the pages. SERVICE_POLICY refreshes sensor state
 * only when its AGENT_UID equals the uid of the camera on the current page. Sensor refreshes send
 * detail and extended-parameter requests through DeviceCommands.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nestlabs.sdk.NestListener;
import com.nestlabs.sdk.Structure;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.device.types.HubDevice;
import com.ralvovo.dragon.device.nest.NestManager;
import com.ralvovo.dragon.replay.ControlsPagerAdapter;
import com.ralvovo.dragon.replay.listener.SimplePageListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.SensorInfo;

import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.AppConfig;
import sdk.client.core.ActivationMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGTemperatureActivity extends BaseActivity implements Observer {
	private ViewPager viewPager;
	private ControlsPagerAdapter controlsAdapter;
	private CirclePageIndicator pageIndicator;
	private TextView noSensorText;

	private NestManager nestManager = NestManager.getInstance();

	// Reloads the controls whenever the structures are updated
	private NestListener.StructureListener structureListener = new NestListener.StructureListener() {
		@Override
		public void onUpdate(ArrayList<Structure> structures) {
			// An empty structure list does not trigger a reload.
			if (!structures.isEmpty()) {
				reloadControls();
			}
		}
	};

	/**
	 * For each sensor on each camera, requests details when the sensor is available and extended
	 * parameters when temperature or humidity parameters are needed, so one sensor can get both
	 * requests. Hub devices are skipped. An exception stops the whole scan and is only logged.
	 */
	private void refreshSensorStates() {
		try {
			ArrayList<CameraInfo> lstCameras = DeviceManager.getInstance().getOpuList();
			for (CameraInfo cam : lstCameras) {
				for (Object device : cam.getDevices()) {
					if (device instanceof HubDevice) {
						// Ok. Just ignore the I4 hub device entry
					} else if (device instanceof SensorInfo) {
						// Triggers the background fetching of the specified sensor details from the camera if required parameters as missing or default parameters are returned
						String sensorUid = "";
						boolean isAvailable = false;
						boolean checkExtParams = false;

						SensorInfo opuSensor = (SensorInfo) device;
						sensorUid = opuSensor.getUid();
						isAvailable = opuSensor.isAvailable();
						checkExtParams = opuSensor.needsTemperatureParams() || opuSensor.needsHumidityParams();

						if (isAvailable) {
							DeviceCommands.getInstance().requestSensorDetails(cam.getUid(), sensorUid);
						}
						if (checkExtParams) {
							DeviceCommands.getInstance().requestExtendedParams(cam.getUid(), sensorUid);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadControls() {
		// Posted to the UI thread because it changes the adapter and pager. The callers are the
		// observer update and the Nest listener.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ArrayList<CameraInfo> lstCams = DeviceManager.getInstance().getOpuList();
					controlsAdapter.setItems(lstCams);
					controlsAdapter.refresh();
					// Restores the page saved by ControlPageListener after the adapter has new
					// items.
					viewPager.setCurrentItem(AppConfig.currentPage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The page position indexes the same camera list as the adapter. An out-of-range position is
	 * caught and gives null.
	 */
	private String getStructureIdAt(int position) {
		String structureUid = null;
		ArrayList<CameraInfo> lstCameras = DeviceManager.getInstance().getOpuList();
		try {
			CameraInfo cam = lstCameras.get(position);
			structureUid = cam.getUid();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return structureUid;
	}

    private void refreshIfCurrent(String structureId) {
        try {
            // For example, if the current page's camera uid is "A", a message for "A" refreshes
            // and a message for "B" is ignored. A null or empty current uid ignores every message.
            String currentStructureUid = this.getStructureIdAt(viewPager.getCurrentItem());

            // Refresh only the currently selected tab
            if (currentStructureUid == null || currentStructureUid.isEmpty()) {
                return;
            }

            if (!currentStructureUid.equals(structureId)) {
                return;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ArrayList<CameraInfo> lstCameras = DeviceManager.getInstance().getOpuList();
                        // The no-sensor text depends on the camera count here, unlike showSensors,
                        // which checks the sensor list.
                        noSensorText.setVisibility((lstCameras.size() > 0) ? View.GONE : View.VISIBLE);

                        refreshSensorStates();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temperature);

		ActionBar actionBar = findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.energy));
		actionBar.setOnActionBarListener(new ActionBarListener(this));

		viewPager = findViewById(R.id.controlsPager);
		pageIndicator = findViewById(R.id.controlsPageIndicator);

		// The pager stays hidden until onResume attaches the indicator and shows it.
		viewPager.setVisibility(View.GONE);
		controlsAdapter = new ControlsPagerAdapter(this, DeviceManager.getInstance().getOpuList());
		viewPager.setAdapter(controlsAdapter);

		noSensorText = findViewById(R.id.no_sensor);
		pageIndicator.setOnPageChangeListener(new ControlPageListener());

		DialogUtils.setTabIcon(this, R.drawable.tab_temperature);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters what onResume registered, so no updates arrive while paused.
		DeviceManager.getInstance().deleteObserver(this);

		nestManager.removeStructureListener(structureListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DeviceManager.getInstance().addObserver(this);

		nestManager.addStructureListener(structureListener);

		pageIndicator.setViewPager(viewPager);
		viewPager.setVisibility(View.VISIBLE);

		// When not connected, showing the sensors waits for the first update that arrives after
		// the connection is up.
		if (AppConfig.isConnected()) {
			showSensors();
		} else {
			pendingRefresh = true;
		}
	}

	private void showSensors() {
			// If there are no sensors, the pager is hidden and only the no-sensor text is shown.
			if (!DeviceManager.getInstance().getSensors().isEmpty()) {
				noSensorText.setVisibility(View.GONE);
				viewPager.setCurrentItem(AppConfig.currentPage);

				refreshSensorStates();
			} else {
				viewPager.setVisibility(View.GONE);
				noSensorText.setVisibility(View.VISIBLE);
			}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Retrieve the details in the activation
		ActivationMessage activationMessage = (ActivationMessage) data;
		// The deferred refresh runs at most once per onResume, because pendingRefresh is cleared
		// before showSensors is posted.
		if (pendingRefresh && AppConfig.isConnected()) {
			// The refresh deferred at onResume runs once the connection has come.
			pendingRefresh = false;
			runOnUiThread(this::showSensors);
		}
		String callback = activationMessage.getType();
		// For SERVICE_POLICY, the message's AGENT_UID is compared against the current page's
		// camera uid.
		if (callback.equals("SERVICE_POLICY")) {
			String structureUid = activationMessage.getValue("AGENT_UID");

			refreshIfCurrent(structureUid);
		} else if (callback.equals("SENSORDATACTRL_ACK") || callback.equals("CONNECT_STATUS")) {
			reloadControls();
		}

	}

    class ControlPageListener extends SimplePageListener {

        @Override
        public void onPageChanged(int position) {
            // Persists the selected page so reloadControls and showSensors can restore it.
            AppConfig.setCurrentPage(position);

        }
    }
}
