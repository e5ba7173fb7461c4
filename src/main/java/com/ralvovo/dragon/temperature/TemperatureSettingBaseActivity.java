/*
 * Shows and edits a sensor's two temperature thresholds on a SeekArc dial, with subclasses
 * supplying the value range, which sensor fields hold the low, high and extra values, and the arc
 * mode. onCreate binds views and reads the sensor identity from the intent. onStart registers
 * observers and loads the sensor, or when offline leaves that to policyObserver once SENSOR_CONFIG
 * arrives. refreshView lays out the arc in the shown unit, and the unit toggle converts it in
 * place. Saving reads the arc, converts to the stored unit, checks the pair and sends it; the
 * SENSORDATACTRL_ACK reload ends the cycle.
 */
package com.ralvovo.dragon.temperature;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.lock.RefreshTimer;
import com.ralvovo.dragon.ui.ChoiceDialog;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.TemperatureConverter;
import com.triggertrap.seekarc.SeekArc;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.SensorDataManager;
import sdk.client.core.ActivationMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes SensorDataManager for the save acknowledgement through update, and listens to a unit
 * choice dialog whose item 0 is Celsius and item 1 Fahrenheit.
 */
public abstract class TemperatureSettingBaseActivity extends BaseActivity implements Observer,
        ChoiceDialog.OnItemSelectedListener {

    protected ActionBar actionBar;

    /**
     * Both come from the launching intent and key every DeviceManager lookup and command made
     * here.
     */
    protected String opuUid;
    protected String sensorUid;

    /**
     * Replaced from DeviceManager on load, on each unit toggle and on each acknowledgement; a
     * lookup that finds nothing leaves it null.
     */
    protected SensorInfo sensor;

    protected TextView lastUpdatedText;
    protected TextView temperatureText;
    protected TextView unitText;
    protected TextView centerTitle;
    protected TextView leftTitle;
    protected TextView rightTitle;
    protected TextView belowDegreeText;
    protected TextView aboveDegreeText;
    protected TextView celsiusFlag;
    protected TextView fahrenheitFlag;
    protected SeekArc seekArc;

    /**
     * These values are in °F. 32/134 is the heating fallback pair, 62/85 is the cooling pair, and
     * 77 replaces a current reading that falls off the dial.
     */
    protected String defaultLowTemp = "32";
    protected String defaultHighTemp = "134";
    protected String defaultAltLowTemp = "62";
    protected String defaultAltHighTemp = "85";
    protected String defaultCurrentTemp = "77";
    /**
     * True when the sensor reports a unit of its own. serverCelsius then says whether stored
     * values are Celsius; without a preset, stored values are treated as Fahrenheit.
     */
    protected boolean unitPreset;
    /**
     * This is the unit currently shown, which can differ from the stored unit. The subclass range
     * reads it through isCelsius, so it must be set before a layout is built.
     */
    protected boolean celsius;
    protected boolean serverCelsius;

    /**
     * Started after each send and cancelled by the acknowledgement handler in update.
     */
    protected RefreshTimer refreshTimer;

    /**
     * Acts only while pendingRefresh is set, which onStart does when offline. A SERVICE_POLICY
     * message then requests the sensor's config and current reading, and the later SENSOR_CONFIG
     * message clears the flag and loads the sensor.
     */
    private Observer policyObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The flag is checked before the argument is cast, so while nothing is pending every
            // message of any type is ignored.
            if (!pendingRefresh) return;
            // Respond to service policy got message
            ActivationMessage message = (ActivationMessage) arg;
            String type = message.getType();
            if ("SERVICE_POLICY".equals(type)) {
                // Request sensor config here
                DeviceCommands.getInstance().requestSensorConfig(opuUid, sensorUid);
                // Request current reading here
                DeviceCommands.getInstance().requestSensorData(opuUid, sensorUid);
            } else if ("SENSOR_CONFIG".equals(type)) {
                // Cleared before the load is posted, so further policy and config messages are
                // ignored until onStart sets the flag again.
                pendingRefresh = false;
                // loadSensor changes views, so it is posted to the UI thread rather than run in
                // the observer callback.
                runOnUiThread(() -> loadSensor());
            }
        }
    };

    /**
     * Slot 0 is the dial minimum and slot 1 the maximum. Slot 2 goes to setLrestriction and caps
     * the lower cooling value; slot 3 goes to setRrestriction and is the floor of the upper
     * cooling value. The heating checks use only slots 0 and 1, and all values must be in the unit
     * being laid out.
     */
    protected abstract int[] getTemperatureRange();

    /**
     * The value is in the stored unit; for a cooling sensor it is the upper setpoint, and the
     * unconverted layout parses it directly with Integer.parseInt.
     */
    protected abstract String getLowValue(SensorInfo info);

    /**
     * This is the counterpart of getLowValue; for a cooling sensor it is the lower setpoint.
     */
    protected abstract String getHighValue(SensorInfo info);

    /**
     * A non-null result is stored on the sensor and sent separately after each save; null sends
     * nothing extra.
     */
    protected abstract String getExtraValue(SensorInfo info);

    /**
     * Passed to SeekArc.setSensorMode on each refreshView.
     */
    protected abstract boolean isSeekArcSensorMode();


    /**
     * Does nothing when there is no intent, no sensor for the ids, or no current temperature, so
     * the screen keeps what it showed. Otherwise it fixes the unit state before refreshView, which
     * depends on it.
     */
    private void loadSensor() {
        if (getIntent() != null) {
            sensor = DeviceManager.getInstance().getSensor(opuUid, sensorUid);
            if (sensor != null) {
                if (sensor.getTemperature() != null) {
                    String preset = sensor.getTemperatureUnit();
                    // Only the empty string means no preset. A null unit takes the else branch and
                    // counts as a preset Fahrenheit unit, since "C".equals(null) is false.
                    if ("".equals(preset)) {
                        unitPreset = false;
                        // If unit preset is not set, use preference
                        celsius = TemperatureConverter.isCelsiusPreferred(this, sensorUid);
                    } else {
                        unitPreset = true;
                        // Any preset other than exactly "C", such as "F" or "c", is handled as
                        // Fahrenheit, and the display starts in the stored unit.
                        serverCelsius = "C".equals(preset);
                        celsius = serverCelsius;
                    }
                    updateTitle();
                    refreshView();
                }
            }
        }
    }

    /**
     * Below shows the cool restriction and above shows the heat restriction; after a layout these
     * are the smaller and the larger threshold. The int cast drops any fraction, so 71.6 shows as
     * 71.
     */
    private void refreshRestrictionLabels() {
        belowDegreeText.setText(String.valueOf((int)seekArc.getCoolRestriction()));
        aboveDegreeText.setText(String.valueOf((int)seekArc.getHeatRestriction()));
    }

    private void updateLastUpdatedText() {
        // Joins the localised label and the sensor's last-updated text with one space.
        lastUpdatedText.setText(String.format("%s %s", getString(R.string.last_updated), sensor.getLastUpdated()));
    }

    /**
     * Fahrenheit Layout enforces a step size of 1
     */
    private void applyFahrenheitLayout() {
        // Called only from refreshView when the sensor stores Celsius but Fahrenheit is shown, so
        // the stored values are converted before the range checks.
        String receivedCurrent = sensor.getTemperature();
        String receivedLow = getLowValue(sensor);
        String receivedHigh = getHighValue(sensor);

        String uiCurrent = TemperatureConverter.toFahrenheit(receivedCurrent);
        String uiHigh = TemperatureConverter.toFahrenheit(receivedHigh);
        String uiLow = TemperatureConverter.toFahrenheit(receivedLow);

        // Set unit label
        unitText.setText(R.string.fahrenheit_abbr);

        // Set seek arc min & max & restriction
        int[] range = getTemperatureRange();
        int systemMax = range[1];
        int systemMin = range[0];
        int lowSensorLimit = range[2];
        int highSensorLimit = range[3];
        seekArc.setMaxValue(systemMax);
        seekArc.setMinValue(systemMin);
        seekArc.setLrestriction(lowSensorLimit);
        seekArc.setRrestriction(highSensorLimit);
        seekArc.setInterval(1);

        // Set temps on seek arc
        // Handle corrupted information
        if (Integer.parseInt(uiCurrent) < systemMin || Integer.parseInt(uiCurrent) > systemMax) {
            uiCurrent = TemperatureConverter.toFahrenheit(defaultCurrentTemp);
        }
        temperatureText.setText(uiCurrent);
        seekArc.setCurrentTemperature(Integer.parseInt(uiCurrent));

        // Each failing check replaces both thresholds together with a default pair, so a valid
        // value is never mixed with a default one.
        if (!sensor.isHeatingSensor() && !sensor.isHeatingThermostat()) {
            // Cooling
            if (Integer.parseInt(uiLow) > systemMax ||
                    Integer.parseInt(uiLow) < highSensorLimit ||
                    Integer.parseInt(uiLow) <= Integer.parseInt(uiHigh)) {
                // If out of range, reset to defaults
                uiLow = TemperatureConverter.toFahrenheit(defaultAltHighTemp);
                uiHigh = TemperatureConverter.toFahrenheit(defaultAltLowTemp);
            }
            if (Integer.parseInt(uiHigh) < systemMin ||
                    Integer.parseInt(uiHigh) > lowSensorLimit ||
                    Integer.parseInt(uiHigh) >= Integer.parseInt(uiLow)) {
                // If still invalid, reset to defaults
                uiHigh = TemperatureConverter.toFahrenheit(defaultAltLowTemp);
                uiLow = TemperatureConverter.toFahrenheit(defaultAltHighTemp);
            }
            // In both branches the smaller threshold goes to the cool restriction and the larger
            // one to the heat restriction.
            seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
            seekArc.setHeatRestriction(Integer.parseInt(uiLow));
        } else {
            // Heating
            if (Integer.parseInt(uiLow) > systemMax ||
                    Integer.parseInt(uiLow) < systemMin ||
                    Integer.parseInt(uiLow) >= Integer.parseInt(uiHigh)) {
                // If out of range, reset to defaults
                uiLow = TemperatureConverter.toFahrenheit(defaultLowTemp);
                uiHigh = TemperatureConverter.toFahrenheit(defaultHighTemp);
            }
            if (Integer.parseInt(uiHigh) > systemMax ||
                    Integer.parseInt(uiHigh) < systemMin ||
                    Integer.parseInt(uiHigh) <= Integer.parseInt(uiLow)) {
                // If still invalid, reset to defaults
                uiHigh = TemperatureConverter.toFahrenheit(defaultHighTemp);
                uiLow = TemperatureConverter.toFahrenheit(defaultLowTemp);
            }
            seekArc.setCoolRestriction(Integer.parseInt(uiLow));
            seekArc.setHeatRestriction(Integer.parseInt(uiHigh));
        }

    }

    /**
     * Skipped when no sensor was found.
     */
    private void updateTitle() {
        if (sensor != null) {
            actionBar.setTitle(sensor.getName());
            updateLastUpdatedText();
        }
    }

    /**
     * Reads both thresholds from the arc and converts them to the stored unit. An equal or
     * misordered pair is rejected with an alert; otherwise the pair is written locally, sent with
     * the keys from getSettingKeys, any extra value is sent, and refreshTimer starts.
     */
    protected void saveTemperatures() {
        if (sensor != null) {
            int newHigh = 0;
            int newLow = 0;
            String requestHigh = "";
            String requestLow = "";
            // Without an arc both values stay 0 and the requests stay empty, so the equality check
            // below shows the alert and nothing is sent.
            if (seekArc != null) {
                // Heating sends the smaller cool restriction as low, while cooling swaps them so
                // the low key gets the larger value. For example, restrictions 62 and 85 become
                // low 85 and high 62.
                if (sensor.isHeatingSensor() || sensor.isHeatingThermostat()) {
                    newLow = (int) seekArc.getCoolRestriction();
                    newHigh = (int) seekArc.getHeatRestriction();
                } else {
                    newLow = (int) seekArc.getHeatRestriction();
                    newHigh = (int) seekArc.getCoolRestriction();
                }
                // Celsius is sent only when the sensor's preset unit is Celsius. Every other case,
                // including no preset, sends Fahrenheit, converting whenever the shown unit
                // differs.
                if (unitPreset && serverCelsius) {
                    // Server accepts celsius, convert if UI is on fahrenheit
                    if (!isCelsius()) newLow = Integer.valueOf(TemperatureConverter.toCelsius(String.valueOf(newLow)));
                    if (!isCelsius()) newHigh = Integer.valueOf(TemperatureConverter.toCelsius(String.valueOf(newHigh)));
                } else {
                    // Server is not set accepting celsius and unit is celsius, save fahrenheit
                    if (isCelsius()) newLow = Integer.valueOf(TemperatureConverter.toFahrenheit(String.valueOf(newLow)));
                    if (isCelsius()) newHigh = Integer.valueOf(TemperatureConverter.toFahrenheit(String.valueOf(newHigh)));
                }
                requestHigh = String.valueOf(newHigh);
                requestLow = String.valueOf(newLow);
            }

            // The pair is checked in the unit being sent. For heating, low must be under high; for
            // a sensor reporting isCoolingSensor, low must be above high, so the example of low 85
            // and high 62 passes.
            if  (newLow == newHigh) {
                DialogUtils.createAlertDialog(this, -1, R.string.temp_connot_same, R.string.ok, null).show();
                return;
            } else if (newLow > newHigh && (sensor.isHeatingSensor() || sensor.isHeatingThermostat())) {
                DialogUtils.createAlertDialog(this, -1, R.string.tmep_low_above_high, R.string.ok, null).show();
                return;
            } else if (newLow < newHigh && sensor.isCoolingSensor()) {
                DialogUtils.createAlertDialog(this, -1, R.string.tmep_low_above_high, R.string.ok, null).show();
                return;
            }

            // Set sensor state
            setLocalValues(requestLow, requestHigh);
            // Local state changes before the send; the SENSORDATACTRL_ACK handled in update()
            // reloads the sensor from SensorDataManager and stops refreshTimer.
            // Send value
            SensorDataManager.getInstance().sendSettings(opuUid, sensorUid, getSettingKeys(), buildValueList(requestLow, requestHigh));
            // Fetched after the main send and skipped when the subclass returns null.
            String heatExtra = getExtraValue(sensor);
            if (sensor != null  && heatExtra != null) {
                sensor.setExtraValue(heatExtra);
                DeviceCommands.getInstance().sendExtraValue(opuUid, sensorUid, heatExtra);
            }
            refreshTimer.start();
        }
    }

    /** Writes the values sent to the sensor fields this screen shows. */
    protected void setLocalValues(String low, String high) {
        sensor.setLowTemp(low);
        sensor.setHighTemp(high);
    }

    public TextView getCenterTitle() {
        return centerTitle;
    }

    /**
     * A new list is built on each call and passed to sendSettings alongside buildValueList's
     * values.
     */
    protected ArrayList<String> getSettingKeys() {
        ArrayList<String> keys =  new ArrayList<>();
        keys.add("LOW_TEMP");
        keys.add("HIGH_TEMP");
        return keys;
    }

    public TextView getLeftTitle() {
        return leftTitle;
    }

    public TextView getRightTitle() {
        return rightTitle;
    }

    public boolean isCelsius() {
        return celsius;
    }

    /**
     * Lays out the stored values without converting them, so refreshView uses it only when the
     * shown unit equals the stored unit; only the fallbacks are converted.
     */
    protected void setupLayout(boolean isCelsius) {
        // The defaults are in °F: a °C layout converts them first.
        String defaultCurrentTemp = isCelsius ? TemperatureConverter.toCelsius(this.defaultCurrentTemp) : this.defaultCurrentTemp;
        String defaultLowTemp = isCelsius ? TemperatureConverter.toCelsius(this.defaultLowTemp) : this.defaultLowTemp;
        String defaultHighTemp = isCelsius ? TemperatureConverter.toCelsius(this.defaultHighTemp) : this.defaultHighTemp;
        String defaultAltLowTemp = isCelsius ? TemperatureConverter.toCelsius(this.defaultAltLowTemp) : this.defaultAltLowTemp;
        String defaultAltHighTemp = isCelsius ? TemperatureConverter.toCelsius(this.defaultAltHighTemp) : this.defaultAltHighTemp;
        String receivedCurrent = sensor.getTemperature();
        String receivedLow = getLowValue(sensor);
        String receivedHigh = getHighValue(sensor);

        // Set unit label
        if (isCelsius) {
            unitText.setText(R.string.celsius_abbr);
        } else {
            unitText.setText(R.string.fahrenheit_abbr);
        }

        // Set seek arc min & max & restriction
        int[] range = getTemperatureRange();
        int systemMax = range[1];
        int systemMin = range[0];
        int lowSensorLimit = range[2];
        int highSensorLimit = range[3];
        seekArc.setMaxValue(systemMax);
        seekArc.setMinValue(systemMin);
        seekArc.setLrestriction(lowSensorLimit);
        seekArc.setRrestriction(highSensorLimit);
        // In this layout the step is 2 for both units, unlike the step of 1 in the converting
        // layouts.
        seekArc.setInterval(2);

        // Set temps on seek arc
        // Handle corrupted information
        String uiCurrent = receivedCurrent;
        String uiHigh = receivedHigh;
        String uiLow = receivedLow;

        // A reading outside [systemMin, systemMax] shows the fallback instead. For example, on a
        // -22 to 203 °F dial a reading of 250 shows 77.
        if (Integer.parseInt(uiCurrent) < systemMin || Integer.parseInt(uiCurrent) > systemMax) {
            uiCurrent = defaultCurrentTemp;
        }
        temperatureText.setText(uiCurrent);
        seekArc.setCurrentTemperature(Integer.parseInt(uiCurrent));

        // Cooling: the value from getLowValue (uiLow) is the upper setpoint here. It must lie
        // in [highSensorLimit, systemMax], uiHigh in [systemMin, lowSensorLimit], and uiLow must
        // stay strictly above uiHigh.
        if (!sensor.isHeatingSensor() && !sensor.isHeatingThermostat()) {
            // Cooling
            if (Integer.parseInt(uiLow) > systemMax ||
                    Integer.parseInt(uiLow) < highSensorLimit ||
                    Integer.parseInt(uiLow) <= Integer.parseInt(uiHigh)) {
                // If out of range, reset to defaults
                uiLow = defaultAltHighTemp;
                uiHigh = defaultAltLowTemp;
            }
            if (Integer.parseInt(uiHigh) < systemMin ||
                    Integer.parseInt(uiHigh) > lowSensorLimit ||
                    Integer.parseInt(uiHigh) >= Integer.parseInt(uiLow)) {
                // If still invalid, reset to defaults
                uiHigh = defaultAltLowTemp;
                uiLow = defaultAltHighTemp;
            }
            // Take a -22 to 203 °F dial whose slot 2 is 203 and slot 3 is -22. A stored low of 70
            // and high of 80 fail uiLow <= uiHigh and become 85 and 62, which pass the second
            // check, so the arc gets cool 62 and heat 85.
            seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
            seekArc.setHeatRestriction(Integer.parseInt(uiLow));
        } else {
            // Heating
            if (Integer.parseInt(uiLow) > systemMax ||
                    Integer.parseInt(uiLow) < systemMin ||
                    Integer.parseInt(uiLow) >= Integer.parseInt(uiHigh)) {
                // If out of range, reset to defaults
                uiLow = defaultLowTemp;
                uiHigh = defaultHighTemp;
            }
            if (Integer.parseInt(uiHigh) > systemMax ||
                    Integer.parseInt(uiHigh) < systemMin ||
                    Integer.parseInt(uiHigh) <= Integer.parseInt(uiLow)) {
                // If still invalid, reset to defaults
                uiHigh = defaultHighTemp;
                uiLow = defaultLowTemp;
            }
            // On a -22 to 203 °F dial, a stored low of 50 and high of 40 fail low >= high and
            // become 32 and 134. These pass the second check, so the arc gets cool 32 and heat
            // 134.
            seekArc.setCoolRestriction(Integer.parseInt(uiLow));
            seekArc.setHeatRestriction(Integer.parseInt(uiHigh));
        }
    }

    /**
     * Celsius layout enforces a step size of 1.
     */
    protected void applyCelsiusLayout() {
        // refreshView uses this when Celsius is shown but values are stored in Fahrenheit, whether
        // by preset or with no preset. Stored values and fallbacks both go through toCelsius
        // before the checks.
        String receivedCurrent = sensor.getTemperature();
        String receivedLow = getLowValue(sensor);
        String receivedHigh = getHighValue(sensor);

        String uiCurrent = TemperatureConverter.toCelsius(receivedCurrent);
        String uiHigh = TemperatureConverter.toCelsius(receivedHigh);
        String uiLow = TemperatureConverter.toCelsius(receivedLow);

        // Set unit label
        unitText.setText(R.string.celsius_abbr);

        // Set seek arc min & max & restriction
        int[] range = getTemperatureRange();
        int systemMax = range[1];
        int systemMin = range[0];
        int lowSensorLimit = range[2];
        int highSensorLimit = range[3];
        seekArc.setMaxValue(systemMax);
        seekArc.setMinValue(systemMin);
        seekArc.setLrestriction(lowSensorLimit);
        seekArc.setRrestriction(highSensorLimit);
        seekArc.setInterval(1);

        // Set temps on seek arc
        // Handle corrupted information
        if (Integer.parseInt(uiCurrent) < systemMin || Integer.parseInt(uiCurrent) > systemMax) {
            uiCurrent = TemperatureConverter.toCelsius(defaultCurrentTemp);
        }
        temperatureText.setText(uiCurrent);
        seekArc.setCurrentTemperature(Integer.parseInt(uiCurrent));

        if (!sensor.isHeatingSensor() && !sensor.isHeatingThermostat()) {
            // Cooling
            if (Integer.parseInt(uiLow) > systemMax ||
                    Integer.parseInt(uiLow) < highSensorLimit ||
                    Integer.parseInt(uiLow) <= Integer.parseInt(uiHigh)) {
                // If out of range, reset to defaults
                uiLow = TemperatureConverter.toCelsius(defaultAltHighTemp);
                uiHigh = TemperatureConverter.toCelsius(defaultAltLowTemp);
            }
            if (Integer.parseInt(uiHigh) < systemMin ||
                    Integer.parseInt(uiHigh) > lowSensorLimit ||
                    Integer.parseInt(uiHigh) >= Integer.parseInt(uiLow)) {
                // If still invalid, reset to defaults
                uiHigh = TemperatureConverter.toCelsius(defaultAltLowTemp);
                uiLow = TemperatureConverter.toCelsius(defaultAltHighTemp);
            }
            seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
            seekArc.setHeatRestriction(Integer.parseInt(uiLow));
        } else {
            // Heating
            if (Integer.parseInt(uiLow) > systemMax ||
                    Integer.parseInt(uiLow) < systemMin ||
                    Integer.parseInt(uiLow) >= Integer.parseInt(uiHigh)) {
                // If out of range, reset to defaults
                uiLow = TemperatureConverter.toCelsius(defaultLowTemp);
                uiHigh = TemperatureConverter.toCelsius(defaultHighTemp);
            }
            if (Integer.parseInt(uiHigh) > systemMax ||
                    Integer.parseInt(uiHigh) < systemMin ||
                    Integer.parseInt(uiHigh) <= Integer.parseInt(uiLow)) {
                // If still invalid, reset to defaults
                uiHigh = TemperatureConverter.toCelsius(defaultHighTemp);
                uiLow = TemperatureConverter.toCelsius(defaultLowTemp);
            }
            seekArc.setCoolRestriction(Integer.parseInt(uiLow));
            seekArc.setHeatRestriction(Integer.parseInt(uiHigh));
        }
    }

    /**
     * Converts what the arc currently shows into the new unit instead of rereading the sensor, so
     * unsaved arc positions survive a toggle. It assumes the arc was laid out in the other unit
     * and that the celsius field already holds the new unit, because the range comes from
     * getTemperatureRange; setTempFlag sets the field first. Does nothing without an arc.
     */
    public void refreshUnit(boolean celsius) {
        if (celsius) {

            if (seekArc != null) {
                // Refresh current temperature
                String receivedCurrent = sensor.getTemperature();
                // The current reading is rederived from the sensor's stored value, converted
                // unless the stored unit is already Celsius.
                if (unitPreset) {
                    if (!serverCelsius) receivedCurrent = TemperatureConverter.toCelsius(receivedCurrent);
                } else {
                    receivedCurrent = TemperatureConverter.toCelsius(receivedCurrent);
                }
                seekArc.setCurrentTemperature(Integer.parseInt(receivedCurrent));

                //Refresh heating and cooling temperature
                String receivedHigh = String.valueOf((int) seekArc.getCoolRestriction());
                String receivedLow = String.valueOf((int) seekArc.getHeatRestriction());

                // The arc still holds the previous unit here, so both restrictions are converted
                // and put back on the side they came from.
                String uiHigh = TemperatureConverter.toCelsius(receivedHigh);
                String uiLow = TemperatureConverter.toCelsius(receivedLow);

                int[] range = getTemperatureRange();
                int systemMax = range[1];
                int systemMin = range[0];
                int lowSensorLimit = range[2];
                int highSensorLimit = range[3];
                seekArc.setMaxValue(systemMax);
                seekArc.setMinValue(systemMin);
                seekArc.setLrestriction(lowSensorLimit);
                seekArc.setRrestriction(highSensorLimit);
                seekArc.setInterval(1);
                // Heating and cooling are treated alike here, and no range or order checks run.
                if (!sensor.isHeatingSensor() && !sensor.isHeatingThermostat()) {
                    seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
                    seekArc.setHeatRestriction(Integer.parseInt(uiLow));
                } else {
                    seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
                    seekArc.setHeatRestriction(Integer.parseInt(uiLow));
                }
                seekArc.updateThumbs();
                seekArc.invalidate();
                refreshRestrictionLabels();

                temperatureText.setText(receivedCurrent);
                unitText.setText(R.string.celsius_abbr);
            }
        } else {
            if (seekArc != null) {
                // Refresh current temperature
                String receivedCurrent = sensor.getTemperature();
                // In Fahrenheit the reading is converted only when the stored unit is Celsius;
                // with no preset it is already Fahrenheit.
                if (unitPreset && serverCelsius) {
                    receivedCurrent = TemperatureConverter.toFahrenheit(receivedCurrent);
                }
                seekArc.setCurrentTemperature(Integer.parseInt(receivedCurrent));

                //Refresh heating and cooling temperature
                String receivedHigh = String.valueOf((int) seekArc.getCoolRestriction());
                String receivedLow = String.valueOf((int) seekArc.getHeatRestriction());

                String uiHigh = TemperatureConverter.toFahrenheit(receivedHigh);
                String uiLow = TemperatureConverter.toFahrenheit(receivedLow);

                int[] range = getTemperatureRange();
                int systemMax = range[1];
                int systemMin = range[0];
                int lowSensorLimit = range[2];
                int highSensorLimit = range[3];
                seekArc.setMaxValue(systemMax);
                seekArc.setMinValue(systemMin);
                seekArc.setLrestriction(lowSensorLimit);
                seekArc.setRrestriction(highSensorLimit);
                // Fahrenheit uses a step of 2 here and Celsius a step of 1.
                seekArc.setInterval(2);
                if (!sensor.isHeatingSensor() && !sensor.isHeatingThermostat()) {
                    seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
                    seekArc.setHeatRestriction(Integer.parseInt(uiLow));
                } else {
                    seekArc.setCoolRestriction(Integer.parseInt(uiHigh));
                    seekArc.setHeatRestriction(Integer.parseInt(uiLow));
                }
                seekArc.updateThumbs();
                seekArc.invalidate();
                refreshRestrictionLabels();

                temperatureText.setText(receivedCurrent);
                unitText.setText(R.string.fahrenheit_abbr);
            }
        }
    }

    /**
     * Applies the sensor values to the seek arc in the selected unit
     */
    protected void refreshView() {
        // Get sensor values
        if (sensor != null) {
            // Without a current reading nothing is drawn, even when thresholds are known.
            if (sensor.getTemperature() != null) {
                // Refresh restriction temp display
                refreshRestrictionLabels();
                // Set sensor layout
                seekArc.setSensorMode(isSeekArcSensorMode());
                // The layout is chosen by comparing the stored and shown units. A difference goes
                // to a converting layout and a match goes to setupLayout with raw values; with no
                // preset, the stored unit counts as Fahrenheit.
                if (unitPreset) {
                    if (celsius != serverCelsius) {
                        // convert to the selected unit
                        if (celsius) {
                            applyCelsiusLayout();
                        } else {
                            applyFahrenheitLayout();
                        }
                    } else {
                        // force to whatever is the preference
                        setupLayout(celsius);
                    }
                } else {
                    if (celsius) applyCelsiusLayout();
                    else setupLayout(false);
                }
                // These run after the layout so that the flags, labels and last-updated line
                // reflect the restrictions it just set.
                updateUnitFlags(celsius);
                seekArc.updateThumbs();
                seekArc.invalidate();
                refreshRestrictionLabels();
                updateLastUpdatedText();
            }
        }
    }

    /**
     * Update temperature unit symbol
     */
    public void updateUnitFlags(boolean celsius) {
        // The selected unit is drawn bold in opaque black and the other in normal-weight light
        // grey; the colours are ARGB ints.
        if (celsius) {
            fahrenheitFlag.setTextColor(0xffdddddd);
            fahrenheitFlag.setTypeface(null, Typeface.NORMAL);
            celsiusFlag.setTextColor(0xff000000);
            celsiusFlag.setTypeface(null, Typeface.BOLD);
        } else {
            fahrenheitFlag.setTextColor(0xff000000);
            fahrenheitFlag.setTypeface(null, Typeface.BOLD);
            celsiusFlag.setTextColor(0xffdddddd);
            celsiusFlag.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views and the sensor identity but loads no data. Loading waits for onStart,
        // which comes after any subclass onCreate has bound its own views.
        super.onCreate(savedInstanceState);
        // Set view
        setContentView(R.layout.sensor_temperature_settings);
        // Setup ActionBar
        actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new ActionBarListener(this));
        // Get views
        lastUpdatedText = findViewById(R.id.last_trigger_time);
        temperatureText = findViewById(R.id.temperature_degrees);
        unitText = findViewById(R.id.temperature_unit);
        centerTitle = findViewById(R.id.temperature_center_title);
        leftTitle = findViewById(R.id.left_title);
        rightTitle = findViewById(R.id.right_title);
        belowDegreeText = findViewById(R.id.temperature_below_degree);
        aboveDegreeText = findViewById(R.id.temperature_above_degree);
        celsiusFlag = findViewById(R.id.temperature_c_flag);
        fahrenheitFlag = findViewById(R.id.temperature_f_flag);
        seekArc = findViewById(R.id.seekArc);
        // Each drag event only refreshes the two labels; new positions reach the sensor only
        // through saveTemperatures.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, double value, boolean modifiedManually) {
                refreshRestrictionLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                refreshRestrictionLabels();
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                refreshRestrictionLabels();
            }
        });

        refreshTimer = new RefreshTimer(this, 1000);

        // Get extras from intent
        Intent intent = getIntent();
        // Without an intent the ids stay null and loadSensor does nothing.
        if (intent != null) {
            // Sensor identity from intent
            opuUid = intent.getStringExtra("OPU_UID");
            sensorUid = intent.getStringExtra("SENSOR_UID");
            intent.getBooleanExtra("IS_MINE", false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Both observers are added on each start and removed in onStop, so they stay registered
        // only while the screen is started.
        super.onStart();
        DeviceManager.getInstance().addObserver(policyObserver);
        SensorDataManager.getInstance().addObserver(this);
        if (AppConfig.isConnected()) {
            // Get current temperature
            loadSensor();
        } else {
            // When offline, policyObserver loads the sensor later; until then no sensor is shown.
            pendingRefresh = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(policyObserver);
        SensorDataManager.getInstance().deleteObserver(this);
    }

    /**
     * Settings can't be changed by a read-only user
     *
     * @return true if changing settings is allowed
     */
    public boolean onUpdateClick(View v) {
        // Returns false when the action is blocked or no sensor is loaded, and the subclass uses
        // that to skip saving the unit preference. True only means the click was accepted: a save
        // rejected by an alert still returns true, and views other than update_button save
        // nothing.
        if (AccessControl.isActionBlocked(this)) return false;
        if (sensor == null) return false;
        if (v.getId() == R.id.update_button) saveTemperatures();
        return true;
    }

    /**
     * Set temperature unit
     */
    public void setTempFlag(View v) {
        // Rereads the sensor so the toggle uses the latest reading, then flips the shown unit and
        // converts the arc through refreshUnit. Without a sensor or a reading the click is
        // ignored.
        sensor = DeviceManager.getInstance().getSensor(opuUid, sensorUid);
        if (sensor != null) {
            if (sensor.getTemperature() != null) {
                if (celsius) {
                    celsius = false;
                    updateUnitFlags(false);
                } else {
                    celsius = true;
                    updateUnitFlags(true);
                }
                refreshUnit(celsius);
            }
        }
    }

    protected void saveUnitPreference(String sensorId) {
        // Stores the shown unit under "temperature_unit_celsius" followed by the sensor id. apply
        // writes asynchronously, so the call returns before the value reaches disk.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("temperature_unit_celsius" + sensorId, celsius);
        editor.apply();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Casts each notification to ActivationMessage and reacts only to SENSORDATACTRL_ACK,
        // matched ignoring case. The reload, redraw and timer cancel run together on the UI
        // thread.
        ActivationMessage message = (ActivationMessage) data;
        // Get value
        String key = message.getType();
        if (key.equalsIgnoreCase("SENSORDATACTRL_ACK")) {
            runOnUiThread(() -> {
                // Sensor values updated
                sensor = DeviceManager.getInstance().getSensor(opuUid, sensorUid);
                refreshView();
                refreshTimer.cancel();
            });
        }
    }

    @Override
    public void onItemSelected(ChoiceDialog dialog, int id, int which) {
        // Item 0 selects Celsius and item 1 Fahrenheit, and any other index keeps the unit but
        // still redraws. Unlike the toggle, refreshView lays out the stored thresholds again, so
        // unsaved arc changes are dropped.
        switch (which) {
            case 0:
                // Changing to Celsius
                celsius = true;
                break;
            case 1:
                // Changing to Fahrenheit
                celsius = false;
                break;
        }
        refreshView();
    }

    /**
     * low pairs with the first key from getSettingKeys, high with the second.
     */
    protected ArrayList<String> buildValueList(String low, String high) {
        ArrayList<String> values = new ArrayList<>();
        values.add(low);
        values.add(high);
        return values;
    }
}
