/*
 * Trio settings for a bridge sensor whose thresholds are stored and sent in Fahrenheit.
 * saveTemperatures reads the arc's low and high values and converts them to Fahrenheit when the
 * screen shows Celsius. It rejects equal or inverted pairs with a dialog, then updates the sensor,
 * sends the settings and starts the refresh timer. setupLayout and applyCelsiusLayout both fit the
 * arc to a 0–60 °C or 32–140 °F range. Readings or thresholds outside that range, or a pair whose
 * low is not below its high, are replaced with the default values. The inherited toggles are
 * hidden, but getExtraValue still encodes them.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.utils.TemperatureConverter;

import sdk.client.core.SensorDataManager;

/**
 * Sensor Settings for Wifi433 Bridge
 *
 */
public class OGWifi433BridgeSettingsActivity extends OGTrioSensorSettingsActivity {

    @Override
    protected void saveTemperatures() {
        if (sensor != null) {
            // Without a seek arc both values stay 0, so the equal-values check below shows a
            // warning and nothing is sent.
            int coolValue = 0;
            int heatValue = 0;
            String coolValueStr = "";
            String heatValueStr = "";
            if (seekArc != null) {
                coolValue = (int) seekArc.getCoolRestriction();
                heatValue = (int) seekArc.getHeatRestriction();
                // Converts Celsius arc values to Fahrenheit, so the sensor always receives °F; for
                // example, 20 °C is sent as 68. The equality and order checks below compare the
                // converted values.
                if (isCelsius()) {
                    coolValue = Integer.valueOf(TemperatureConverter.toFahrenheit(String.valueOf(coolValue)));
                }
                if (isCelsius()) {
                    heatValue = Integer.valueOf(TemperatureConverter.toFahrenheit(String.valueOf(heatValue)));
                }
                coolValueStr = String.valueOf(coolValue);
                heatValueStr = String.valueOf(heatValue);
            }
            // Equal low and high thresholds are rejected before anything is stored or sent.
            if (coolValue == heatValue) {
                // Show a warning
                DialogUtils.createAlertDialog(this, -1, R.string.temp_connot_same, R.string.ok, null).show();
                return;
            }

            // A low threshold above the high one is rejected the same way.
            if (coolValue > heatValue) {
                // Show a warning
                DialogUtils.createAlertDialog(this, -1, R.string.tmep_low_above_high, R.string.ok, null).show();
                return;
            }
            // The local sensor is updated before the settings are sent, so a refresh shows the new
            // thresholds at once.
            sensor.setLowThreshold(coolValueStr);
            sensor.setHighThreshold(heatValueStr);
            SensorDataManager.getInstance().sendSettings(opuUid, sensorUid, getSettingKeys(), buildValueList(coolValueStr, heatValueStr));
            refreshTimer.start();
        }
    }

    @Override
    protected int[] getTemperatureRange() {
        // Slot 0 is the minimum and slot 1 the maximum (0–60 °C or 32–140 °F, the same limits).
        // Slots 2 and 3 go to the arc's left and right restrictions.
        return new int[]{isCelsius() ? 0 : 32,
                isCelsius() ? 60 : 140,
                !isCelsius() ? 140 : 60,
                isCelsius() ? 0 : 32};
    }

    @Override
    protected void setupLayout(boolean celsius) {
        // The defaults are in °F: a °C layout converts them first.
        String defaultCurrentTemp = celsius ? TemperatureConverter.toCelsius(this.defaultCurrentTemp) : this.defaultCurrentTemp;
        String defaultLowTemp = celsius ? TemperatureConverter.toCelsius(this.defaultLowTemp) : this.defaultLowTemp;
        String defaultHighTemp = celsius ? TemperatureConverter.toCelsius(this.defaultHighTemp) : this.defaultHighTemp;
        // The sensor's reading and thresholds are used as stored, without conversion.
        // Integer.parseInt below throws if any of them is null or not a whole number.
        String currentValue = sensor.getTemperature();
        String lowValue = getLowValue(sensor);
        String highValue = getHighValue(sensor);
        if (celsius) {
            unitText.setText(R.string.celsius_abbr);
        } else {
            unitText.setText(R.string.fahrenheit_abbr);
        }
        int[] range = getTemperatureRange();
        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);
        // This layout moves the arc in steps of 2, while applyCelsiusLayout uses steps of 1.
        seekArc.setInterval(2);
        // A reading outside the range, for example 150 against a maximum of 140 °F, shows the
        // default reading instead.
        if (Integer.parseInt(currentValue) < range[0]
                || Integer.parseInt(currentValue) > range[1]) {
            currentValue = defaultCurrentTemp;
        }
        temperatureText.setText(currentValue);
        seekArc.setCurrentTemperature(Integer.parseInt(currentValue));


