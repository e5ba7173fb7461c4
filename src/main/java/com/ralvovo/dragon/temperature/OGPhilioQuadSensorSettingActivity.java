/*
 * A settings screen for a sensor with low and high temperature thresholds on a seek arc, two
 * enable toggles and an illumination readout. Both threshold slots map to the sensor's low and
 * high thresholds. refreshView decodes the sensor's numeric settings string into the two toggles.
 * getExtraValue encodes the toggles back into one number using the bit values in sensorFlags.
 * sensorFlags is assigned only in onCreate, so both methods need onCreate to have run first.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.R;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.StringUtils;

import java.util.Locale;

/**
 * Sensor Settings Philio Quad sensor
 *
 */
public class OGPhilioQuadSensorSettingActivity extends TemperatureSettingBaseActivity {

    /* The "Low State" contact sensor toggle button*/
    private ToggleButton contactSensorToggle;

    /* The "Motion Sensor" toggle button*/
    private ToggleButton motionSensorToggle;

    /*the text view shows illumination value */
    private TextView illuminationText;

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
        // Each checked toggle ORs in its bit. For example, contact on and motion off gives 1,
        // motion alone gives 2, and both give 3.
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
        // Slots 0 and 1 are minimum and maximum: -30 to 95 in Celsius, or -22 to 203 in
        // Fahrenheit, which are the same limits. Slots 2 and 3 repeat the maximum and minimum in
        // reverse order.
        return new int[]{isCelsius() ? -30 : -22, isCelsius() ? 95 : 203, !isCelsius() ? 203 : 95, !isCelsius() ? -22 : -30 };
    }

    @Override
    protected boolean isSeekArcSensorMode() {
        return true;
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        // Shown whenever the illumination cannot be parsed as an integer. A null sensor also ends
        // up here, because the exception from calling it is swallowed.
        String illumination = "-- %";
        try {
            illumination = String.format(Locale.getDefault(), getString(R.string.percentage),
                    Integer.valueOf(sensor.getIllumination()));
        } catch (Exception ignored) {
        }

        illuminationText.setText(illumination);

        // -1 marks "no settings read": a missing sensor, missing temperature, empty string or
        // unparsable number returns early and leaves the toggles untouched.
        int settings = -1;
        if (sensor != null && sensor.getTemperature() != null) {

            if (StringUtils.isNotEmpty(sensor.getSensorSettings())) {
                try {
                    settings = Integer.valueOf(sensor.getSensorSettings());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        if (settings == -1) {
            return;
        }
        for (int i = 0; i < sensorFlags.length; i++) {
            // Tests this toggle's bit in the settings value. With settings 3 both toggles are
            // checked; with 2 only the motion toggle is.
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
        // Bit 1 belongs to the contact toggle and bit 2 to the motion toggle. These indices must
        // match the branches in getExtraValue and refreshView.
        sensorFlags = new int[]{1, 2};
        LinearLayout trioLayout = findViewById(R.id.trio_sensor_layout);
        trioLayout.setVisibility(View.VISIBLE);
        contactSensorToggle = findViewById(R.id.enable_contact_sensor_toggle);
        motionSensorToggle = findViewById(R.id.enable_motion_sensor_toggle);
        findViewById(R.id.illumination_layout).setVisibility(View.VISIBLE);
        illuminationText = findViewById(R.id.illumination);

    }

    @Override
    public boolean onUpdateClick(View v) {
        if (!super.onUpdateClick(v)) {
            return false;
        }
        // The unit preference is saved under the sensor's uid, but only after the base update
        // succeeds.
        saveUnitPreference(sensor.getUid());
        return true;
    }
}
