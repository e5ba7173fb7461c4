/*
 * Tests the temperature settings screens for each sensor type: thermostat, Wi-Fi 433 bridge, quad
 * sensor, trio sensor and Z-Wave humidity and temperature sensor. A screen is opened either
 * through the energy screen, by clicking the sensor's row and building the activity its intent
 * names, or directly with OPU_UID and SENSOR_UID extras. Tests move the SeekArc thumbs, press
 * update, and drain the looper. They then check both the views and the SensorInfo that
 * DeviceManager holds for the sensor. At most one settings screen is alive at a time, and tearDown
 * destroys the last one and turns public access off.
 */
package com.ralvovo.dragon.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.SensorInfo;
import com.triggertrap.seekarc.SeekArc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.client.core.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class TemperatureSettingsTest {
    /**
     * The wildcard type lets one field hold any settings screen; both open and openFromHome
     * replace it.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        AccessControl.setPublicAccess(false);
    }

    private <T extends Activity> T open(Class<T> cls, String opu, String sensor) {
        // Destroys the previous screen first, so at most one settings screen is alive at once.
        if (controller != null) controller.pause().stop().destroy();
        // A uid the hub does not have, such as SEN9999, leaves the screen with no sensor, which
        // updateBeforeTheSensorHasLoadedDoesNothing relies on.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("OPU_UID", opu).putExtra("SENSOR_UID", sensor);
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        controller = c;
        idle();
        return c.get();
    }

    /** Home, Energy tab, then the sensor's row on its hub's page: the settings screen it starts. */
    private Activity openFromHome(String hub, String name) throws Exception {
        ActivityController<OGTemperatureActivity> energy = OGTemperatureActivityTest.fromHome();
        OGTemperatureActivity e = energy.get();
        OGTemperatureActivityTest.row(OGTemperatureActivityTest.page(e, hub), name).performClick();
        Intent next = shadowOf(e).getNextStartedActivity();
        // The energy screen is paused and stopped, as it would be behind a started activity, but
        // not destroyed. Its controller stays local, so tearDown never destroys it.
        energy.pause().stop();
        // Builds whichever class the intent names, narrowed to an Activity subclass, so one helper
        // serves every sensor type.
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        idle();
        return controller.get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean checked(Activity a, int id) { return ((CompoundButton) a.findViewById(id)).isChecked(); }

    private static SeekArc arc(Activity a) { return a.findViewById(R.id.seekArc); }

    private static SensorInfo sensor(String opu, String uid) { return DeviceManager.getInstance().getSensor(opu, uid); }

    private static String dialogMessage() {
        // Validation failures are shown in an AlertDialog rather than a toast, so their text is
        // read from the latest dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void thermostatShowsItsSetpointsModeFanAndHumidity() throws Exception {
        OGNetXThermostatSettingsActivity a = (OGNetXThermostatSettingsActivity) openFromHome("Home", "Bedroom");
        // Bedroom (SEN3003) in °F: reading 72, lower value 66, upper value 78. Cool mode and auto
        // fan are checked, humidity reads 40 %, and the auto mode button is disabled.
        assertEquals("72", text(a, R.id.temperature_degrees));
        assertEquals("°F", text(a, R.id.temperature_unit));
        assertEquals("66", text(a, R.id.temperature_below_degree));
        assertEquals("78", text(a, R.id.temperature_above_degree));
        assertEquals("Last updated: 2024-05-02 08:00", text(a, R.id.last_trigger_time));
        assertTrue(checked(a, R.id.mode_cool_button));
        assertTrue(checked(a, R.id.fan_auto_button));
        assertEquals("40 %", text(a, R.id.humidity));
        assertFalse(a.findViewById(R.id.mode_auto_button).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.thermostat_layout).getVisibility());
    }

    @Test
    public void unitToggleConvertsTheArcInPlace() throws Exception {
        OGNetXThermostatSettingsActivity a = (OGNetXThermostatSettingsActivity) openFromHome("Home", "Bedroom");
        a.findViewById(R.id.temperature_unit_choose).performClick();
        // Converted in place and rounded. (72-32)*5/9 = 22.2 gives 22, 66 gives 18.9 shown as 19,
        // and 78 gives 25.6 shown as 26.
        assertEquals("22", text(a, R.id.temperature_degrees));
        assertEquals("°C", text(a, R.id.temperature_unit));
        assertEquals("19", text(a, R.id.temperature_below_degree));
        assertEquals("26", text(a, R.id.temperature_above_degree));
        assertEquals(Typeface.BOLD, ((TextView) a.findViewById(R.id.temperature_c_flag)).getTypeface().getStyle());
    }

    @Test
    public void thermostatUpdateSendsSetpointsModeAndFanAndTheAckRefreshes() throws Exception {
        OGNetXThermostatSettingsActivity a = (OGNetXThermostatSettingsActivity) openFromHome("Home", "Bedroom");
        // setCoolRestriction moves the thumb shown as the lower value, here from 66 to 64;
        // setHeatRestriction moves the upper one.
        arc(a).setCoolRestriction(64);
        a.findViewById(R.id.mode_heat_button).performClick();
        a.findViewById(R.id.fan_on_button).performClick();
        a.findViewById(R.id.update_button).performClick();
        // Pressing update starts refreshTimer; the acknowledgement, processed by idle(), must stop
        // it.
        assertTrue(a.refreshTimer.isRunning());
        idle();
        SensorInfo s = sensor("OPU1001", "SEN3003");
        assertEquals("HEAT", s.getMode());
        assertEquals("FAN ON", s.getFanMode());
        // The lower thumb is stored as the heat degree, 64, while the cool degree keeps 78. The
        // screen redraws from the new values with heat mode checked.
        assertEquals("64", s.getHeatDegree());
        assertEquals("78", s.getCoolDegree());
        assertFalse(a.refreshTimer.isRunning());
        assertEquals("64", text(a, R.id.temperature_below_degree));
        assertTrue(checked(a, R.id.mode_heat_button));
    }

    @Test
    public void updateRefusesEqualAndMisorderedValuesAndReadOnlyUsers() {
        OGWifi433BridgeSettingsActivity a = open(OGWifi433BridgeSettingsActivity.class, "OPU1002", "SEN3104");
        assertEquals("40", text(a, R.id.temperature_below_degree));
        // The bridge's upper value is 100, so a lower value of 100 gives the same-value message
        // and 120 gives the order message.
        arc(a).setCoolRestriction(100);
        a.findViewById(R.id.update_button).performClick();
        assertEquals(a.getString(R.string.temp_connot_same), dialogMessage());
        arc(a).setCoolRestriction(120);
        a.findViewById(R.id.update_button).performClick();
        assertEquals(a.getString(R.string.tmep_low_above_high), dialogMessage());
        // 50 is a valid value, but public access blocks the update with a toast instead of a
        // dialog.
        AccessControl.setPublicAccess(true);
        arc(a).setCoolRestriction(50);
        a.findViewById(R.id.update_button).performClick();
        assertEquals(a.getString(R.string.public_access_blocked), ShadowToast.getTextOfLatestToast());
        idle();
        // None of the three attempts reached the hub, so the low threshold is still 40.
        assertEquals("40", sensor("OPU1002", "SEN3104").getLowThreshold());
    }

    @Test
    public void bridgeSavesInFahrenheitAndItsAckStopsTheTimer() throws Exception {
        OGWifi433BridgeSettingsActivity a = (OGWifi433BridgeSettingsActivity) openFromHome("Cabin", "Cabin bridge");
        a.findViewById(R.id.temperature_unit_choose).performClick();
        // After switching to °C, the lower 40°F shows as 4, since (40-32)*5/9 = 4.4.
        assertEquals("4", text(a, R.id.temperature_below_degree));
        arc(a).setCoolRestriction(10);
        a.findViewById(R.id.update_button).performClick();
        idle();
        // The lower value of 10°C is sent in Fahrenheit as 10*9/5+32 = 50, and the upper value
        // stays at 100.
        assertEquals("50", sensor("OPU1002", "SEN3104").getLowTemp());
        assertEquals("100", sensor("OPU1002", "SEN3104").getHighTemp());
        assertFalse(a.refreshTimer.isRunning());
    }

    @Test
    public void quadSensorSendsItsToggleMaskAndKeepsTheSentThresholds() throws Exception {
        OGPhilioQuadSensorSettingActivity a = (OGPhilioQuadSensorSettingActivity) openFromHome("Cabin", "Cabin hall");
        // Cabin hall starts with contact on and motion off.
        assertEquals("60 %", text(a, R.id.illumination));
        assertEquals("5", text(a, R.id.temperature_below_degree));
        assertTrue(checked(a, R.id.enable_contact_sensor_toggle));
        assertFalse(checked(a, R.id.enable_motion_sensor_toggle));
        a.findViewById(R.id.enable_motion_sensor_toggle).performClick();
        arc(a).setCoolRestriction(8);
        arc(a).setHeatRestriction(30);
        a.findViewById(R.id.update_button).performClick();
        idle();
        // With motion turned on as well, the hub's extra value becomes 3. The thresholds just
        // sent, 8 and 30, are still shown after the acknowledgement.
        assertEquals("3", sensor("OPU1002", "SEN3102").getExtraValue());
        assertEquals("8", text(a, R.id.temperature_below_degree));
        assertEquals("30", text(a, R.id.temperature_above_degree));
    }

    @Test
    public void trioTogglesSavedByUpdateStayAfterTheAckAndOnReopening() throws Exception {
        OGTrioSensorSettingsActivity a = (OGTrioSensorSettingsActivity) openFromHome("Cabin", "Cabin porch");
        a.findViewById(R.id.enable_contact_sensor_toggle).performClick();
        a.findViewById(R.id.update_button).performClick();
        idle();
        // Contact stays off after the acknowledgement redraw and also after the screen is rebuilt
        // from DeviceManager's values, while motion is still on.
        assertFalse(checked(a, R.id.enable_contact_sensor_toggle));
        a = open(OGTrioSensorSettingsActivity.class, "OPU1002", "SEN3103");
        assertFalse(checked(a, R.id.enable_contact_sensor_toggle));
        assertTrue(checked(a, R.id.enable_motion_sensor_toggle));
    }

    @Test
    public void celsiusPresetShowsOutOfRangeReadingsAsCelsiusDefaults() {
        // Both values are set on the shared SensorInfo before the screen opens. The screen then
        // shows 25, 17 and 29 in place of a reading of 120 and a low threshold of 1.
        sensor("OPU1002", "SEN3102").setTemperature("120");
        sensor("OPU1002", "SEN3102").setLowThreshold("1");
        OGPhilioQuadSensorSettingActivity a = open(OGPhilioQuadSensorSettingActivity.class, "OPU1002", "SEN3102");
        assertEquals("25", text(a, R.id.temperature_degrees));
        assertEquals("17", text(a, R.id.temperature_below_degree));
        assertEquals("29", text(a, R.id.temperature_above_degree));
    }

    @Test
    public void humidityShowsAndTheUnitPreferenceIsReadBack() throws Exception {
        OGZwaveHTSensorSettingActivity a = (OGZwaveHTSensorSettingActivity) openFromHome("Home", "Kitchen");
        assertEquals("45 %", text(a, R.id.humidity));
        // Kitchen reads 23 in °C. After switching to °F and updating, a fresh screen opens in °F
        // showing 73 (23°C is 73.4°F), so the unit choice survives reopening.
        assertEquals("23", text(a, R.id.temperature_degrees));
        a.findViewById(R.id.temperature_unit_choose).performClick();
        a.findViewById(R.id.update_button).performClick();
        idle();
        a = open(OGZwaveHTSensorSettingActivity.class, "OPU1001", "SEN3004");
        assertEquals("°F", text(a, R.id.temperature_unit));
        assertEquals("73", text(a, R.id.temperature_degrees));
    }

    @Test
    public void updateBeforeTheSensorHasLoadedDoesNothing() {
        Class<?>[] screens = {OGZwaveHTSensorSettingActivity.class, OGPhilioQuadSensorSettingActivity.class, OGTrioSensorSettingsActivity.class};
        for (Class<?> cls : screens) {
            // SEN9999 is not a sensor of OPU1001, so onUpdateClick, called directly, returns false
            // for each screen type and no dialog is shown.
            TemperatureSettingBaseActivity a = (TemperatureSettingBaseActivity) open(cls.asSubclass(Activity.class), "OPU1001", "SEN9999");
            assertFalse(a.onUpdateClick(a.findViewById(R.id.update_button)));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void draggingAThumbMovesItsLabel() throws Exception {
        OGTrioSensorSettingsActivity a = (OGTrioSensorSettingsActivity) openFromHome("Cabin", "Cabin porch");
        assertEquals("5", text(a, R.id.temperature_below_degree));
        View root = a.getWindow().getDecorView();
        // The decor view must be measured and laid out, or the arc has zero size and the touch
        // coordinates mean nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        SeekArc arc = arc(a);
        float cx = arc.getWidth() / 2f, cy = arc.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp. The finger goes down 50 px left of and below the
        // centre, then moves level with the centre, dragging the lower thumb.
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 50, cy + 50, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx - 50, cy, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - 50, cy, 0));
        // The label must equal the thumb's value after the drag, which is expected to be -9, down
        // from the starting 5.
        assertEquals(String.valueOf((int) arc.getCoolRestriction()), text(a, R.id.temperature_below_degree));
        assertEquals("-9", text(a, R.id.temperature_below_degree));
    }
}
