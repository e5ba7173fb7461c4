/*
 * A settings screen for a trio sensor: low and high temperature thresholds on a seek arc, plus
 * contact and motion enable toggles. The toggles are stored in one numeric settings value as bit
 * flags. refreshView decodes the sensor's settings string into the toggles, and getExtraValue
 * packs them back into a number. sensorFlags is set only in onCreate, so those two methods depend
 * on onCreate having run.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ralvovo.dragon.R;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.StringUtils;

/**
 * The settings interface for the Trio sensor
 */
public class OGTrioSensorSettingsActivity extends TemperatureSettingBaseActivity {
    /* The Trio sensor layout container*/
    private LinearLayout trioSensorLayout;

    /* The "Low State" contact sensor toggle button*/
    private ToggleButton contactSensorToggle;

    /* The "Motion Sensor" toggle button*/
    private ToggleButton motionSensorToggle;

    //Store the sensor settings flags
    private int[] sensorFlags;

    @Override
    protected String getLowValue(SensorInfo sensor) {
        return sensor.getLowThreshold();
    }

    @Override
    protected String getHighValue(SensorInfo sensor) {
        return sensor.getHighThreshold();
    }

    @Override
    protected String getExtraValue(SensorInfo sensor) {
        // Each checked toggle ORs in its flag: contact alone gives 1, motion alone gives 2, and
        // both give 3.
        int value = 0;
        for (int i = 0; i < sensorFlags.length; i++) {
            if (i == 0 && contactSensorToggle.isChecked()) {
                value |= sensorFlags[i];
            } else if (i == 1 && motionSensorToggle.isChecked()) {
                value |= sensorFlags[i];
            }
        }

        return String.valueOf(value);
    }

    @Override
    protected void setLocalValues(String low, String high) {
        sensor.setLowThreshold(low);
        sensor.setHighThreshold(high);
    }

    @Override
    protected int[] getTemperatureRange() {
        // Slots 0 and 1 are minimum and maximum: -30 to 95 °C, or the same limits as -22 to 203
        // °F. Slots 2 and 3 repeat them in reverse order.
        return new int[]{isCelsius() ? -30 : -22, isCelsius() ? 95 : 203, !isCelsius() ? 203 : 95, !isCelsius() ? -22 : -30 };
    }

    @Override
    protected boolean isSeekArcSensorMode() {
        return true;
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        // Starting at 0 means a missing sensor, missing temperature, empty string or unparsable
        // settings clears both toggles instead of leaving them unchanged.
        int settings = 0;
        if (sensor != null && sensor.getTemperature() != null) {

            if (StringUtils.isNotEmpty(sensor.getSensorSettings())) {
                try {
                    settings = Integer.valueOf(sensor.getSensorSettings());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0; i < sensorFlags.length; i++) {
            // Checks this toggle's bit. For example, settings 1 checks only the contact toggle.
            boolean checked = (sensorFlags[i] & settings) != 0;
            if (i == 0) {
                contactSensorToggle.setChecked(checked);
            } else if (i == 1) {
                motionSensorToggle.setChecked(checked);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLeftTitle().setText(getString(R.string.temperature_below));
        getRightTitle().setText(getString(R.string.temperature_above));
        // Flag 1 belongs to the contact toggle at index 0 and flag 2 to the motion toggle at index
        // 1.
        sensorFlags = new int[]{1, 2};
        trioSensorLayout = findViewById(R.id.trio_sensor_layout);
        trioSensorLayout.setVisibility(View.VISIBLE);
        contactSensorToggle = findViewById(R.id.enable_contact_sensor_toggle);
        motionSensorToggle = findViewById(R.id.enable_motion_sensor_toggle);

    }

    @Override
    public boolean onUpdateClick(View v) {
        if (!super.onUpdateClick(v)) {
            return false;
        }
        // The unit preference is saved under the sensor's uid only after the base update succeeds.
        saveUnitPreference(sensor.getUid());
        return true;
    }
}
