/*
 * Robolectric tests of ComgoMeasureActivity, opened from the health list's "Heart" row. The main
 * run goes through connecting, finger detection, a 30 s count on the HRS screen, a raw ECG
 * recording with a waiting dialog, and the result list. Other tests cover Bluetooth off,
 * connection and finger timeouts, a low-battery warning, an analysis that never answers and an ECG
 * too short to analyse. Time passes only through idle(seconds), which advances the main looper's
 * clock and runs what falls due, so each test reads as a timeline. Device behaviour is chosen by
 * writing "reachable", "finger" or "battery" on sensor SEN3105 in CloudState before the step that
 * reads it.
 */
package com.ralvovo.dragon.health.comgo.measure.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.github.mikephil.charting.charts.LineChart;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.dispenser.PillDispenserTest;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;

@RunWith(RobolectricTestRunner.class)
public class ComgoMeasureTest {

    /** Home tile 4, then the "Heart" row of the health list (as the dispenser tests go); Bluetooth on or off. */
    static ComgoMeasureActivity open(boolean bluetooth) throws Exception {
        // Sets the phone's Bluetooth adapter on or off before the activity is built, since the off
        // case shows its prompt straight after open.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(bluetooth);
        ComgoMeasureActivity a = Robolectric.buildActivity(ComgoMeasureActivity.class, PillDispenserTest.fromHealth("Heart")).setup().get();
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
        return a;
    }

    static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static void set(String key, String value) { CloudState.get().setValue(CloudState.get().sensor("SEN3105"), key, value); }

