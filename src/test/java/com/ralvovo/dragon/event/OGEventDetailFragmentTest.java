/*
 * Robolectric tests of the event detail shown in the storage tab's replay child, opened through
 * EventFlow.openEvent, which searches the results and taps a row. They check the event fields, the
 * read mark written to CloudState, the camera items and their snapshots, the stop-siren action,
 * the intent a camera item starts, and what happens when events are deleted while the detail is
 * open. The TabShadows classes in the @Config let the tab's embedded child activities run under
 * Robolectric.
 */
package com.ralvovo.dragon.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.model.EventRecord;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import sdk.client.core.CloudState;
import sdk.client.core.EventCommands;
import sdk.client.core.EventManager;

import static com.ralvovo.dragon.event.EventFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.NoSandbox.class, TabShadows.EmbeddedActivity.class})
public class OGEventDetailFragmentTest {

    @Test
    public void detailShowsTheEventMarksItReadAndShowsEachCameraWithItsSnapshot() throws Exception {
        // Row 0 of the results is event E5001; opening it sets "read" to "1" on the first event in
        // the cloud state.
        OGReplayActivity replay = openEvent(0);
        assertEquals("E5001", text(replay, R.id.eventDetail));
        assertEquals("Home", text(replay, R.id.opuDetail));
        assertEquals("Back door", text(replay, R.id.trigerDeviceDetail));
        assertEquals("Door", text(replay, R.id.trigerTypeDetail));
        assertEquals("1", ((JSONObject) CloudState.get().list("events").get(0)).get("read"));

        ListView items = replay.findViewById(R.id.eventDetailListView);
        // The event has two camera items; item 1 has a snapshot, so its row shows a bitmap and not
        // a placeholder.
        assertEquals(2, items.getAdapter().getCount());
        assertTrue(EventManager.getInstance().hasSnapshot("E5001", "CAM2002"));
        ImageView shot = items.getAdapter().getView(1, null, items).findViewById(R.id.eventItemSnapshot);
        assertTrue(shot.getDrawable() instanceof BitmapDrawable);
        assertEquals("Front door", text(items.getAdapter().getView(1, null, items), R.id.eventItemName));
    }

    @Test
    public void stopSirenSilencesTheHub() throws Exception {
        OGReplayActivity replay = openEvent(0);
        // Action bar item 0 stops the siren, which removes hub OPU1001 from the "sirens" list.
        clickItem(replay, 0);
        idle();
        assertFalse(CloudState.get().list("sirens").contains("OPU1001"));
    }

    @Test
    public void tappingACameraOpensItsRecordedClip() throws Exception {
        // Row 1 of the results is E5002, and tapping its first camera item starts the history clip
        // screen.
        OGReplayActivity replay = openEvent(1);
        ListView items = replay.findViewById(R.id.eventDetailListView);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent clip = next(replay);
        assertEquals(OGHistoryVideoActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("E5002", clip.getStringExtra("eventId"));
        assertEquals("OPU1001", clip.getStringExtra("opuId"));
        assertEquals("CAM2001", clip.getStringExtra("ipcamId"));
        assertEquals("Living room", clip.getStringExtra("ipcamName"));
        assertEquals("301", clip.getStringExtra("recordingStatus"));
        // Each boolean assertion passes a default opposite to the expected value, so it passes
        // only when the extra is present and set.
        assertTrue(clip.getBooleanExtra("hasSnapshot", false));
        assertFalse(clip.getBooleanExtra("hasMasterFragment", true));
    }

    @Test
    public void anEventDeletedMeanwhileIsToldAndLeftForTheSearch() throws Exception {
        OGReplayActivity replay = openEvent(0);
        StorageTabActivity tab = (StorageTabActivity) replay.getParent();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        EventRecord other = new EventRecord();
        other.setEventId("E5002");
        // A deleted event other than the one shown raises no dialog: the latest dialog is still
        // the same object afterwards.
        EventCommands.getInstance().deleteEvents(Collections.singletonList(other), false);
        idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        other.setEventId("E5001");
        EventCommands.getInstance().deleteEvents(Collections.singletonList(other), false);
        idle();
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is also the assertion text, so a failure prints the actual notice; it names
        // the event and who deleted it.
        assertTrue(msg, msg.startsWith("Event E5001 was deleted by Alex Morgan at "));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the notice closes the replay child and brings the search child back to the
        // front.
        assertNull(tab.getLocalActivityManager().getActivity("replay"));
        assertSame(search(tab), tab.getLocalActivityManager().getCurrentActivity());
    }
}
