/*
 * Robolectric tests of the history clip screen, opened by tapping the first camera item of a
 * result event. openClip builds the clip activity from that intent and pauses and stops the tab
 * beneath it. The helpers then press play, share through the action bar popup and wait on work
 * done off the main thread. Some tests set the hub's plan status, or change a clip's length or
 * status in CloudState, before the screen opens. Other tests push private timing fields of the
 * fragment backwards through reflection, so that its stall and timeout checks fire without real
 * waiting.
 */
package com.ralvovo.dragon.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.media.VideoTextureView;
import com.ralvovo.model.EventRecord;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventCommands;
import sdk.client.core.ServiceLocator;

import static com.ralvovo.dragon.event.EventFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.NoSandbox.class, TabShadows.EmbeddedActivity.class, TabShadows.Scanner.class})
public class OGHistoryVideoFragmentTest {
    // Both fields stay null until openClip runs; the @After hook depends on that.
    private ActivityController<OGHistoryVideoActivity> clip;
    private OGHistoryVideoActivity hv;

    @Before
    public void storage() {
        // The media folder is written only while storage reads as mounted, and the shares and temp
        // files below need it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The scanner list is static and shared by all tests, so it is cleared here; that keeps
        // index 0 pointing at this test's first saved file.
        TabShadows.Scanner.scanned.clear();
    }

    /** Leaving the clip stops its watchdog timer, whose timeout toast would otherwise land in a later test. */
    @After
    public void leave() {
        // A clip that a test has already finished, as in the deletion test, is not paused again.
        if (clip != null && !hv.isFinishing()) clip.pause();
    }

    /** The clip of the event in that results row, as its camera item opens it. */
    private void openClip(int row) throws Exception {
        openClip(row, false);
    }

    /** noStatus: the event intent carries no recording status. */
    private void openClip(int row, boolean noStatus) throws Exception {
        OGReplayActivity replay = openEvent(row);
        ListView items = replay.findViewById(R.id.eventDetailListView);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent intent = next(replay);
        // The extra is removed before the activity is built, so the screen never sees a recording
        // status.
        if (noStatus) intent.removeExtra("recordingStatus");
        clip = Robolectric.buildActivity(OGHistoryVideoActivity.class, intent).setup();
        // The clip screen now covers the tab, so the tab is paused and stopped the way Android
        // would do it.
        tabController.pause().stop();
        hv = clip.get();
        idle();
    }

    /** The home hub has an event plan, and the first event's clip lasts 1.5 s. */
    private static void planAndShortClip() {
        // Plan status "1" lets the hub play clips; without it, play only shows the plan-needed
        // dialog.
        DeviceManager.getInstance().findDevice("OPU1001").setPlanStatus("1");
        JSONObject e = (JSONObject) CloudState.get().list("events").get(0);
        JSONObject item = (JSONObject) ((org.json.simple.JSONArray) e.get("items")).get(0);
        ((JSONObject) item.get("clip")).put("ms", 1500);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop polls up to 200 times, 50 ms apart, for about 10 s in total, and runs the main
        // looper after each sleep so that work posted from background threads is done.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // If the condition is still false after the last poll, the test fails here.
        assertTrue(done.getAsBoolean());
    }

    private boolean playVisible() {
        return hv.findViewById(R.id.playView).getVisibility() == View.VISIBLE;
    }

    private void share(String choice) {
        clickItem(hv, 0);
        // The share choices are shown in a popup window, and each of its children is a text row.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (choice.equals(((TextView) rows.getChildAt(i)).getText().toString())) rows.getChildAt(i).performClick();
        idle();
    }

    private Intent sent() {
        Intent chooser = next(hv);
        // Sharing always goes through the system chooser, so the intent being sent is the one
        // wrapped in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private File media() {
        return new File(Environment.getExternalStorageDirectory(), "OGFamily");
    }

