/*
 * A settings screen for a thermostat sensor, built on TemperatureSettingBaseActivity. The base
 * class's left and right controls hold the cool and heat setpoints. This class adds a mode
 * segment, a fan segment and a humidity readout. refreshView turns the sensor's mode and fan
 * strings into checked radio buttons. buildValueList reads the checked buttons back into strings
 * with buttonIdToMode and appends them after the base values. The MODE and FAN keys in
 * getSettingKeys follow the two setpoint keys in that same order. onUpdateClick re-reads the
 * sensor's temperature unit once the base update succeeds.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.ui.SegmentedGroup;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Thermostat Settings interface for Netx
 *
 */
public class OGNetXThermostatSettingsActivity extends TemperatureSettingBaseActivity {

    /* The thermostat layout container*/
    private LinearLayout thermostatLayout;
    /* The Trio sensor layout container*/
    private LinearLayout trioSensorLayout;
    /* The thermostat Mode segment */
    private SegmentedGroup modeSegment;
    /* The thermostat Fan Segment*/
    private SegmentedGroup fanSegment;
    /* The "Send Alert" panel*/
    private LinearLayout sendAlertLayout;
    /* The "Below" label when the sensor supports "Send Alert" feature */
    private TextView belowTextView;
    /* The "Above" label when the sensor supports "Send Alert" feature */
    private TextView aboveTextView;

    /* The humidity layout container*/
    private LinearLayout humidityLayout;
    /*The text view shows humitdity value for Netx */
    private TextView humidityText;

    /**
     * Gets the button id by fan mode .
     *
     * @param fanMode the device fan mode
     * @return the button id which corresponds to the fan mode
     */
    private int fanModeButtonId(String fanMode) {
        // A null or empty fan mode selects the "FAN ON" button, which is also what the default
        // branch gives for any unknown string.
        if (StringUtils.isEmpty(fanMode)) {
            return R.id.fan_on_button;
        }
        switch (fanMode) {
            case "FAN AUTO":
                return R.id.fan_auto_button;
            case "FAN ON":
                return R.id.fan_on_button;
            case "FAN CIRCULATE":
                return R.id.fan_circulate_button;
            default:
                return R.id.fan_on_button;
        }
    }

    /**
     * Gets the button id which represents the given mode
     *
     * @param mode the mode to set
     * @return the button id which representing the mode
     */
    private int modeButtonId(String mode) {
        // A null or empty mode checks the Off button, the same result as an unrecognised mode
        // string in the default branch.
        if (StringUtils.isEmpty(mode)) {
            return R.id.mode_off_button;
        }
        switch (mode) {
            case "COOL":
                return R.id.mode_cool_button;
            case "HEAT":
                return R.id.mode_heat_button;
            case "AUTO":
                return R.id.mode_auto_button;
            case "OFF":
                return R.id.mode_off_button;
            default:
                return R.id.mode_off_button;
        }
    }

    @Override
    protected String getLowValue(SensorInfo sensor) {
        // The cool setpoint fills the low slot, which matches the left title set to cool in
        // onCreate.
        return sensor.getCoolDegree();
    }

    @Override
    protected String getHighValue(SensorInfo sensor) {
        // The heat setpoint fills the high slot, which matches the right title set to heat.
        return sensor.getHeatDegree();
    }

    /**
     * This thermostat has no extra setting beyond the two setpoints, mode and fan, so the extra
     * slot is null.
     */
    @Override
    protected String getExtraValue(SensorInfo sensor) {
        // Do nothing
        return null;
    }

    /**
     * Writes the cool and heat setpoints back onto the local sensor object, in the same low/high
     * order as getLowValue and getHighValue.
     */
    @Override
    protected void setLocalValues(String cool, String heat) {
        sensor.setCoolDegree(cool);
        sensor.setHeatDegree(heat);
    }

    @Override
    protected ArrayList<String> getSettingKeys() {
        // The key order has to match the value order built in buildValueList: the two setpoints
        // first, then MODE, then FAN.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("COOL_DEGREE");
        keys.add("HEAT_DEGREE");
        keys.add("MODE");
        keys.add("FAN");
        return keys;
    }

    @Override
    protected int[] getTemperatureRange() {
        // Each slot pairs a Celsius value with its Fahrenheit counterpart, for example 5°C with
        // 41°F and 10°C with 50°F, so switching units keeps the same physical limits.
        return new int[]{isCelsius() ? 5 : 41, isCelsius() ? 37 : 99, isCelsius() ? 32 : 90, isCelsius() ? 10 : 50};
    }

