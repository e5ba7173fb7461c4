/*
 * Robolectric tests that reach the pill dispenser setting screen the way a user does and check
 * what it shows and what DeviceManager keeps for sensor SEN3005. fromHealth clicks home tile 4 and
 * then a named row of the health list. open builds the setting screen from the intent of the
 * "Pills" row. The small helpers find row views by resource name, turn a row's wheels, press save
 * and read the stored times back. Saving succeeds only in tests that first call
 * AccessControl.setProjectEnded(false), because the @After hook sets the flag back to ended.
 */
package com.ralvovo.dragon.dispenser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import antistatic.spinnerwheel.WheelVerticalView;
import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.health.comgo.measure.view.ComgoMeasureActivity;
import com.ralvovo.dragon.health.comgo.schedule.view.ComgoScheduleRepeatPatternActivity;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.DispenserSchedule;
import com.ralvovo.model.ListItem;
import com.ralvovo.model.Tile;
import com.ralvovo.model.TimeSlot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import sdk.client.core.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class PillDispenserTest {

    /**
     * Setting the flag back after each test means a test that allowed saving cannot leave saving
     * allowed for the next test, which saveIsRefusedWhileTheProjectHasEnded relies on.
     */
    @After
    public void ended() { AccessControl.setProjectEnded(true); }

    /** Home tile 4, then the named row of the health list; the intent it starts. */
    public static Intent fromHealth(String name) throws Exception {
        // Each call launches a fresh home screen, so every test starts its navigation from the
        // beginning.
        Activity home = AppStart.launch();
        GridView grid = home.findViewById(R.id.grid_view);
        // Tiles are matched by id, not by position, so the grid order can change without breaking
        // this; the click starts the health screen, and the shadow records that start instead of
        // running it.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Tile) grid.getAdapter().getItem(i)).id == 4) grid.getAdapter().getView(i, null, grid).performClick();
        // The health screen is built from the very intent the home screen started, so the extras
        // it receives are the ones the app really passes.
        OGHealthActivity health = Robolectric.buildActivity(OGHealthActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = health.getList();
        // Each row whose title equals name is clicked; if no row matches, nothing is clicked and
        // the health screen starts no activity.
        for (int i = 0; i < list.getCount(); i++)
            if (((ListItem) list.getItemAtPosition(i)).getTitle().equals(name)) list.performItemClick(null, i, i);
        return shadowOf(health).getNextStartedActivity();
    }

    static ActivityController<PillDispenserSettingActivity> open() throws Exception {
        // The controller is returned, not the activity, so a test can drive pause and resume
        // later; setup() has already run create, start and resume.
        return Robolectric.buildActivity(PillDispenserSettingActivity.class, fromHealth("Pills")).setup();
    }

    /**
     * The id is looked up by its resource name at run time, so a row can be addressed by its
     * number, as in "pill_dispenser_time3_View".
     */
    static View v(Activity a, String name) { return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName())); }

    static String text(Activity a, int row) { return ((TextView) v(a, "pill_dispenser_time" + row + "_Text")).getText().toString(); }

    /**
     * Only VISIBLE counts as shown, so a row that is GONE or INVISIBLE reads as hidden.
     */
    static boolean shown(Activity a, int row) { return v(a, "pill_dispenser_time" + row + "_View").getVisibility() == View.VISIBLE; }

    /** Turns row's wheels to hour index h (0 = 01), minute index m (10-minute steps), 0 = AM / 1 = PM. */
    static void set(Activity a, int row, int h, int m, int pm) {
        // The values are wheel positions, not clock values: set(a, 1, 8, 3, 0) picks hour "09",
        // minute 30 and AM, which later saves as "0930".
        String w = "pill_dispenser_time" + row;
        ((WheelVerticalView) v(a, w + "_hour_wheel")).setCurrentItem(h);
        ((WheelVerticalView) v(a, w + "_minute_wheel")).setCurrentItem(m);
        ((WheelVerticalView) v(a, w + "_ampm_wheel")).setCurrentItem(pm);
    }

    /**
     * Action bar item 0 is the save button on this screen.
     */
    static void save(Activity a) { ((ActionBar) a.findViewById(R.id.action_bar)).getItem(0).getView().performClick(); }

    static String dialog(Activity a) { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /**
     * Times are stored as six 24-hour "HHmm" strings, and unused slots are empty strings, as
     * saveStoresTheEditedScheduleWithTheToggle shows.
     */
    static String[] stored() { return DeviceManager.getInstance().getSchedule("SEN3005").getTimes(); }

    @Test
    public void healthListOpensTheHeartRateMeasurement() throws Exception {
        // The same row lookup that opens the pill screen opens other devices; the "Heart" row
        // carries its own hub and sensor ids to the measuring screen.
        Intent i = fromHealth("Heart");
        assertEquals(ComgoMeasureActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("OPU1002", i.getStringExtra("OPU_UID"));
        assertEquals("SEN3105", i.getStringExtra("SENSOR_UID"));
    }

    @Test
    public void loadsTheStoredScheduleAndTitle() throws Exception {
        PillDispenserSettingActivity a = open().get();
        assertEquals("Pills", ((ActionBar) a.findViewById(R.id.action_bar)).getTitle());
        // The two stored times, 0800 and 2000, fill rows 1 and 2, and row 3 stays hidden.
        assertTrue(shown(a, 1) && shown(a, 2) && !shown(a, 3));
        assertEquals("08:00 AM", text(a, 1));
        assertEquals("08:00 PM", text(a, 2));
        assertEquals("Every day", ((TextView) a.findViewById(R.id.repeatText)).getText().toString());
        assertTrue(((ToggleButton) a.findViewById(R.id.enable_schedule_toggle)).isChecked());
        // The list view holds one entry per stored time, the same two the rows show.
        assertEquals(2, ((ListView) a.findViewById(R.id.pilldispensertimeListView)).getCount());
    }

    @Test
    public void tappingARowOpensItsWheelsWhichEditTheTime() throws Exception {
        PillDispenserSettingActivity a = open().get();
        // Tapping a row opens its wheel panel; one step on the hour wheel changes 08 to 09, and
        // the row text follows at once.
        v(a, "pill_dispenser_time1_View").performClick();
        assertEquals(View.VISIBLE, v(a, "pill_dispenser_time1_WheelView").getVisibility());
        ((WheelVerticalView) v(a, "pill_dispenser_time1_hour_wheel")).scroll(1);
        assertEquals("09:00 AM", text(a, 1));
        v(a, "pill_dispenser_time2_View").performClick();
        // Opening row 2 closes the panel of row 1.
        assertEquals(View.GONE, v(a, "pill_dispenser_time1_WheelView").getVisibility());
    }

    @Test
    public void addShowsRowsUpToSixThenTheRestrictionNotice() throws Exception {
        PillDispenserSettingActivity a = open().get();
        // Two rows are loaded, so four adds bring the count to six; the fifth add shows the
        // restriction notice instead of a row.
        for (int i = 0; i < 4; i++) a.findViewById(R.id.addView).performClick();
        assertTrue(shown(a, 6));
        a.findViewById(R.id.addView).performClick();
        assertEquals(a.getString(R.string.pill_time_setting_restriction_notice), dialog(a));
    }

    @Test
    public void deletingEveryRowTurnsTheToggleOff() throws Exception {
        PillDispenserSettingActivity a = open().get();
        // Deleting a row while another remains shows a toast and leaves the schedule enabled.
        a.onTouchClick(a.findViewById(R.id.time1_delete_image));
        assertEquals(a.getString(R.string.pill_time_delete_notice), ShadowToast.getTextOfLatestToast());
        assertTrue(((ToggleButton) a.findViewById(R.id.enable_schedule_toggle)).isChecked());
        a.onTouchClick(a.findViewById(R.id.time2_delete_image));
        // Once the last row is deleted, the toggle turns itself off.
        assertFalse(shown(a, 1) || shown(a, 2));
        assertFalse(((ToggleButton) a.findViewById(R.id.enable_schedule_toggle)).isChecked());
    }

    @Test
    public void saveIsRefusedWhileTheProjectHasEnded() throws Exception {
        PillDispenserSettingActivity a = open().get();
        set(a, 1, 8, 0, 0);
        // Saving while the project has ended shows a toast, leaves the stored time at "0800" and
        // keeps the screen open.
        save(a);
        assertEquals(a.getString(R.string.project_ended), ShadowToast.getTextOfLatestToast());
        assertEquals("0800", stored()[0]);
        assertFalse(a.isFinishing());
    }

    @Test
    public void saveStoresTheEditedScheduleWithTheToggle() throws Exception {
        AccessControl.setProjectEnded(false);
        PillDispenserSettingActivity a = open().get();
        set(a, 1, 8, 3, 0);
        // The loaded schedule is enabled, so this click turns the toggle off, and it is saved as
        // "0".
        a.findViewById(R.id.enable_schedule_toggle).performClick();
        save(a);
        DispenserSchedule s = DeviceManager.getInstance().getSchedule("SEN3005");
        // Row 1 becomes 09:30 AM, "0930", and row 2 stays 8 PM, "2000"; the four unused slots are
        // saved as empty strings.
        assertEquals(Arrays.asList("0930", "2000", "", "", "", ""), Arrays.asList(s.getTimes()));
        assertEquals("0", s.getEnabled());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveRejectsEqualTimes() throws Exception {
        AccessControl.setProjectEnded(false);
        PillDispenserSettingActivity a = open().get();
        set(a, 2, 7, 0, 0);
        save(a);
        assertEquals(a.getString(R.string.pill_same_time_setting), dialog(a));
        assertEquals("2000", stored()[1]);
    }

    @Test
    public void twentyMinuteRuleComparesEveryShownRowOnTheDailyClock() throws Exception {
        AccessControl.setProjectEnded(false);
        PillDispenserSettingActivity a = open().get();
        set(a, 1, 11, 5, 0);
        set(a, 2, 0, 0, 0);
        save(a);
        assertEquals(a.getString(R.string.the_time_interval_needs_20_minutes), dialog(a));
        a.findViewById(R.id.addView).performClick();
        // Row 2 is deleted, so rows 1 and 3 are now shown with a hidden row between them; 12:40 AM
        // in row 3 is still only 10 minutes from 12:50 AM, so rows that are not next to each other
        // are compared too.
        a.onTouchClick(a.findViewById(R.id.time2_delete_image));
        set(a, 3, 11, 4, 0);
        // The old dialog is cleared first, so the assertion below can only pass on a new dialog
        // raised by the second save.
        ShadowAlertDialog.reset();
        save(a);
        assertEquals(a.getString(R.string.the_time_interval_needs_20_minutes), dialog(a));
        assertEquals("0800", stored()[0]);
    }

    @Test
    public void leavingWithChangesAsksToSave() throws Exception {
        PillDispenserSettingActivity a = open().get();
        // With no edits, back finishes the screen at once.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = open().get();
        set(a, 1, 9, 0, 0);
        // After a wheel edit, back keeps the screen open and asks whether to save.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.dialog_save_changes_message), dialog(a));
    }

    @Test
    public void repeatPatternIsCheckedFromTheScheduleReturnedOnBackAndSaved() throws Exception {
        AccessControl.setProjectEnded(false);
        PillDispenserSettingActivity a = open().get();
        a.findViewById(R.id.repeatView).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The pattern has one character per day, and a loaded "Every day" schedule sends all seven
        // as "1".
        assertEquals("1111111", started.intent.getStringExtra("REPEAT_PATTERN"));
        ComgoScheduleRepeatPatternActivity r = Robolectric.buildActivity(ComgoScheduleRepeatPatternActivity.class, started.intent).setup().get();
        assertEquals(7, r.getList().getCount());
        assertTrue(r.getList().isItemChecked(6));
        // Unchecking the first and the last day gives "0111110", which the screen labels
        // "Weekdays".
        r.getList().performItemClick(null, 0, 0);
        r.getList().performItemClick(null, 6, 6);
        r.onBackPressed();
        // The result of the pattern screen is handed back by hand, because Robolectric does not
        // deliver it between two activities built on their own.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals("Weekdays", ((TextView) a.findViewById(R.id.repeatText)).getText().toString());
        save(a);
        assertEquals("0111110", DeviceManager.getInstance().getSchedule("SEN3005").getRepeatDays());
    }

    @Test
    public void aNewScheduleStartsWithOneRowAndSaves() {
        AccessControl.setProjectEnded(false);
        // SEN3101 has no stored schedule, so the screen starts with a single row, and that row
        // saves as "0700".
        Intent i = new Intent().putExtra("OPU_UID", "OPU1002").putExtra("SENSOR_UID", "SEN3101");
        PillDispenserSettingActivity a = Robolectric.buildActivity(PillDispenserSettingActivity.class, i).setup().get();
        assertTrue(shown(a, 1) && !shown(a, 2));
        save(a);
        assertEquals("0700", DeviceManager.getInstance().getSchedule("SEN3101").getTimes()[0]);
    }

    @Test
    public void editsOutliveTheScreenGoingToTheBackground() throws Exception {
        ActivityController<PillDispenserSettingActivity> c = open();
        v(c.get(), "pill_dispenser_time1_View").performClick();
        set(c.get(), 1, 9, 0, 0);
        c.get().findViewById(R.id.addView).performClick();
        // The edits must survive a full stop and restart: hour position 9 is "10" AM, and the
        // added third row is still shown afterwards.
        c.pause().stop().restart().start().resume();
        assertEquals("10:00 AM", text(c.get(), 1));
        assertTrue(shown(c.get(), 3));
    }

    @Test
    public void listRowOpensTheTimeEditorWhoseResultReplacesIt() throws Exception {
        PillDispenserSettingActivity a = open().get();
        ListView list = a.findViewById(R.id.pilldispensertimeListView);
        // List entry 1 is the stored 8 PM time, and the time editor receives it as hour "8",
        // minute "00" and "PM".
        a.onTouchClick(list.getAdapter().getView(1, null, list));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("8 00 PM", started.intent.getStringExtra("HOUR") + " " + started.intent.getStringExtra("MINUTE") + " " + started.intent.getStringExtra("AMPM"));
        PillDispenserTimeSettingActivity t = Robolectric.buildActivity(PillDispenserTimeSettingActivity.class, started.intent).setup().get();
        ((TimePicker) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0)).setHour(21);
        t.onBackPressed();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        assertEquals("9:00 PM", ((TimeSlot) list.getAdapter().getItem(1)).getHour() + ":00 " + ((TimeSlot) list.getAdapter().getItem(1)).getAmPm());
    }

    @Test
    public void aTimeEditedInTheListShowsInItsRowAndIsWhatIsSaved() throws Exception {
        AccessControl.setProjectEnded(false);
        PillDispenserSettingActivity a = open().get();
        ListView list = a.findViewById(R.id.pilldispensertimeListView);
        // A plain click on the row view also opens the editor, just as onTouchClick did in the
        // previous test.
        list.getAdapter().getView(1, null, list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        PillDispenserTimeSettingActivity t = Robolectric.buildActivity(PillDispenserTimeSettingActivity.class, started.intent).setup().get();
        TimePicker picker = (TimePicker) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        picker.setHour(21);
        picker.setMinute(15);
        t.onBackPressed();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        TimeSlot edited = (TimeSlot) list.getAdapter().getItem(1);
        // The picker's minute 15 comes back as 10, because times move in 10-minute steps.
        assertEquals("9:10 PM", edited.getHour() + ":" + edited.getMinute() + " " + edited.getAmPm());
        // A time edited in the list also updates wheel row 2, and the save below stores it as
        // "2110".
        assertEquals("09:10 PM", text(a, 2));
        save(a);
        assertEquals(Arrays.asList("0800", "2110", "", "", "", ""), Arrays.asList(stored()));
    }
}