    @Test
    public void clipShowsTheEventAndItsThumbnailAndNeedsAnEventPlanToPlay() throws Exception {
        openClip(0);
        ActionBar bar = hv.findViewById(R.id.action_bar);
        assertEquals("Living room", bar.getTitle());
        assertEquals("Event ID: E5001", text(hv, R.id.hisEventId));
        assertEquals("OPU: Home", text(hv, R.id.hisOpu));
        assertEquals("Trigger type: Door", text(hv, R.id.hisTriggerType));
        assertEquals(View.VISIBLE, bar.getItem(0).getView().getVisibility());
        // A frame is already drawn on the video view before play is pressed, as the event
        // thumbnail.
        assertNotNull(((VideoTextureView) hv.findViewById(R.id.historyView)).getFrame());

        hv.findViewById(R.id.playView).performClick();
        idle();
        assertEquals("A service plan for OPU1001 is needed to view recorded events.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The plan check runs before streaming, so no stream is started.
        assertFalse(ServiceLocator.getInstance().getStreamController().isStreaming());
    }

    @Test
    public void aRecordingTheHubCouldNotKeepShowsItsErrorInsteadOfPlaying() throws Exception {
        DeviceManager.getInstance().findDevice("OPU1001").setPlanStatus("1");
        // The clip of row 1 carries status "301", and the screen reports it as soon as it opens
        // and hides the share button.
        openClip(1);
        assertEquals(hv.getString(R.string.file_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, ((ActionBar) hv.findViewById(R.id.action_bar)).getItem(0).getView().getVisibility());
        hv.findViewById(R.id.playView).performClick();
        assertFalse(ServiceLocator.getInstance().getStreamController().isStreaming());
    }

    @Test
    public void playStreamsTheClipWithProgressWritesItAlongsideAndLeavingDeletesIt() throws Exception {
        planAndShortClip();
        openClip(0);
        hv.findViewById(R.id.playView).performClick();
        idle();
        assertEquals(View.GONE, hv.findViewById(R.id.playView).getVisibility());
        // The 1.5 s clip shows "0:01" as its end, and the seek bar's maximum is 1400.
        assertEquals("0:01", text(hv, R.id.end));
        assertEquals(1400, ((ProgressBar) hv.findViewById(R.id.videoSeekBar)).getMax());
        // Play shows again once playback has ended, which is the signal to stop waiting.
        waitFor(this::playVisible);
        File temp = new File(media(), "opgtmpstorage.mp4");
        // Playback also writes the stream to a temp file, and pausing the screen deletes that
        // file.
        assertTrue(temp.length() > 1000);
        assertEquals("0:00", text(hv, R.id.start));

        clip.pause();
        assertFalse(temp.exists());
    }

    @Test
    public void aClipWithNoRecordingStatusPlaysAndLeavingStopsIt() throws Exception {
        DeviceManager.getInstance().findDevice("OPU1001").setPlanStatus("1");
        openClip(0, true);
        Object fragment = hv.getSupportFragmentManager().findFragmentById(R.id.history_video_fragment);
        hv.findViewById(R.id.playView).performClick();
        idle();
        // A missing recording status does not block playback.
        assertTrue(ServiceLocator.getInstance().getStreamController().isStreaming());
        clip.pause();
        assertFalse(ServiceLocator.getInstance().getStreamController().isStreaming());
        // Pausing stops the stream, drops the fragment's playback timer and deletes the temp file.
        assertNull(ReflectionHelpers.getField(fragment, "playbackTimer"));
        assertFalse(new File(media(), "opgtmpstorage.mp4").exists());
    }

    @Test
    public void shareSnapshotSavesTheJpegAndSendsIt() throws Exception {
        openClip(0);
        share("Snapshot");
        Intent send = sent();
        assertEquals("image/jpeg", send.getType());
        assertEquals("Door event at Home", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Event ID: E5001"));
        String path = TabShadows.Scanner.scanned.get(0);
        // The saved snapshot is named with 14 digits and ".jpg" and sits in the OGFamily folder.
        assertTrue(path, path.matches(".*/OGFamily/\\d{14}\\.jpg"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void shareVideoRecordsTheClipAsksAndSendsTheSavedFile() throws Exception {
        planAndShortClip();
        openClip(0);
        share("Video");
        // While the clip is being recorded, the screen shows the generating text; the confirmation
        // dialog appears only once recording has finished.
        assertEquals(hv.getString(R.string.generating_video_clip), text(hv, R.id.savingTextView));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && hv.getString(R.string.oplink_video_sharing).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent send = sent();
        assertEquals("video/mp4", send.getType());
        String path = TabShadows.Scanner.scanned.get(0);
        // The shared video is the saved "rec" file, and the temp file is gone by then.
        assertTrue(path, path.matches(".*/OGFamily/rec\\d{14}\\.mp4"));
        assertTrue(new File(path).length() > 1000);
        assertFalse(new File(media(), "opgtmpstorage.mp4").exists());

        share("Video");
        // A second video share sends a video again without waiting for another recording.
        assertEquals("video/mp4", sent().getType());
    }

    @Test
    public void aClipStartTheHubRefusesShowsItsErrorAndBringsPlayBack() throws Exception {
        DeviceManager.getInstance().findDevice("OPU1001").setPlanStatus("1");
        JSONObject e = (JSONObject) CloudState.get().list("events").get(0);
        ((JSONObject) ((JSONObject) ((org.json.simple.JSONArray) e.get("items")).get(0)).get("clip")).put("status", "306");
        openClip(0);
        hv.findViewById(R.id.playView).performClick();
        idle();
        assertEquals(hv.getString(R.string.no_storage_disk), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(playVisible());
        assertFalse(ServiceLocator.getInstance().getStreamController().isStreaming());
    }

    @Test
    public void stalledPlaybackIsStoppedAndAnUnknownCodeShowsNoEarlierError() throws Exception {
        DeviceManager.getInstance().findDevice("OPU1001").setPlanStatus("1");
        openClip(0);
        Object fragment = hv.getSupportFragmentManager().findFragmentById(R.id.history_video_fragment);
        hv.findViewById(R.id.playView).performClick();
        idle();
        // A START_FILE_MEDIA_ACK with STATUS "304" is faked here; it shows the poor-network dialog
        // and brings play back.
        ServiceLocator.getInstance().getStreamController().send("START_FILE_MEDIA_ACK", "STATUS", "304");
        idle();
        ShadowDialog poorNetwork = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(hv.getString(R.string.fail_due_to_poor_network), ((ShadowAlertDialog) poorNetwork).getMessage().toString());
        assertTrue(playVisible());

        hv.findViewById(R.id.playView).performClick();
        // Waiting for 10 buffered frames makes sure playback is really running before the stream
        // is stopped.
        waitFor(() -> (int) ReflectionHelpers.getField(fragment, "bufferedFrames") >= 10);
        ServiceLocator.getInstance().getStreamController().stopFileMedia();
        Thread.sleep(200);
        // Moving the last frame time 8 s into the past makes the stall check fire; it stops
        // playback with no new dialog, so the poor-network dialog is still the latest.
        ReflectionHelpers.setField(fragment, "lastFrameTime", System.currentTimeMillis() - 8000);
        waitFor(this::playVisible);
        assertSame(poorNetwork, shadowOf(ShadowAlertDialog.getLatestAlertDialog()));

        hv.findViewById(R.id.playView).performClick();
        ServiceLocator.getInstance().getStreamController().stopStream();
        // Moving the request start time 25 s into the past, after the stream has stopped, makes
        // the request time out with a toast.
        ReflectionHelpers.setField(fragment, "requestStartTime", System.currentTimeMillis() - 25000);
        waitFor(() -> hv.getString(R.string.timeout_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(playVisible());
    }

    @Test
    public void anEventDeletedMeanwhileIsToldAndTheStorageTabOpens() throws Exception {
        openClip(0);
        // The tab index is set to 0 first, so the assertion below shows the deletion itself
        // switched it to 1.
        OGApplication.getInstance().getSession().selectedTab = 0;
        EventRecord e = new EventRecord();
        e.setEventId("E5001");
        EventCommands.getInstance().deleteEvents(Collections.singletonList(e), false);
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Event E5001 was deleted by Alex Morgan"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the notice finishes the clip screen and starts the storage tab again.
        assertTrue(hv.isFinishing());
        assertEquals(1, OGApplication.getInstance().getSession().selectedTab);
        assertEquals(StorageTabActivity.class.getName(), next(hv).getComponent().getClassName());
    }
}
