/*
 * Tests the energy screen, which shows one pager page per hub, titled with the hub's name, listing
 * its temperature sensors and their readings. Clicking a sensor row starts a settings screen
 * chosen by the sensor's type. Tests either reach the screen from the home grid (tile id 3) or
 * build it directly, and both keep the controller so that tearDown can destroy the activity.
 * tearDown also resets AppConfig's current page, which a swipe writes. The package-level helpers
 * fromHome, page, row and value are reused by TemperatureSettingsTest.
 */
package com.ralvovo.dragon.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nestlabs.sdk.NestAPI;
import com.nestlabs.sdk.Structure;
import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.model.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class OGTemperatureActivityTest {
    /**
     * Set by any test that opens the screen; it stays null when a test never assigns it, and
     * tearDown skips it then.
     */
    private ActivityController<OGTemperatureActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // AppConfig.currentPage is static state that the swipe test sets to 1; resetting it to 0
        // stops later tests from inheriting that page.
        AppConfig.setCurrentPage(0);
    }

    private OGTemperatureActivity open() {
        // Builds the screen with no intent extras, unlike fromHome, and drains the looper so the
        // first drawing of the pages has run.
        controller = Robolectric.buildActivity(OGTemperatureActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Home screen, tile 3 (Energy): the started OGTemperatureActivity. */
    static ActivityController<OGTemperatureActivity> fromHome() throws Exception {
        Activity home = AppStart.launch();
        GridView grid = home.findViewById(R.id.grid_view);
        ListAdapter tiles = grid.getAdapter();
        for (int i = 0; i < tiles.getCount(); i++) {
            if (((Tile) tiles.getItem(i)).id == 3) tiles.getView(i, null, grid).performClick();
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        // Checks that the home screen really started this screen before building it from the same
        // intent.
        assertEquals(OGTemperatureActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<OGTemperatureActivity> c = Robolectric.buildActivity(OGTemperatureActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The page the pager shows for a hub (pages are rebuilt on every redraw). */
    static View page(OGTemperatureActivity a, String title) {
        // Searches the pager's attached child views rather than adapter positions, because pages
        // are rebuilt on every redraw. A page that is not attached ends in the AssertionError.
        ViewPager pager = a.findViewById(R.id.controlsPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (title.equals(((TextView) p.findViewById(R.id.controls_page_title)).getText().toString())) return p;
        }
        throw new AssertionError("no page " + title);
    }

    static View row(View page, String name) {
        ViewGroup list = page.findViewById(R.id.controls_page_list);
        // Matches on the sensor name text, and the first row with that name wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(R.id.controls_sensor_name)).getText().toString())) return r;
        }
        throw new AssertionError("no row " + name);
    }

    static String value(View row) {
        return ((TextView) row.findViewById(R.id.controls_sensor_value)).getText().toString();
    }

    @Test
    public void onePagePerHubWithItsSensorsAndTheSwipeIsKept() throws Exception {
        controller = fromHome();
        OGTemperatureActivity a = controller.get();
        ViewPager pager = a.findViewById(R.id.controlsPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.no_sensor).getVisibility());
        View home = page(a, "Home");
        // Home lists exactly Bedroom and Kitchen, both read in °F, while the Cabin hall reading is
        // shown in °C.
        assertEquals("72°F", value(row(home, "Bedroom")));
        assertEquals("73°F", value(row(home, "Kitchen")));
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.controls_page_list)).getChildCount());
        pager.setCurrentItem(1);
        // Selecting page 1 writes the index to AppConfig.currentPage.
        assertEquals(1, AppConfig.currentPage);
        assertEquals("20°C", value(row(page(a, "Cabin"), "Cabin hall")));
    }

    @Test
    public void notConnectedAtResumeRefreshesWhenTheConnectionComes() {
        // Clearing the hub list leaves AppConfig not connected before setup. Draining the looper
        // lets the connection come, and the refresh that follows finds no sensors, so no_sensor
        // shows and the pager is hidden.
        CloudState.get().opus().clear();
        assertFalse(AppConfig.isConnected());
        controller = Robolectric.buildActivity(OGTemperatureActivity.class).setup();
        OGTemperatureActivity a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.isConnected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_sensor).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.controlsPager).getVisibility());
    }

    @Test
    public void pagesRedrawOnUpdatesButNotOnAnEmptyStructureList() {
        OGTemperatureActivity a = open();
        DeviceManager.getInstance().getSensor("OPU1001", "SEN3003").setTemperature("75");
        // Bedroom (SEN3003) now reads 75, but an empty structure list must not redraw, so the page
        // still shows 72.
        NestAPI.getInstance().setStructures(Collections.<Structure>emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("72°F", value(row(page(a, "Home"), "Bedroom")));
        // A non-empty structure list redraws the page and picks up 75.
        NestAPI.getInstance().setStructures(Arrays.asList(new Structure("ST1", "Home")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("75°F", value(row(page(a, "Home"), "Bedroom")));
        DeviceManager.getInstance().getSensor("OPU1001", "SEN3003").setTemperature("76");
        // A CONNECT_STATUS message for OPU1001 with status 1 also redraws, picking up 76.
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "OPU1001", "STATUS", "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("76°F", value(row(page(a, "Home"), "Bedroom")));
    }

    @Test
    public void aSensorRowOpensItsSettingsScreenByType() throws Exception {
        controller = fromHome();
        OGTemperatureActivity a = controller.get();
        // Each entry gives the page, the sensor name, the expected settings class by simple name,
        // and the sensor uid. The hub uid extra is OPU1001 for Home rows and OPU1002 for Cabin
        // rows.
        String[][] rows = {{"Home", "Bedroom", "OGNetXThermostatSettingsActivity", "SEN3003"},
                {"Home", "Kitchen", "OGZwaveHTSensorSettingActivity", "SEN3004"},
                {"Cabin", "Cabin hall", "OGPhilioQuadSensorSettingActivity", "SEN3102"},
                {"Cabin", "Cabin porch", "OGTrioSensorSettingsActivity", "SEN3103"},
                {"Cabin", "Cabin bridge", "OGWifi433BridgeSettingsActivity", "SEN3104"}};
        for (String[] r : rows) {
            row(page(a, r[0]), r[1]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent started = shadowOf(a).getNextStartedActivity();
            // The greedy ".*\\." drops everything up to the last dot, so
            // ".temperature.OGTrioSensorSettingsActivity" becomes "OGTrioSensorSettingsActivity".
            assertEquals(r[2], started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            assertEquals(r[3], started.getStringExtra("SENSOR_UID"));
            assertEquals(r[0].equals("Home") ? "OPU1001" : "OPU1002", started.getStringExtra("OPU_UID"));
        }
    }
}
