/*
 * Adapts the shared temperature-threshold screen for a sensor that also reports humidity.
 * Thresholds come from the sensor's low and high temperature fields, no extra value is sent, and
 * the arc runs in sensor mode. The base refresh draws the dial and this class then fills in the
 * humidity line. A successful update click also stores the shown unit for this sensor.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.SensorInfo;

import java.util.Locale;

public class OGZwaveHTSensorSettingActivity extends TemperatureSettingBaseActivity {

    private TextView humidityText;

    @Override
    protected String getLowValue(SensorInfo sensor) {
        return sensor.getLowTemp();
    }

    @Override
    protected String getExtraValue(SensorInfo sensor) {
        return null;
    }

    @Override
    protected String getHighValue(SensorInfo sensor) {
        return sensor.getHighTemp();
    }


    @Override
    protected int[] getTemperatureRange() {
        // The slots are min, max, the low-side limit and the high-side limit. Setting the limits
        // to max and min makes the cooling checks reduce to the plain range, for example -30 to 95
        // in °C.
        int[] range = new int[4];
        range[0] = isCelsius() ?  -30 : -22;
        range[1] = isCelsius() ?  95 : 203;
        range[2] = isCelsius() ?  95 : 203;
        range[3] = isCelsius() ?  -30 : -22;
        return range;
    }

    @Override
    protected boolean isSeekArcSensorMode() {
        return true;
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        String humidity;
        // A null sensor, an unreadable humidity or a failed format each throw inside this try and
        // show "--" instead.
        try {
            Locale current = Locale.getDefault();
            humidity = String.format(current,
                    getString(R.string.percentage), Integer.valueOf(sensor.getHumidity()));
        } catch (Exception e) {
            humidity = "--";
        }
        humidityText.setText(humidity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLeftTitle().setText(getString(R.string.temperature_below));
        getRightTitle().setText(getString(R.string.temperature_above));
        findViewById(R.id.trio_sensor_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.humidity_layout).setVisibility(View.VISIBLE);
        humidityText = findViewById(R.id.humidity);
    }

    @Override
    public boolean onUpdateClick(View v) {
        // Abort if blocked
        if (!super.onUpdateClick(v)) return false;
        // Save unit preference
        saveUnitPreference(sensor.getUid());
        return true;
    }

}
