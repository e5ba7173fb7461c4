package com.ralvovo.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/** Celsius/Fahrenheit text conversion; results are rounded integer text ("" stays ""). */
public class TemperatureConverter {
    private TemperatureConverter() {}

    public static String toFahrenheit(String celsius) {
        if (StringUtils.isEmpty(celsius)) return celsius;
        return String.valueOf(Math.round(Double.parseDouble(celsius.trim()) * 9 / 5 + 32));
    }

    public static String toCelsius(String fahrenheit) {
        if (StringUtils.isEmpty(fahrenheit)) return fahrenheit;
        return String.valueOf(Math.round((Double.parseDouble(fahrenheit.trim()) - 32) * 5 / 9));
    }

    /** The unit the user chose for this sensor (default Celsius). */
    public static boolean isCelsiusPreferred(Context context, String sensorUid) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("temperature_unit_celsius" + sensorUid, true);
    }
}