    @Override
    protected boolean isSeekArcSensorMode() {
        return false;
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        // When there is no sensor or no temperature reading yet, the segments, humidity text and
        // Auto button are left as they were.
        if (sensor != null && sensor.getTemperature() != null) {

            if (sensor.getTemperature() != null) {
                int modeBtnId = modeButtonId(sensor.getMode());
                int fanBtnId = fanModeButtonId(sensor.getFanMode());
                modeSegment.check(modeBtnId);
                fanSegment.check(fanBtnId);
            }
            String humidity = sensor.getHumidity();
            try {
                // Integer.parseInt throws on a null or non-numeric humidity, so the catch shows
                // "--". A value such as "45" is formatted through the percentage string resource.
                int humidityValue = Integer.parseInt(humidity);
                String humidityStr = String.format(Locale.getDefault(), getString(R.string.percentage), humidityValue);
                humidityText.setText(humidityStr);
            } catch (Exception e) {
                humidityText.setText("--");
            }
            // The Auto button is taken to be the third child of the mode segment. It is enabled at
            // full opacity only when the sensor's auto mode flag is exactly "1"; otherwise it is
            // disabled and dimmed to 30% alpha.
            RadioButton autoButton = (RadioButton) modeSegment.getChildAt(2);
            if (autoButton != null) {
                boolean enabled = "1".equals(sensor.getAutoModeFlag());
                autoButton.setAlpha(enabled ? 1 : 0.3f);
                autoButton.setEnabled(enabled);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCenterTitle().setText(getString(R.string.temperature_setpoint_title));

        getLeftTitle().setText(getString(R.string.cool));
        getLeftTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.snowflake, 0, 0, 0);
        getRightTitle().setText(getString(R.string.heat));
        getRightTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
        thermostatLayout = findViewById(R.id.thermostat_layout);
        trioSensorLayout = findViewById(R.id.trio_sensor_layout);
        modeSegment = findViewById(R.id.thermostat_mode_segment);
        fanSegment = findViewById(R.id.thermostat_fan_segment);
        sendAlertLayout = findViewById(R.id.temperature_sendalert_linearlayout);
        belowTextView = findViewById(R.id.temperature_below_textview);
        aboveTextView = findViewById(R.id.temperature_above_textview);

        humidityLayout = findViewById(R.id.humidity_layout);
        humidityText = findViewById(R.id.humidity);

        // Shows only the thermostat and humidity panels and hides the trio sensor and send-alert
        // panels, which share this layout.
        thermostatLayout.setVisibility(View.VISIBLE);
        trioSensorLayout.setVisibility(View.GONE);
        humidityLayout.setVisibility(View.VISIBLE);
        sendAlertLayout.setVisibility(View.GONE);

        // The Below label reads "heat to" and the Above label reads "cool to", matching the heat
        // and cool setpoints.
        belowTextView.setText(getString(R.string.temperature_heat_to));
        aboveTextView.setText(getString(R.string.temperature_cool_to));

    }

    @Override
    public boolean onUpdateClick(View view) {
        if (sensor != null) {
            // If the base update fails, nothing else runs and false is returned. On success the
            // Celsius flag is set from the sensor's unit and is true only for exactly "C"; a null
            // unit counts as Fahrenheit.
            if (!super.onUpdateClick(view)) {
                return false;
            }

            String tempUnit = sensor.getTemperatureUnit();
            celsius = tempUnit != null && tempUnit.equals("C");
        }
        return true;
    }

    @Override
    protected ArrayList<String> buildValueList(String coolValue, String heatValue) {
        ArrayList<String> values = super.buildValueList(coolValue, heatValue);
        // getCheckedRadioButtonId returns -1 when nothing is checked, which buttonIdToMode turns
        // into "OFF" through its default branch. This holds for the fan value too.
        int modeBtnId = modeSegment.getCheckedRadioButtonId();
        values.add(buttonIdToMode(modeBtnId));
        int fanBtnId = fanSegment.getCheckedRadioButtonId();
        values.add(buttonIdToMode(fanBtnId));
        return values;
    }

    /**
     * Converts both fan and mode button ids back into the strings that fanModeButtonId and
     * modeButtonId accept. The Off button and any other id give "OFF".
     */
    private String buttonIdToMode(int btnId) {
        switch (btnId) {
            case R.id.fan_auto_button:
                return "FAN AUTO";
            case R.id.fan_on_button:
                return "FAN ON";
            case R.id.fan_circulate_button:
                return "FAN CIRCULATE";
            case R.id.mode_cool_button:
                return "COOL";
            case R.id.mode_heat_button:
                return "HEAT";
            case R.id.mode_auto_button:
                return "AUTO";
            case R.id.mode_off_button:
            default:
                return "OFF";
        }
    }


}