        // A low threshold outside the range, or not below the high one, resets both thresholds to
        // the defaults. For example, low 80 with high 70 becomes the default pair.
        if (Integer.parseInt(lowValue) > range[1]
                || Integer.parseInt(lowValue) < range[0]
                || Integer.parseInt(lowValue) >= Integer.parseInt(highValue)) {
            lowValue = defaultLowTemp;
            highValue = defaultHighTemp;
        }
        // This catches a high threshold that is out of range even when the low one passed. For
        // example, low 60 with high 150 °F resets both.
        if (Integer.parseInt(highValue) > range[1]
                || Integer.parseInt(highValue) < range[0]
                || Integer.parseInt(highValue) <= Integer.parseInt(lowValue)) {
            lowValue = defaultLowTemp;
            highValue = defaultHighTemp;
        }
        // Both thresholds are applied together, so the arc never gets half of an invalid pair.
        seekArc.setCoolRestriction(Integer.parseInt(lowValue));
        seekArc.setHeatRestriction(Integer.parseInt(highValue));
    }

    @Override
    protected void applyCelsiusLayout() {

        String currentValue = sensor.getTemperature();
        String lowValue = getLowValue(sensor);
        String highValue = getHighValue(sensor);

        // Treats the sensor's reading and thresholds as Fahrenheit and converts them before
        // comparing them with the Celsius range.
        currentValue = TemperatureConverter.toCelsius(currentValue);
        lowValue = TemperatureConverter.toCelsius(lowValue);
        highValue = TemperatureConverter.toCelsius(highValue);

        unitText.setText(R.string.celsius_abbr);

        int[] range = getTemperatureRange();
        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);

        // The Celsius layout moves in steps of 1 degree.
        seekArc.setInterval(1);

        // An out-of-range reading falls back to the Fahrenheit default converted to Celsius.
        if (Integer.parseInt(currentValue) < range[0]
                || Integer.parseInt(currentValue) > range[1]) {
            currentValue = TemperatureConverter.toCelsius(defaultCurrentTemp);
        }
        temperatureText.setText(currentValue);
        seekArc.setCurrentTemperature(Integer.parseInt(currentValue));


        // Low out of range or not below high resets both thresholds to the converted defaults.
        if (Integer.parseInt(lowValue) > range[1]
                || Integer.parseInt(lowValue) < range[0]
                || Integer.parseInt(lowValue) >= Integer.parseInt(highValue)) {
            lowValue = TemperatureConverter.toCelsius(defaultLowTemp);
            highValue = TemperatureConverter.toCelsius(defaultHighTemp);
        }
        // Also resets both thresholds when only the high one is out of range.
        if (Integer.parseInt(highValue) > range[1]
                || Integer.parseInt(highValue) < range[0]
                || Integer.parseInt(highValue) <= Integer.parseInt(lowValue)) {
            lowValue = TemperatureConverter.toCelsius(defaultLowTemp);
            highValue = TemperatureConverter.toCelsius(defaultHighTemp);
        }
        seekArc.setCoolRestriction(Integer.parseInt(lowValue));
        seekArc.setHeatRestriction(Integer.parseInt(highValue));


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLeftTitle().setText(getString(R.string.temperature_below));
        getRightTitle().setText(getString(R.string.temperature_above));
        LinearLayout trioSensorLayout = findViewById(R.id.trio_sensor_layout);
        // INVISIBLE hides the inherited toggles but keeps their space. Trio's refreshView and
        // getExtraValue still read and write them.
        trioSensorLayout.setVisibility(View.INVISIBLE);
    }
}