    /**
     * The current step is the fragment in fragment_container; tests read it again after each step
     * change.
     */
    static Fragment screen(ComgoMeasureActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container); }

    /**
     * The waiting dialog is the fragment tagged "dialog"; null means none is shown.
     */
    static Fragment dialog(ComgoMeasureActivity a) { return a.getSupportFragmentManager().findFragmentByTag("dialog"); }

    static <T extends View> T v(Fragment f, int id) { return f.requireView().findViewById(id); }

    static String text(Fragment f, int id) { return ((TextView) v(f, id)).getText().toString(); }

    /**
     * Returns the drawable resource id the image was made from, for comparison with R.drawable
     * values.
     */
    static int image(Fragment f, int id) { return shadowOf(((ImageView) v(f, id)).getDrawable()).getCreatedFromResId(); }

    /**
     * Presses a button of the newest AlertDialog, then runs due tasks so the press takes effect.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    /** Connected, finger on, through the 30 s HRS count to its completed screen. */
    static ComgoMeasureActivity measuredHrs() throws Exception {
        ComgoMeasureActivity a = open(true);
        // Waits 2 s to connect, presses start, then 3 s until the HRS screen (1 s of finger
        // prompt, then 2 s of measuring), then the full 30 s count.
        idle(2);
        v(screen(a), R.id.comgo_start_measure_button).performClick();
        idle(3);
        idle(30);
        return a;
    }

    @Test
    public void measuresFromTheHomeScreenThroughEveryStepToTheResult() throws Exception {
        ComgoMeasureActivity a = open(true);
        assertTrue(screen(a) instanceof ConnectFragment);
        assertEquals(View.VISIBLE, v(screen(a), R.id.connecting_text_view).getVisibility());
        idle(2);
        assertEquals(View.VISIBLE, v(screen(a), R.id.comgo_start_measure_button).getVisibility());
        // After the press the finger prompt shows; 1 s later it reads measuring, and 2 s after
        // that the HRS screen is up.
        v(screen(a), R.id.comgo_start_measure_button).performClick();
        idle(0);
        assertEquals(a.getString(R.string.clip_the_device_onto_your_right_index_finger_), text(screen(a), R.id.comgo_detect_finger_text_view));
        idle(1);
        assertEquals(a.getString(R.string.measuring_), text(screen(a), R.id.comgo_detect_finger_text_view));
        idle(2);
        Fragment hrs = screen(a);
        assertTrue(hrs instanceof HrsMeasureFragment);
        // 4 s into the count the counter reads 30 - 4 = 26, the BP score already shows and the HR
        // light stays hidden.
        idle(4);
        assertEquals("26", text(hrs, R.id.comgo_measure_hrs_counter_text_view));
        assertEquals("118/76", text(hrs, R.id.comgo_measure_bp_score_text_view));
        assertEquals(View.GONE, v(hrs, R.id.comgo_measure_hr_light_image_view).getVisibility());
        // The other 26 s finish the count, and the screen then shows HR, SpO2 and a normal BP
        // light.
        idle(26);
        hrs = screen(a);
        assertEquals("72", text(hrs, R.id.comgo_measure_hr_score_text_view));
        assertEquals("97", text(hrs, R.id.comgo_measure_spo2_score_text_view));
        assertEquals(R.drawable.comgo_level_normal, image(hrs, R.id.comgo_measure_bp_light_image_view));
        assertEquals(a.getString(R.string.done), text(hrs, R.id.button_done));

        // Done shows the waiting dialog for 1 s, then the raw recording screen.
        v(hrs, R.id.button_done).performClick();
        idle(0);
        assertNotNull(dialog(a));
        idle(1);
        assertNull(dialog(a));
        Fragment raw = screen(a);
        assertTrue(raw instanceof RawMeasureFragment);
        idle(2);
        // 2 s of recording yields at least 250 chart points.
        assertTrue(((LineChart) v(raw, R.id.ecg_chart)).getData().getDataSetByIndex(0).getEntryCount() >= 250);
        // 29 s later, 31 s into the recording, the dialog returns; 3 s after that the result
        // screen replaces it.
        idle(29);
        assertNotNull(dialog(a));
        idle(3);
        Fragment result = screen(a);
        assertTrue(result instanceof MeasureResultFragment);
        assertNull(dialog(a));
        assertTrue(((LineChart) v(result, R.id.ecg_chart)).getData().getDataSetByIndex(0).getEntryCount() > 3700);
        RecyclerView rows = v(result, R.id.comgo_measure_result_recycler_view);
        // Nine result rows, HR first and BP second, carrying the HRS screen's values.
        assertEquals(9, rows.getAdapter().getItemCount());
        View bp = rows.getLayoutManager().findViewByPosition(1);
        assertEquals("118/76", ((TextView) bp.findViewById(R.id.comgo_result_value_text_view)).getText().toString());
        View hr = rows.getLayoutManager().findViewByPosition(0);
        assertEquals("72", ((TextView) hr.findViewById(R.id.comgo_result_value_text_view)).getText().toString());

        v(result, R.id.button_done).performClick();
        idle(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndCancelCloses() throws Exception {
        ComgoMeasureActivity a = open(false);
        // With Bluetooth off, the first dialog asks to turn it on; accepting connects within the
        // usual 2 s.
        assertEquals(a.getString(R.string.turn_on_your_phones_bluetooth_to_allow_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        idle(2);
        assertEquals(View.VISIBLE, v(screen(a), R.id.comgo_start_measure_button).getVisibility());

        a = open(false);
        // Declining closes the activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void connectionAndFingerTimeoutsOfferTryAgainOrCancel() throws Exception {
        set("reachable", "0");
        // With the device unreachable, the connection gives up by 15 s and offers a retry.
        ComgoMeasureActivity a = open(true);
        idle(15);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.cant_detect_the_device_please_try_again), shadowOf(d).getMessage().toString());
        set("reachable", "1");
        // Retrying after the device is made reachable connects within 2 s.
        click(DialogInterface.BUTTON_POSITIVE);
        idle(2);
        set("finger", "0");
        v(screen(a), R.id.comgo_start_measure_button).performClick();
        // With no finger, 20 s later a different dialog reports it; Java evaluates arguments left
        // to right, so assertNotSame compares the old dialog with the new one, which is then kept
        // in d.
        idle(20);
        assertNotSame(d, d = ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(a.getString(R.string.cant_detect_your_fingers_please_make_sure_), shadowOf(d).getMessage().toString());
        set("finger", "1");
        // Retrying with the finger on reaches measuring after 1 s.
        click(DialogInterface.BUTTON_POSITIVE);
        idle(1);
        assertEquals(a.getString(R.string.measuring_), text(screen(a), R.id.comgo_detect_finger_text_view));
    }

    @Test
    public void lowBatteryIsToldOnceAndTheBatteryShowsOnConnectAndFingerScreens() throws Exception {
        set("battery", "15");
        ComgoMeasureActivity a = open(true);
        // Battery 15 brings the low-battery dialog on connect and the lowest battery image,
        // comgo_battery_1.
        idle(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.the_battery_level_is_low_please_charge_), shadowOf(d).getMessage().toString());
        assertEquals(R.drawable.comgo_battery_1, image(screen(a), R.id.comgo_battery_level_image_view));
        d.dismiss();
        v(screen(a), R.id.comgo_start_measure_button).performClick();
        idle(0);
        assertEquals(R.drawable.comgo_battery_1, image(screen(a), R.id.comgo_battery_level_image_view));
        // 5 s on, the HRS screen is up and the newest dialog is still the dismissed one, so no
        // second warning came.
        idle(5);
        assertTrue(screen(a) instanceof HrsMeasureFragment);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void analysisThatNeverAnswersClosesAfter40Seconds() throws Exception {
        ComgoMeasureActivity a = measuredHrs();
        // With the connection off, the analysis gets no answer.
        AppConfig.setConnected(false);
        v(screen(a), R.id.button_done).performClick();
        // The waiting dialog shows by 33 s after done; the checks at 70 s and 73 s bracket the
        // moment the activity closes itself with the idle toast.
        idle(33);
        assertNotNull(dialog(a));
        idle(37);
        assertFalse(a.isFinishing());
        idle(3);
        assertTrue(a.isFinishing());
        assertEquals("Idle too long, finished.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEcgTooShortToAnalyseShowsTheNoResultText() throws Exception {
        ComgoMeasureActivity a = measuredHrs();
        // Done on the HRS screen, then done again 2 s into the recording, stops it early; 3 s
        // later the result screen shows the no-result text instead of the list.
        v(screen(a), R.id.button_done).performClick();
        idle(2);
        v(screen(a), R.id.button_done).performClick();
        idle(3);
        Fragment result = screen(a);
        assertTrue(result instanceof MeasureResultFragment);
        assertEquals(View.VISIBLE, v(result, R.id.comgo_measure_no_result_text_view).getVisibility());
        assertEquals(View.GONE, v(result, R.id.comgo_measure_result_recycler_view).getVisibility());
    }
}
