/*
 * Robolectric tests of the storage search form, OGStorageSearchActivity. They cover the hub,
 * camera and sensor lists with one panel open at a time, the year, month and day wheels that write
 * the end date, and the search that checks the range and starts OGQueryEventActivity. They also
 * follow the round trip through a replay child of StorageTabActivity. Picking a hub writes
 * AppConfig.selectedOpuIndex, and a valid search clears EventManager's cached list and saves the
 * range in the "date" preferences. The last test relies on TabShadows.EmbeddedActivity sending a
 * child's finish to its tab.
 */
package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.model.EventRecord;
import com.ralvovo.model.SelectableItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import sdk.client.core.AppConfig;
import sdk.client.core.EventCommands;
import sdk.client.core.EventManager;

import static com.ralvovo.dragon.event.EventFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.NoSandbox.class, TabShadows.EmbeddedActivity.class})
public class OGStorageSearchActivityTest {

    @Test
    public void formListsTheHubsWithTheirCamerasAndSensorsOnePanelOpenAtATime() throws Exception {
        OGStorageSearchActivity s = search(openStorageTab());
        ListView opus = s.findViewById(R.id.opuListView), cams = s.findViewById(R.id.IpcamListView),
                sensors = s.findViewById(R.id.sensorListView);
        // Two hubs; the first, Home, starts selected with 2 cameras and 8 sensors.
        assertEquals(2, opus.getAdapter().getCount());
        assertEquals("Home", text(s, R.id.opuText));
        assertEquals(2, cams.getAdapter().getCount());
        assertEquals(8, sensors.getAdapter().getCount());

        s.findViewById(R.id.ipcam_view).performClick();
        assertEquals(View.VISIBLE, cams.getVisibility());
        // Opening the sensor panel closes the camera panel.
        s.findViewById(R.id.sensor_view).performClick();
        assertEquals(View.GONE, cams.getVisibility());
        assertEquals(View.VISIBLE, sensors.getVisibility());
        // A camera row can still be chosen while its panel is hidden; the choice is kept on the
        // SelectableItem in the adapter.
        cams.performItemClick(null, 1, 1);
        assertTrue(((SelectableItem) cams.getAdapter().getItem(1)).isSelected());

        // Picking hub row 1 switches to Cabin, stores index 1 in AppConfig and rebuilds the camera
        // list to Cabin's single camera, Porch.
        opus.performItemClick(null, 1, 1);
        assertEquals("Cabin", text(s, R.id.opuText));
        assertEquals(1, AppConfig.selectedOpuIndex);
        assertEquals("Porch", ((SelectableItem) cams.getAdapter().getItem(0)).getName());
        assertEquals(1, cams.getAdapter().getCount());
    }

