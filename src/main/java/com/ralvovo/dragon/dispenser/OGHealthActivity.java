/*
 * Builds a list of pill dispenser and Comgo sensors across all hubs. Beside it, devices keeps a
 * record for each row, which a click uses to pick the screen to open.
 */
package com.ralvovo.dragon.dispenser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.health.comgo.measure.view.ComgoMeasureActivity;
import com.ralvovo.dragon.ui.BaseListActivity;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.ListItem;
import com.ralvovo.model.SensorInfo;

import java.util.ArrayList;

import sdk.client.core.DeviceManager;

/**
 * The account's health devices. A pill dispenser opens its schedule, a heart-rate sensor its
 * measurement; both get "OPU_UID" and "SENSOR_UID".
 */
public class OGHealthActivity extends BaseListActivity {
    static final String PILL_DISPENSER = "PillDispenser";
    static final String HEART_RATE = "Comgo";
    /**
     * Each entry is {hub uid, sensor uid, sensor type}, added in the same order as the rows.
     */
    private final ArrayList<String[]> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(getString(R.string.health));
    }

    @Override
    public ArrayList<ListItem> buildItemList() {
        ArrayList<ListItem> rows = new ArrayList<>();
        for (CameraInfo opu : DeviceManager.getInstance().getOpuList()) {
            for (SensorInfo sensor : opu.getSensors()) {
                // equalsIgnoreCase makes "comgo" match too; a sensor with a null type fails both
                // tests and is skipped.
                if (PILL_DISPENSER.equalsIgnoreCase(sensor.getType()) || HEART_RATE.equalsIgnoreCase(sensor.getType())) {
                    devices.add(new String[] { opu.getUid(), sensor.getUid(), sensor.getType() });
                    rows.add(new ListItem(0, sensor.getName()));
                }
            }
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] device = devices.get(position);
        // Only the two types are ever stored, so anything that is not a dispenser is a heart-rate
        // sensor.
        if (PILL_DISPENSER.equalsIgnoreCase(device[2])) {
            startActivity(new Intent(this, PillDispenserSettingActivity.class).putExtra("OPU_UID", device[0]).putExtra("SENSOR_UID", device[1]));
        } else {
            ComgoMeasureActivity.Launcher.start(this, device[0], device[1]);
        }
    }
}
