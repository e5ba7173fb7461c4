/*
 * Tests the live camera view: opening from the home tile or from a built intent, swiping between
 * cameras, pan, listen and talk, recording, settings, snapshots, rotation, back, stream-stop
 * overlays, plan timers, indicators, meeting notices and cleanup on stop. Work runs both on the
 * main looper and on background threads. Tests therefore mix Thread.sleep with idle() or idleFor()
 * and poll with await(). open() picks the entry point, and page() finds views in the pager page
 * tagged with the current agent uid. tearDown resets the static access and debug flags that tests
 * change.
 */
package com.ralvovo.dragon.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.conference.ConferenceManager;
import com.ralvovo.dragon.media.ad.AdLifecycleObserver;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.Tile;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.utils.NetworkState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;
import sdk.client.core.ServiceLocator;
import sdk.client.core.StreamConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OGVideoActivityTest {
    /**
     * Set by open() and null until then. tearDown checks this before running lifecycle steps.
     */
    private ActivityController<OGVideoActivity> controller;
    private OGVideoActivity activity;

    /** The media scanner of a phone: the scanned file gets a content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            // Calls the listener once for each path with that file's Uri. With a null listener
            // nothing is reported. Only tests naming this class in @Config get it.
            if (l != null) for (String p : paths) l.onScanCompleted(p, Uri.fromFile(new File(p)));
        }
    }

    @After
    public void tearDown() {
        // Skips the lifecycle steps when a test has already destroyed the activity. The access and
        // debug flags are static, so they are reset here for the next test.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        AccessControl.setPublicAccess(false);
        NetworkState.setDebugMode(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the stand-in camera's worker deliver frames until the condition holds (at most 5 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms and then idles the main looper, so results that background
        // threads post get applied before the condition is checked again.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("condition not met in time", done.getAsBoolean());
    }

    /**
     * Returns the device registered under uid. Tests change it directly before opening.
     */
    private static CameraInfo2 cam(String uid) {
        return DeviceManager.getInstance().getDevice(uid);
    }

    private static void freePlan(String... uids) {
        // Sets plan 0 with end 0 for each uid. Compare the paid-time test, whose setPlan(uid, 1,
        // expiry) shows a countdown.
        for (String uid : uids) DeviceManager.getInstance().setPlan(uid, 0, 0);
    }

    /** Opens the live view: the only camera from the home screen's video tile, others as the tile builds it. */
    private void open(String uid) throws Exception {
        open(uid, uid.equals("CAM2001"));
    }

    private void open(String uid, boolean fromHome) throws Exception {
        // External storage is reported as mounted before the activity is built.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent i;
        if (fromHome) {
            // Removes OPU1002 and CAM2002 (under OPU1001), so the home video tile has a single
            // camera to open.
            DeviceCommands().removeDevice("OPU1002", "OPU1002");
            DeviceCommands().removeDevice("OPU1001", "CAM2002");
            Activity home = AppStart.launch();
            GridView grid = home.findViewById(R.id.grid_view);
            for (int k = 0; k < grid.getAdapter().getCount(); k++) {
                if (((Tile) grid.getAdapter().getItem(k)).id == 0) grid.getAdapter().getView(k, null, grid).performClick();
            }
            // Home starts the view for a result, so its intent comes from the for-result queue.
            // The back test later checks the result returned.
            i = shadowOf(home).getNextStartedActivityForResult().intent;
        } else {
            CameraInfo2 cam = cam(uid);
            // Sets the extras the tile would: the display name is owner name, colon, camera name,
            // as in Home:Living room.
            i = new Intent(RuntimeEnvironment.getApplication(), OGVideoActivity.class)
                    .putExtra("agentUid", uid).putExtra("dispname", cam.getOpuName() + ":" + cam.getName())
                    .putExtra("function", cam.getFeatures()).putExtra("EXTRA_START_FROM_HOME", true);
        }
        controller = Robolectric.buildActivity(OGVideoActivity.class, i).setup();
        activity = controller.get();
        idle();
    }

    private View page(int id) {
        // Each pager page is tagged with its agent uid, so lookups follow the camera now shown,
        // including after a swipe changes agentUid.
        return activity.findViewById(R.id.single_video_view_pager).findViewWithTag(activity.agentUid).findViewById(id);
    }

    private <T extends View> T view(int id) {
        // Generic, so callers assign the result to the view type they need without a cast. A wrong
        // type fails at that assignment.
        return activity.findViewById(id);
    }

    private void awaitPicture() throws InterruptedException {
        VideoTextureView video = (VideoTextureView) page(R.id.video_image);
        // The picture counts as shown once the texture view holds a frame and the button bar is
        // visible.
        await(() -> video.getFrame() != null && activity.videoBtnLayout.getVisibility() == View.VISIBLE);
    }

    private void openAndWatch(String uid) throws Exception {
        freePlan(uid);
        open(uid);
        awaitPicture();
    }

    private static void tap(View v, float x, float y) {
        // Down and up at the same point 50 ms apart make a single short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int camValue(String uid, String key) {
        // Reads the camera's value for key from CloudState and parses it. A missing or non-numeric
        // value makes the test throw.
        return Integer.parseInt(CloudState.get().value(cam(uid), key));
    }

    private void grant(int code, String permission) {
        // The last permission request must be for this permission. The next started intent is
        // drained, then the grant is recorded and delivered by calling onRequestPermissionsResult
        // directly with code.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void opensCameraAndShowsItsPicture() throws Exception {
        openAndWatch("CAM2001");
        // Once the picture arrives the spinner is hidden, the title reads owner:name, and pan and
        // mic controls show for this camera.
        assertEquals(View.INVISIBLE, page(R.id.loading_spinner).getVisibility());
        assertEquals("Home:Living room", ((com.ralvovo.dragon.actionbar.ActionBar) view(R.id.action_bar)).getTitle());
        assertEquals(View.VISIBLE, view(R.id.pan_tilt_control_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.micBtn_layout).getVisibility());
    }

    @Test
    public void swipeStopsTheOldStreamAndConnectsTheNextCamera() throws Exception {
        // Both cameras are put on plan 0 before opening. Pager page 1 holds CAM2002.
        freePlan("CAM2001", "CAM2002");
        open("CAM2001", false);
        awaitPicture();
        ((ViewPager) view(R.id.single_video_view_pager)).setCurrentItem(1);
        // The swipe must stop CAM2001's media, replace the intent's function extra with CAM2002's
        // list, and request an ad keyed by activity name and uid.
        idle();
        assertEquals("CAM2002", activity.agentUid);
        assertFalse(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
        assertEquals("ir,pir", activity.getIntent().getStringExtra("function"));
        awaitPicture();
        // With CAM2002's feature list, the pan/tilt and listen controls stay hidden.
        assertEquals(View.INVISIBLE, view(R.id.pan_tilt_control_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.audioBtn_layout).getVisibility());
        assertTrue(AdLifecycleObserver.getRequests().contains("OGVideoActivity:CAM2002"));
    }

    @Test
    public void tapTogglesTheControls() throws Exception {
        openAndWatch("CAM2001");
        // Taps the centre of the page tagged CAM2001. Each tap flips the button bar between GONE
        // and VISIBLE.
        View p = page(R.id.single_video_image_relativelayout).getRootView().findViewWithTag("CAM2001");
        tap(p, p.getWidth() / 2f, p.getHeight() / 2f);
        assertEquals(View.GONE, activity.videoBtnLayout.getVisibility());
        tap(p, p.getWidth() / 2f, p.getHeight() / 2f);
        assertEquals(View.VISIBLE, activity.videoBtnLayout.getVisibility());
    }

    @Test
    public void panRepeatsWhileTheButtonIsHeld() throws Exception {
        openAndWatch("CAM2001");
        View right = view(R.id.pan_right);
        long t = SystemClock.uptimeMillis();
        // While pan_right is held, three rounds of 100 ms real time plus 300 ms looper time must
        // raise pan to at least 20.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            idleFor(300);
        }
        assertTrue(camValue("CAM2001", "pan") >= 20);
        // After UP, two further rounds must read the same pan value, which shows the repeats have
        // stopped.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(100);
        idleFor(600);
        int released = camValue("CAM2001", "pan");
        Thread.sleep(100);
        idleFor(600);
        assertEquals(released, camValue("CAM2001", "pan"));
    }

    @Test
    public void aCancelledPanGestureStopsThePan() throws Exception {
        openAndWatch("CAM2001");
        View right = view(R.id.pan_right);
        long t = SystemClock.uptimeMillis();
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // CANCEL, which a view gets when a parent takes over the gesture, must stop the repeats
        // just as UP does.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        Thread.sleep(100);
        idleFor(600);
        int cancelled = camValue("CAM2001", "pan");
        Thread.sleep(100);
        idleFor(600);
        assertEquals(cancelled, camValue("CAM2001", "pan"));
    }

    @Test
    public void micOffResumesListeningWithoutHoldingTheScreen() throws Exception {
        openAndWatch("CAM2001");
        // Granting up front lets the mic start without a permission request. Listening is turned
        // on first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.audioBtn).performClick();
        idle();
        ToggleButton mic = view(R.id.micBtn);
        mic.performClick();
        StreamConfig audio = ServiceLocator.getInstance().getAudioChannel();
        await(() -> audio.getTalkBytes("CAM2001") > 0);
        // Turning the mic off must return within 2.5 s. Listening must then be playing again on an
        // open socket, with the mic unchecked.
        long off = System.currentTimeMillis();
        mic.performClick();
        idle();
        assertTrue(System.currentTimeMillis() - off < 2500);
        await(() -> AudioEngine.Player.getInstance().isPlaying() && audio.hasSocket("CAM2001"));
        assertFalse(mic.isChecked());
    }

    @Test
    public void listenPlaysTheCameraSoundUntilTurnedOff() throws Exception {
        openAndWatch("CAM2001");
        StreamConfig audio = ServiceLocator.getInstance().getAudioChannel();
        view(R.id.audioBtn).performClick();
        idle();
        assertTrue(AudioEngine.Player.getInstance().isPlaying());
        assertTrue(audio.hasSocket("CAM2001"));
        view(R.id.audioBtn).performClick();
        idle();
        assertFalse(AudioEngine.Player.getInstance().isPlaying());
        assertFalse(audio.hasSocket("CAM2001"));
    }

    @Test
    public void talkIsGuardedAndStartsAfterTheMicPermission() throws Exception {
        openAndWatch("CAM2001");
        ToggleButton mic = view(R.id.micBtn);
        // With public access set, the talk tap is refused. Without the permission, the tap
        // requests RECORD_AUDIO and stays unchecked until grant() delivers code 1122.
        AccessControl.setPublicAccess(true);
        mic.performClick();
        assertFalse(mic.isChecked());
        AccessControl.setPublicAccess(false);
        mic.performClick();
        assertFalse(mic.isChecked());
        grant(1122, Manifest.permission.RECORD_AUDIO);
        StreamConfig audio = ServiceLocator.getInstance().getAudioChannel();
        await(() -> audio.getTalkBytes("CAM2001") > 0);
        assertTrue(mic.isChecked());
    }

    @Test
    public void busyTalkChannelDisablesTheAudioButtons() throws Exception {
        openAndWatch("CAM2001");
        // With talkStatus 2, the listen tap must disable both audio buttons and show the
        // channel-occupied text.
        CloudState.get().setValue(cam("CAM2001"), "talkStatus", "2");
        view(R.id.audioBtn).performClick();
        await(() -> !view(R.id.micBtn).isEnabled());
        assertFalse(view(R.id.audioBtn).isEnabled());
        TextView status = view(R.id.audio_status_text);
        assertEquals(activity.getString(R.string.audio_channel_is_occupied), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    @Config(shadows = ScannerShadow.class)
    public void recordingStopsAt30SecondsAndOffersToShareTheClip() throws Exception {
        openAndWatch("CAM2001");
        ToggleButton rec = view(R.id.recordBtn);
        // Without storage permission the first tap only requests it (code 1123). After the grant,
        // recording starts and the timer shows.
        rec.performClick();
        assertFalse(rec.isChecked());
        grant(1123, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(rec.isChecked());
        assertEquals(View.VISIBLE, view(R.id.videoRecTimeText).getVisibility());
        // After one real second of frames, 31 s of looper time passes the 30 s limit, and
        // recording must stop by itself.
        Thread.sleep(1000);
        idleFor(31000);
        assertFalse(rec.isChecked());
        String sharing = activity.getString(R.string.oplink_video_sharing);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sharing.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The latest toast's text is the clip's path, and the file must begin with the four bytes
        // AVCW.
        File clip = new File(ShadowToast.getTextOfLatestToast().toString());
        try (DataInputStream in = new DataInputStream(new FileInputStream(clip))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            assertEquals("AVCW", new String(magic, "US-ASCII"));
        }
        // Accepting the dialog starts a chooser wrapping an ACTION_SEND of type video/mp4, whose
        // stream is the Uri that ScannerShadow reported.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // After sharing, the stream must start again. Once paused and stopped, a further 500 ms
        // must show no toast.
        await(() -> ServiceLocator.getInstance().isMediaStarted("CAM2001"));
        ShadowToast.reset();
        controller.pause().stop();
        Thread.sleep(500);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The phone has an H.264 encoder, so the live view records with VideoRecorder. */
    private static void addAvcEncoder() {
        // Registers one encoder, avc.encoder, for H.264 at 1920x1080 with flexible YUV420 input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    @Test
    public void phoneEncoderRecordsAnMp4AndAFailedStartLeavesNoTimer() throws Exception {
        addAvcEncoder();
        openAndWatch("CAM2001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ToggleButton rec = view(R.id.recordBtn);
        // Record, wait 1 s and stop. The first path passed to the media scanner is the saved clip.
        rec.performClick();
        Thread.sleep(1000);
        idle();
        rec.performClick();
        File clip = new File(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(clip.length() > 0);
        File dir = clip.getParentFile();
        // Waits 1.1 s so the next clip's name differs from the first, then turns the
        // yyyyMMddHHmmss names for now and the next 19 seconds into .mp4 directories. The next
        // start then fails and must leave the button unchecked and the timer hidden.
        Thread.sleep(1100);
        long now = System.currentTimeMillis();
        for (int s = 0; s < 20; s++) {
            String name = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(new java.util.Date(now + s * 1000L));
            assertTrue(new File(dir, name + ".mp4").mkdirs());
        }
        rec.performClick();
        assertFalse(rec.isChecked());
        assertEquals(View.INVISIBLE, view(R.id.videoRecTimeText).getVisibility());
    }

    @Test
    public void settingsPanelsSendTheirValuesAndKeepThemOnTheCamera() throws Exception {
        openAndWatch("CAM2001");
        // Each row holds the settings-dialog item, its seek bar and the value the camera starts
        // with. keys holds the matching CloudState key at the same index.
        int[][] panels = {{R.id.settings_wdr, R.id.wdr_seek_bar, 40}, {R.id.settings_motion, R.id.sensitivity_seek_bar, 50},
                {R.id.settings_sound, R.id.sound_sensitivity_seek_bar, 30}, {R.id.settings_impact, R.id.impact_seek_bar, 20}};
        String[] keys = {"wdr", "motionSensitivity", "soundSensitivity", "impact"};
        for (int i = 0; i < panels.length; i++) {
            view(R.id.setBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(panels[i][0]).performClick();
            SeekBar bar = view(panels[i][1]);
            assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
            assertEquals(panels[i][2], bar.getProgress());
            // Setting 77 and ending the drag sends the value. Reopening the panel after hiding it
            // must show 77 again.
            bar.setProgress(77);
            activity.onStopTrackingTouch(bar);
            idle();
            assertEquals(77, camValue("CAM2001", keys[i]));
            ((View) bar.getParent()).setVisibility(View.GONE);
            view(R.id.setBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(panels[i][0]).performClick();
            assertEquals(77, bar.getProgress());
        }
        view(R.id.setBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_resolution).performClick();
        ListView list = view(R.id.single_select_list);
        // The resolution list has four choices with index 1 checked. Picking index 3 must set
        // function to 8- both on the device and in CloudState.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(null, 3, 3);
        idle();
        assertEquals("8-", cam("CAM2001").getFunction());
        assertEquals("8-", CloudState.get().value(cam("CAM2001"), "function"));
    }

    @Test
    public void sirenItemSavesASnapshotAndSwitchListsStoredOnes() throws Exception {
        openAndWatch("CAM2001");
        view(R.id.action_bar_siren).performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The toast ends with the saved file's path, taken from its first slash. The switch button
        // then lists exactly one stored snapshot.
        File saved = new File(toast.substring(toast.indexOf('/')));
        assertTrue(saved.length() > 0);
        Button sw = view(R.id.switchBtn);
        assertTrue(sw.isEnabled());
        sw.performClick();
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "port")
    public void rotationShowsTheCallButtonInLandscapeOnly() throws Exception {
        openAndWatch("CAM2001");
        assertEquals(View.GONE, view(R.id.callBtn_layout).getVisibility());
        // Starts in portrait with the call button hidden. Landscape shows it and hides the tab bar
        // and the wifi indicator, and going back to portrait reverses this.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, view(R.id.callBtn_layout).getVisibility());
        // Registers a resolvable dialer, so tapping call can start ACTION_DIAL.
        android.content.pm.ResolveInfo dialer = new android.content.pm.ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "phone";
        dialer.activityInfo.name = "phone.Dialer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), dialer);
        view(R.id.callBtn).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(View.GONE, view(R.id.tab_bar).getVisibility());
        assertEquals(View.GONE, view(R.id.wifi_layout).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.GONE, view(R.id.callBtn_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tab_bar).getVisibility());
    }

    @Test
    public void backStopsARecordingFirstThenReturnsTheCamera() throws Exception {
        openAndWatch("CAM2001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.recordBtn).performClick();
        // The first back press only stops the recording. The second finishes with RESULT_OK and
        // the camera uid in AGENT_UID.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(((ToggleButton) view(R.id.recordBtn)).isChecked());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("CAM2001", shadowOf(activity).getResultIntent().getStringExtra("AGENT_UID"));
    }

    @Test
    public void streamStopCodesShowTheirOverlays() throws Exception {
        openAndWatch("CAM2001");
        // Pairs each stop code with its overlay: 311 and 5435 show subscribe, 312 and 5314 show
        // the ack-error button tagged with the code, and 308 shows reload plus the offline toast.
        int[] codes = {311, 5435, 312, 5314, 308};
        int[] shown = {R.id.subscribe_button, R.id.subscribe_button, R.id.mediaAckErrorBtn, R.id.mediaAckErrorBtn, R.id.reload_button};
        for (int i = 0; i < codes.length; i++) {
            ServiceLocator.getInstance().endMedia("CAM2001", codes[i]);
            idle();
            assertEquals(View.VISIBLE, page(shown[i]).getVisibility());
            if (shown[i] == R.id.mediaAckErrorBtn) assertEquals(codes[i] == 312 ? 312 : 5314, page(shown[i]).getTag(R.id.media_ack_error));
            if (codes[i] == 308) assertEquals(activity.getString(R.string.video_err_offline), ShadowToast.getTextOfLatestToast());
            // Subscribe is hidden by hand and reload is tapped. Each round waits for a frame and
            // for its overlay to hide before trying the next code.
            page(R.id.subscribe_button).setVisibility(View.INVISIBLE);
            page(R.id.reload_button).performClick();
            VideoTextureView video = (VideoTextureView) page(R.id.video_image);
            int overlay = shown[i];
            await(() -> video.getFrame() != null && page(overlay).getVisibility() == View.INVISIBLE);
        }
    }

    @Test
    public void mediaThatStopsSilentlyTimesOutToTheReloadButton() throws Exception {
        openAndWatch("CAM2001");
        ServiceLocator.getInstance().stopMedia("CAM2001");
        // A stop with no code must show reload only once START_TIMEOUT_MS of looper time has
        // passed.
        idleFor(com.ralvovo.dragon.service.ServiceManager.START_TIMEOUT_MS);
        assertEquals(View.VISIBLE, page(R.id.reload_button).getVisibility());
        page(R.id.reload_button).performClick();
        awaitPicture();
        assertEquals(View.INVISIBLE, page(R.id.reload_button).getVisibility());
    }

    @Test
    public void paidServiceTimeCountsDownAndPausesTheVideo() throws Exception {
        // Plan 1 ending 10 minutes from now shows a timer of 00:10:00 or under. Ten looper minutes
        // later media stops and subscribe shows, and another ten bring up reload.
        DeviceManager.getInstance().setPlan("CAM2001", 1, System.currentTimeMillis() + 600000);
        open("CAM2001");
        awaitPicture();
        TextView time = view(R.id.serviceTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString().matches("00:0\\d:\\d\\d|00:10:00"));
        idleFor(600000);
        assertFalse(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
        assertEquals(View.VISIBLE, page(R.id.subscribe_button).getVisibility());
        idleFor(600000);
        assertEquals(View.VISIBLE, page(R.id.reload_button).getVisibility());
    }

    @Test
    public void cameraOutsideServicePlansStreamsWithoutATimer() throws Exception {
        // CAM2002 gets no plan here and keeps streaming with no timer. Swiping to page 0 must then
        // bring up the subscribe overlay.
        open("CAM2002", false);
        awaitPicture();
        idleFor(2000);
        assertTrue(ServiceLocator.getInstance().isMediaStarted("CAM2002"));
        assertEquals(View.INVISIBLE, page(R.id.subscribe_button).getVisibility());
        ((ViewPager) view(R.id.single_video_view_pager)).setCurrentItem(0);
        await(() -> page(R.id.subscribe_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void indicatorsShowWifiSignalAndBroadcast() throws Exception {
        // The broadcast flag set before opening shows its indicator. The wifi icon must be the
        // SIGNAL_ICONS entry for getSignalLevel(70, 5). After wifiStrength -60 and a new wifi
        // request, the wifi layout is hidden.
        DeviceCommands().setBroadcast("CAM2001", "1");
        openAndWatch("CAM2001");
        assertEquals(View.VISIBLE, view(R.id.wifi_layout).getVisibility());
        int level = com.ralvovo.utils.NetworkUtils.getSignalLevel(70, 5);
        assertEquals(sdk.client.core.WifiConfigManager.SIGNAL_ICONS[level],
                shadowOf(((android.widget.ImageView) view(R.id.wifi_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, view(R.id.broadcast_indicator).getVisibility());
        CloudState.get().setValue(cam("CAM2001"), "wifiStrength", "-60");
        com.ralvovo.utils.MediaUtils.requestWifiInfo("CAM2001", false);
        idle();
        assertEquals(View.GONE, view(R.id.wifi_layout).getVisibility());
    }

    /**
     * Shorthand for the DeviceCommands singleton, used to change devices and flags before opening.
     */
    private static sdk.client.core.DeviceCommands DeviceCommands() {
        return sdk.client.core.DeviceCommands.getInstance();
    }

    @Test
    public void meetingAndConnectionNoticesStopTheVideo() throws Exception {
        // A running meeting hides the listen button. Notifying 1 must stop media, end the meeting
        // and clear the room, and a later connect status for the camera starts media again.
        NettouchManager.getInstance().startMeeting("M1", "U1000", true);
        openAndWatch("CAM2001");
        assertEquals(View.GONE, view(R.id.audioBtn_layout).getVisibility());
        OGApplication.getInstance().getObservable().notifyObservers(1);
        assertFalse(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
        assertFalse(NettouchManager.hasInstance());
        assertNull(ConferenceManager.getInstance().getRoom());
        awaitPicture();
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "CAM2001", "STATUS", "1", "TYPE", "2");
        idle();
        assertTrue(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
    }

    @Test
    public void demoCameraPlaysItsMockVideoAndCannotRecord() throws Exception {
        // The demo- uid, with public access on, makes open() build the intent by hand. The page
        // shows the mock-video view, there is no siren item, and record shows no timer.
        cam("CAM2002").setAgentUid("demo-CAM2002");
        AccessControl.setPublicAccess(true);
        open("demo-CAM2002");
        assertNull(view(R.id.action_bar_siren));
        assertEquals(View.VISIBLE, page(R.id.video_image_mock_video).getVisibility());
        assertEquals(View.GONE, page(R.id.video_image).getVisibility());
        view(R.id.recordBtn).performClick();
        assertEquals(View.INVISIBLE, view(R.id.videoRecTimeText).getVisibility());
    }

    @Test
    public void debugModeShowsStreamStatistics() throws Exception {
        // In debug mode, about 1.5 s after the picture appears, the statistics text contains fps
        // and the debug label reads Sm/S.
        NetworkState.setDebugMode(true);
        openAndWatch("CAM2001");
        Thread.sleep(500);
        idleFor(1000);
        assertTrue(((TextView) view(R.id.video_statistics_text)).getText().toString().contains("fps"));
        assertEquals("Sm/S", ((TextView) view(R.id.debugText)).getText().toString());
    }

    @Test
    public void stopReleasesTheStreamAudioAndListeners() throws Exception {
        openAndWatch("CAM2001");
        view(R.id.audioBtn).performClick();
        idle();
        // Stopping must remove at least two DeviceManager observers. Destroying must leave the
        // application observable with none.
        int observers = DeviceManager.getInstance().countObservers();
        controller.pause().stop();
        assertFalse(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
        assertFalse(ServiceLocator.getInstance().getAudioChannel().hasSocket("CAM2001"));
        assertFalse(AudioEngine.Player.getInstance().isPlaying());
        assertTrue(DeviceManager.getInstance().countObservers() <= observers - 2);
        controller.destroy();
        assertEquals(0, OGApplication.getInstance().getObservable().countObservers());
    }
}