    @Test
    public void wheelsWriteTheTappedDateAndTheYearWheelWrapsWithinItsTable() throws Exception {
        OGStorageSearchActivity s = search(openStorageTab());
        s.findViewById(R.id.end_view).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.date_picker_layout).getVisibility());
        AbstractWheel year = s.findViewById(R.id.yearView), month = s.findViewById(R.id.monthView),
                day = s.findViewById(R.id.dayView);
        // Each scroll is relative, so subtracting the current index moves a wheel to an absolute
        // index: day 0 is the 1st, year 24 is 2024, month 4 is May.
        day.scroll(-day.getCurrentItem());
        year.scroll(24 - year.getCurrentItem());
        month.scroll(4 - month.getCurrentItem());
        assertEquals("2024/05/01", text(s, R.id.endText));

        // From year index 24, scrolling -25 gives -1, which wraps to 99 (2099), so the year wheel
        // cycles over indices 0 to 99.
        year.scroll(-25);
        assertEquals(99, year.getCurrentItem());
        assertEquals("2099/05/01", text(s, R.id.endText));
    }

    @Test
    public void monthWheelOnTheLastDayOfALongerMonthShowsTheChosenMonth() throws Exception {
        OGStorageSearchActivity s = search(openStorageTab());
        ((TextView) s.findViewById(R.id.endText)).setText("2024/01/31");
        s.findViewById(R.id.end_view).performClick();
        ((AbstractWheel) s.findViewById(R.id.monthView)).scroll(1);
        assertEquals("2024/02/29", text(s, R.id.endText));
    }

    @Test
    public void searchCoversWholeDaysKeepsTheRangeAndOpensTheResults() throws Exception {
        OGStorageSearchActivity s = search(openStorageTab());
        // Fills EventManager's list first, so the test can see whether a search keeps or clears
        // it.
        EventCommands.getInstance().queryEvents("OPU1001", 1, "0", "" + Long.MAX_VALUE, null, null);
        idle();
        ((ListView) s.findViewById(R.id.IpcamListView)).performItemClick(null, 0, 0);

        // An end before the start gives no intent, the end_greater_start toast and an untouched
        // cached list.
        assertNull(searchFor(s, "2024/05/02", "2024/04/30"));
        assertEquals(s.getString(R.string.end_greater_start), ShadowToast.getTextOfLatestToast());
        assertNotNull(EventManager.getInstance().getEventList());

        Intent i = searchFor(s, "2024/04/30", "2024/05/02");
        assertEquals(OGQueryEventActivity.class.getName(), i.getComponent().getClassName());
        // The extras are epoch milliseconds as strings; formatted in the default zone they span
        // 00:00:00 of the first day to 23:59:59 of the last.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        assertEquals("2024/04/30 00:00:00", f.format(new Date(Long.parseLong(i.getStringExtra("start")))));
        assertEquals("2024/05/02 23:59:59", f.format(new Date(Long.parseLong(i.getStringExtra("end")))));
        assertEquals("OPU1001", i.getStringExtra("opuId"));
        assertEquals("U1000", i.getStringExtra("ownerUid"));
        // Only camera row 0, CAM2001, was picked; with no sensor picked, the sensor extra is
        // absent.
        assertEquals(Arrays.asList("CAM2001"), i.getStringArrayListExtra("ipcamUid"));
        assertNull(i.getStringArrayListExtra("sensorUid"));
        assertEquals("OPU1001", i.getBundleExtra("search.reload.bundle").getString("opuId"));
        assertNull(EventManager.getInstance().getEventList());

        // The range and hub name are saved in the private "date" preferences, mode 0.
        SharedPreferences p = s.getSharedPreferences("date", 0);
        assertEquals(i.getStringExtra("start"), "" + p.getLong("start", 0));
        assertEquals("Home", p.getString("opuName", null));
    }

    @Test
    public void chosenEventShowsInTheTabAndLeavingItRunsTheSameSearchAgain() throws Exception {
        StorageTabActivity tab = openStorageTab();
        OGStorageSearchActivity s = search(tab);
        Intent query = searchFor(s, "2024/04/30", "2024/05/02");
        OGQueryEventActivity qe = Robolectric.buildActivity(OGQueryEventActivity.class, query).setup().get();
        idle();
        ListView list = qe.findViewById(R.id.eventQueryListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // childResult gets the tab, the child id "search", request code 1, RESULT_OK and the query
        // screen's result intent, with tabCovered wrapping that delivery.
        tabCovered(() -> childResult(tab, "search", 1, Activity.RESULT_OK, shadowOf(qe).getResultIntent()));

        // The tab is expected to hold a "replay" child carrying the chosen event E5001.
        Activity replay = tab.getLocalActivityManager().getActivity("replay");
        assertTrue(replay instanceof OGReplayActivity);
        assertEquals("E5001", ((EventRecord) replay.getIntent().getSerializableExtra("event")).getEventId());
        assertEquals("E5001", text(replay, R.id.eventDetail));

        // Finishing the replay child goes to its tab through TabShadows.EmbeddedActivity;
        // afterwards the search child starts the query screen again with the same start, and the
        // replay child is gone.
        replay.finish();
        idle();
        Intent again = next(s);
        assertEquals(OGQueryEventActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(query.getStringExtra("start"), again.getStringExtra("start"));
        assertNull(tab.getLocalActivityManager().getActivity("replay"));
    }
}
