/*
 * Robolectric tests of the event query result screen, OGQueryEventActivity. They check what each
 * row shows and that the tapped event is handed back as the activity result. They also cover
 * loading the next page at the list end, querying again on a SERVICE_POLICY message, and selecting
 * and deleting events in edit mode. Edit must stay off with no loaded list, on a second hub or
 * under public access. The tests share state through the singletons CloudState, EventManager,
 * DeviceManager, AppConfig and AccessControl, and idle() sits between an action and the assertions
 * that depend on its later effects.
 */
package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.EventRecord;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventManager;

import static com.ralvovo.dragon.event.EventFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.NoSandbox.class, TabShadows.EmbeddedActivity.class})
public class OGQueryEventActivityTest {

    private static ListView list(Activity qe) {
        return qe.findViewById(R.id.eventQueryListView);
    }

    // Builds row i from the adapter with no recycled view, so a row can be read or clicked without
    // a layout pass; each call makes a new view, so the same index asked for twice gives two
    // separate views.
    private static View row(Activity qe, int i) {
        return list(qe).getAdapter().getView(i, null, list(qe));
    }

    @Test
    public void resultsShowReasonTimeAndUnreadDotAndTheTappedEventGoesBack() throws Exception {
        OGQueryEventActivity qe = openResults();
        assertEquals("Home", text(qe, R.id.opuName));
        assertEquals(3, list(qe).getAdapter().getCount());
        View first = row(qe, 0), last = row(qe, 2);
        assertEquals("Door", text(first, R.id.sensorType));
        assertEquals("2024-05-02 08:15:00", text(first, R.id.trigerTime));
        // The first row's red status image is visible and the second's is INVISIBLE, which hides
        // it but keeps its space in the row.
        assertEquals(View.VISIBLE, first.findViewById(R.id.redStatusImage).getVisibility());
        assertEquals(View.INVISIBLE, row(qe, 1).findViewById(R.id.redStatusImage).getVisibility());
        assertEquals("Motion...", text(last, R.id.sensorType));
        // Outside edit mode the row check box is GONE, not just hidden.
        assertEquals(View.GONE, first.findViewById(R.id.eventCheckBox).getVisibility());

        // Taps the third row (position 2, id 2); the screen is expected to set RESULT_OK with that
        // event under "event" and "event item" under "from", and finish.
        list(qe).performItemClick(last, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(qe).getResultCode());
        Intent back = shadowOf(qe).getResultIntent();
        assertEquals("E5003", ((EventRecord) back.getSerializableExtra("event")).getEventId());
        assertEquals("event item", back.getStringExtra("from"));
        assertTrue(qe.isFinishing());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPageAndAServicePolicyQueriesAgain() throws Exception {
        JSONArray events = CloudState.get().list("events");
        // Adds 21 copies of the third event with ids E60 to E620 and times 10:00 to 10:20, so the
        // cloud holds 3 + 21 = 24 events.
        for (int i = 0; i < 21; i++) {
            JSONObject e = (JSONObject) ((JSONObject) events.get(2)).clone();
            e.put("id", "E6" + i);
            e.put("time", String.format("2024-05-01 10:%02d:00", i));
            events.add(e);
        }
        OGQueryEventActivity qe = openResults();
        // The first page stops at 20 of the 24.
        assertEquals(20, list(qe).getAdapter().getCount());
        // The list's scroll listener is read from the ListView field mOnScrollListener so the test
        // can call it directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list(qe), "mOnScrollListener");
        // First visible row 12 plus 8 visible rows reaches the total of 20, so the last loaded row
        // counts as on screen.
        scroll.onScroll(list(qe), 12, 8, 20);
        scroll.onScrollStateChanged(list(qe), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(qe.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        idle();
        // The second page adds the remaining 4 rows: 20 + 4 = 24.
        assertEquals(24, list(qe).getAdapter().getCount());

        // Removing one event leaves 23 in the cloud, so the query run after the message must
        // report a total of 23 while showing a fresh first page of 20.
        events.remove(0);
        DeviceManager.getInstance().send("SERVICE_POLICY", "AGENT_UID", "OPU1001");
        idle();
        assertEquals(20, list(qe).getAdapter().getCount());
        assertEquals(23, EventManager.getInstance().getEventList().getTotalCount());
    }

    @Test
    public void ownerSelectsEventsInEditModeAndDeletesThemAfterConfirming() throws Exception {
        OGQueryEventActivity qe = openResults();
        ActionBar bar = qe.findViewById(R.id.action_bar);
        assertTrue(bar.getItem(0).getView().isEnabled());
        // clickItem on item 0, enabled for this hub, is expected to turn on edit mode and show the
        // delete bar.
        clickItem(qe, 0);
        assertTrue(EventManager.getInstance().isEditMode());
        assertEquals(View.VISIBLE, qe.findViewById(R.id.deleteLayout).getVisibility());
        CheckBox all = qe.findViewById(R.id.select_all_event);
        assertTrue(all.isShown());

        // Deleting with nothing checked and confirming only shows the please_checked toast.
        qe.findViewById(R.id.delQueryEventBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(qe.getString(R.string.please_checked), ShadowToast.getTextOfLatestToast());

        CheckBox box = row(qe, 1).findViewById(R.id.eventCheckBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        // One of three rows checked: the count reads 1 and select-all stays unchecked.
        box.performClick();
        assertEquals("1 selected", text(qe, R.id.selected_event_number));
        assertFalse(all.isChecked());
        all.performClick();
        assertEquals("3 selected", text(qe, R.id.selected_event_number));
        assertEquals(3, EventManager.getInstance().selectedEvents.size());

        qe.findViewById(R.id.delQueryEventBtn).performClick();
        // Cancelling the dialog also empties EventManager.selectedEvents.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, EventManager.getInstance().selectedEvents.size());
        // Checks only the first row and confirms; after idle, edit mode ends, the delete bar hides
        // and E5002 heads the two rows left.
        row(qe, 0).findViewById(R.id.eventCheckBox).performClick();
        qe.findViewById(R.id.delQueryEventBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertFalse(EventManager.getInstance().isEditMode());
        assertEquals(2, list(qe).getAdapter().getCount());
        assertEquals(View.GONE, qe.findViewById(R.id.deleteLayout).getVisibility());
        assertEquals("E5002", ((EventRecord) list(qe).getAdapter().getItem(0)).getEventId());
    }

    @Test
    public void editBeforeAnyListHasLoadedLeavesEditModeOff() throws Exception {
        Intent query = searchFor(search(openStorageTab()), "2024/04/30", "2024/05/02");
        // The connection is turned off before the activity is built, so no list loads.
        AppConfig.setConnected(false);
        OGQueryEventActivity qe = Robolectric.buildActivity(OGQueryEventActivity.class, query).setup().get();
        clickItem(qe, 0);
        assertFalse(EventManager.getInstance().isEditMode());
        assertEquals(View.GONE, qe.findViewById(R.id.deleteLayout).getVisibility());
    }

    @Test
    public void editIsOffForAnotherOwnersHubAndAbsentInPublicAccess() throws Exception {
        OGStorageSearchActivity s = search(openStorageTab());
        ((ListView) s.findViewById(R.id.opuListView)).performItemClick(null, 1, 1);
        Intent cabin = searchFor(s, "2024/04/30", "2024/05/02");
        OGQueryEventActivity qe = Robolectric.buildActivity(OGQueryEventActivity.class, cabin).setup().get();
        idle();
        assertFalse(((ActionBar) qe.findViewById(R.id.action_bar)).getItem(0).getView().isEnabled());
        assertEquals(1, list(qe).getAdapter().getCount());

        // Public access is a static switch; with it on, the action bar has no item 0.
        AccessControl.setPublicAccess(true);
        try {
            qe = Robolectric.buildActivity(OGQueryEventActivity.class, cabin).setup().get();
            assertNull(((ActionBar) qe.findViewById(R.id.action_bar)).getItem(0));
        } finally {
            // Reset in finally so the static switch cannot leak into later tests.
            AccessControl.setPublicAccess(false);
        }
    }
}
