/*
 * Builds one ViewPager page per OPU in the list, with a row for each of that OPU's sensors that
 * has a settings activity, showing the sensor's name and current reading. settingsScreenOf decides
 * both whether a device gets a row and which activity the row opens, and readingOf formats the
 * value shown. getItemPosition always returns POSITION_NONE, so every notifyDataSetChanged through
 * refresh discards and rebuilds all pages. setItems only swaps the list, so it must be followed by
 * refresh for the pager to show the new data.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.device.types.HubDevice;
import com.ralvovo.dragon.temperature.OGNetXThermostatSettingsActivity;
import com.ralvovo.dragon.temperature.OGPhilioQuadSensorSettingActivity;
import com.ralvovo.dragon.temperature.OGTrioSensorSettingsActivity;
import com.ralvovo.dragon.temperature.OGWifi433BridgeSettingsActivity;
import com.ralvovo.dragon.temperature.OGZwaveHTSensorSettingActivity;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.AppSession;

import java.util.ArrayList;

/**
 * One control page per OPU: the OPU's name and a row per sensor that has a settings screen. A row
 * opens that screen with OPU_UID, SENSOR_UID and IS_MINE.
 */
public class ControlsPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Never null after construction, because setItems turns a null list into an empty one, so
     * getCount gives 0 pages instead of throwing.
     */
    private ArrayList<CameraInfo> items = new ArrayList<>();

    public ControlsPagerAdapter(Context context, ArrayList<CameraInfo> items) {
        this.context = context;
        setItems(items);
    }

    public void setItems(ArrayList<CameraInfo> items) {
        this.items = items == null ? new ArrayList<CameraInfo>() : items;
    }

    /** Rebuilds every page from the current items. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** The settings screen of a sensor type, or null when the type has none. */
    public static Class<?> settingsScreenOf(SensorInfo sensor) {
        // The type must be non-null, since a switch on a null String throws NullPointerException.
        // Any type outside the five cases, including one that differs only in letter case, gets
        // null and therefore no row.
        switch (sensor.getType()) {
            case "NetX": return OGNetXThermostatSettingsActivity.class;
            case "Quad": return OGPhilioQuadSensorSettingActivity.class;
            case "Trio": return OGTrioSensorSettingsActivity.class;
            case "Wifi433": return OGWifi433BridgeSettingsActivity.class;
            case "Temperature": return OGZwaveHTSensorSettingActivity.class;
            default: return null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final CameraInfo opu = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        View page = inflater.inflate(R.layout.controls_page, container, false);
        ((TextView) page.findViewById(R.id.controls_page_title)).setText(opu.getName());
        LinearLayout list = page.findViewById(R.id.controls_page_list);
        // Devices arrive as plain Objects. Hub devices and anything that is not a SensorInfo are
        // skipped first, then sensors with no settings screen, so only rows that can open a screen
        // are added.
        for (Object device : opu.getDevices()) {
            if (device instanceof HubDevice || !(device instanceof SensorInfo)) continue;
            final SensorInfo sensor = (SensorInfo) device;
            final Class<?> screen = settingsScreenOf(sensor);
            if (screen == null) continue;
            View row = inflater.inflate(R.layout.controls_sensor_item, list, false);
            ((TextView) row.findViewById(R.id.controls_sensor_name)).setText(sensor.getName());
            ((TextView) row.findViewById(R.id.controls_sensor_value)).setText(readingOf(sensor));
            // The owner check runs when the row is tapped, not when the page is built, so IS_MINE
            // reflects the session at click time. opu and sensor are the values captured for this
            // row.
            row.setOnClickListener(v -> context.startActivity(new Intent(context, screen)
                    .putExtra("OPU_UID", opu.getUid())
                    .putExtra("SENSOR_UID", sensor.getUid())
                    .putExtra("IS_MINE", AppSession.getInstance().isOwner(opu.getOwnerUid()))));
            list.addView(row);
        }
        // The empty message shows only when the loop added no row, for example when an OPU's only
        // devices are a hub and a sensor of an unsupported type.
        page.findViewById(R.id.controls_page_empty).setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        container.addView(page);
        return page;
    }

    /** The reading in the sensor's unit: readings count as °F unless the unit preset is "C". */
    private String readingOf(SensorInfo sensor) {
        String t = sensor.getTemperature();
        // A missing or empty reading shows "--" with no unit, rather than a bare unit suffix.
        if (t == null || t.isEmpty()) return "--";
        // For example, reading "72" with unit "F" or null gives "72" followed by the fahrenheit
        // abbreviation; only an exact "C" picks celsius.
        return t + context.getString("C".equals(sensor.getTemperatureUnit()) ? R.string.celsius_abbr : R.string.fahrenheit_abbr);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
