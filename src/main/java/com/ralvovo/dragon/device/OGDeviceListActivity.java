/*
 * Lists hubs with their cameras and sensors indented beneath them. Each row is backed by an Intent
 * in targets at the same position. The activity observes DeviceManager between onStart and onStop.
 * update stores hub connection states in lineStates and rebuilds the list on the UI thread for
 * status, list, rename and remove messages. showDevices fills titles and targets in one pass, so
 * row and Intent positions always match.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.cda.OGActivateActivity;
import com.ralvovo.dragon.ui.BaseListActivity;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.SensorInfo;

import sdk.client.core.ActivationMessage;
import sdk.client.core.AppConfig;
import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The account's hubs, each followed by its cameras and sensors. A row opens the hub, camera or
 * sensor edit screen; the list follows renames, removals and the hubs' line states.
 */
public class OGDeviceListActivity extends BaseListActivity implements Observer {
    /**
     * Parallel to the adapter rows; cleared and refilled only in showDevices, so a clicked
     * position indexes it directly.
     */
    private final ArrayList<Intent> targets = new ArrayList<>();
    /**
     * Hub uid to its last reported CONNECT_STATUS. It survives rebuilds, and a hub with no report
     * yet maps to null, which is shown and passed on as online.
     */
    private final Map<String, String> lineStates = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(getString(R.string.device_list));
        getCustomActionBar().addItem(ActionBarItem.ActionBarIcon.Add, R.id.action_bar_add);
        // -1 is home; the bar has only the Add item, so any other index means add.
        getCustomActionBar().setOnActionBarListener(index -> {
            if (index == -1) {
                onBackAction();
            } else {
                addDevice();
            }
        });
    }

    /** Activation of a hub (Wi-Fi search, type 0) or of a camera, sensor or other device (barcode, types 1-3) on the current hub. */
    private void addDevice() {
        // The dialog row index is passed straight through as ACTIVATION_TYPE, so the row order of
        // the array resource defines the types.
        new android.app.AlertDialog.Builder(this).setItems(R.array.activation_types, (d, type) -> {
            Intent i = new Intent(this, OGActivateActivity.class).putExtra("ACTIVATION_TYPE", type);
            ArrayList<CameraInfo> opus = DeviceManager.getInstance().getOpuList();
            // currentOpuIndex is capped at the last hub, so an index past the end picks the last
            // one; with no hubs, OPU_UID is not sent.
            if (opus != null && !opus.isEmpty()) i.putExtra("OPU_UID", opus.get(Math.min(AppConfig.currentOpuIndex, opus.size() - 1)).getUid());
            startActivityForResult(i, 1);
        }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is registered before the list is built and status is requested, so replies
        // that arrive later trigger a rebuild.
        DeviceManager.getInstance().addObserver(this);
        showDevices();
        DeviceCommands.getInstance().requestOpuStatus("0", "0");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Messages while stopped are missed, but onStart rebuilds from DeviceManager anyway.
        DeviceManager.getInstance().deleteObserver(this);
    }

    private void showDevices() {
        ArrayList<String> titles = new ArrayList<>();
        targets.clear();
        ArrayList<CameraInfo> opus = DeviceManager.getInstance().getOpuList();
        // A null hub list shows as empty.
        for (CameraInfo opu : opus == null ? new ArrayList<CameraInfo>() : opus) {
            String opuState = lineStates.get(opu.getUid());
            add(titles, R.string.device_hub, opu.getName(), "1", opu.getUid(), opu.getUid(), opuState);
            for (CameraInfo2 cam : opu.getCameras())
                add(titles, R.string.device_camera, cam.getName(), "2", cam.getAgentUid(), opu.getUid(), cam.isOnline() ? "1" : "0");
            for (SensorInfo sensor : opu.getSensors())
                add(titles, R.string.device_sensor, sensor.getName(), "3", sensor.getUid(), opu.getUid(), opuState);
        }
        getList().setAdapter(new ArrayAdapter<>(this, R.layout.base_list_item, titles));
    }

    private void add(ArrayList<String> titles, int kind, String name, String tid, String duid, String opuId, String lineState) {
        // Non-hub rows get four leading spaces, e.g. "    Camera: Porch" under its hub.
        String title = (tid.equals("1") ? "" : "    ") + getString(kind) + ": " + name;
        // Only "0" marks a row offline; null and "1" both show the plain title.
        titles.add("0".equals(lineState) ? title + " (" + getString(R.string.device_offline) + ")" : title);
        // tid "1" opens the hub screen and "2" the camera screen; anything else opens the sensor
        // screen.
        Class<?> screen = tid.equals("1") ? OGDeviceModifyOpuActivity.class
                : tid.equals("2") ? OGDeviceModifyIpcamActivity.class : OGDeviceModifySensorActivity.class;
        Intent i = new Intent(this, screen);
        i.putExtra("tid", tid);
        i.putExtra("duid", duid);
        i.putExtra("opuId", opuId);
        i.putExtra("LINESTATE", lineState == null ? "1" : lineState);
        targets.add(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(targets.get(position));
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof ActivationMessage)) return;
        ActivationMessage msg = (ActivationMessage) data;
        String type = msg.getType();
        if ("CONNECT_STATUS".equals(type)) lineStates.put(msg.getValue("DUID"), msg.getValue("STATUS"));
        // The state is stored before the rebuild so the new rows show it. Observable calls update
        // on the notifying thread, so the rebuild is posted to the UI thread.
        if (type.matches("CONNECT_STATUS|IPDLIST|RENAME_DEVICE|REMOVE_DEVICE")) runOnUiThread(this::showDevices);
    }
}
