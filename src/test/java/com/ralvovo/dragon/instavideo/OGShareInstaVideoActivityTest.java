/*
 * Exercises the broadcast screen: camera preview, switching cameras, sharing to a hub picked from
 * a popup, muting, stopping, and having no camera. setUp gives the shadow AudioRecord a source
 * that blocks about 20 ms per read, so microphone reads are paced instead of spinning. open() adds
 * the requested number of camera infos and reaches the screen through the menu's first row. It
 * then fires surfaceCreated on every registered callback by hand. tearDown reverses those steps:
 * it reports the surface destroyed, runs the activity down and clears the camera infos, so no test
 * sees the cameras of an earlier one.
 */
package com.ralvovo.dragon.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import sdk.client.core.ShareManager;

@RunWith(RobolectricTestRunner.class)
public class OGShareInstaVideoActivityTest {
    private ActivityController<OGShareInstaVideoActivity> controller;
    private OGShareInstaVideoActivity a;

    @Before
    public void setUp() {
        // Each read sleeps 20 ms and returns size, reporting the whole buffer as filled. An
        // interrupt ends the read with 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // A test that failed before open() has a null activity and nothing to tear down.
        if (a == null) return;
        // Matches the surfaceCreated calls made in open(), and runs before the activity is
        // destroyed.
        for (SurfaceHolder.Callback cb : holder().getCallbacks()) cb.surfaceDestroyed(holder());
        controller.pause().stop().destroy();
        // ShadowCamera keeps camera infos statically, so those added by open() would carry over
        // into the next test.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Returns the shadow holder of the camera surface view. The surface callbacks that the
     * activity registers are driven through it.
     */
    private org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder() {
        return shadowOf((SurfaceView) a.findViewById(R.id.camera_surface_view)).getFakeSurfaceHolder();
    }

    /** Opens the screen with the given number of phone cameras; the window creates the preview surface. */
    private void open(int cameras) throws Exception {
        // Camera ids run from 0 to cameras-1, and open(0) registers none.
        for (int i = 0; i < cameras; i++) ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        // Uses the intent started by row 0 of the real menu, so the screen receives the same
        // extras the app sends.
        controller = Robolectric.buildActivity(OGShareInstaVideoActivity.class, FromHome.row(FromHome.menu().get(), 0)).setup();
        a = controller.get();
        for (SurfaceHolder.Callback cb : holder().getCallbacks()) cb.surfaceCreated(holder());
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void pick(String name) {
        // The hub choices are TextViews inside the latest popup window. Every row whose text
        // equals name is clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(((TextView) rows.getChildAt(i)).getText().toString())) rows.getChildAt(i).performClick();
        idle();
    }

    private void share(String hub) {
        a.findViewById(R.id.share_button).performClick();
        pick(hub);
    }

    /**
     * Returns the drawable resource that the background was inflated from. Tests read button
     * states this way.
     */
    private int background(int id) { return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId(); }

    @Test
    public void previewStartsTheSessionAndSwitchCameraMovesIt() throws Exception {
        open(2);
        assertTrue(a.findViewById(R.id.share_button).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.conference_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.home_layout).getVisibility());
        // The preview opens camera 0 first. The first action bar item moves it to camera 1, which
        // needs open(2).
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ((ActionBar) a.findViewById(R.id.action_bar)).getItem(0).getView().performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aViewerJoiningStartsVideoAndAudioAndLaterViewersAreAdded() throws Exception {
        open(1);
        share("Home");
        // Sharing to Home gives session SES1001, and the buttons change to the recording and
        // unmute drawables.
        assertEquals("SES1001", ShareManager.getInstance().getSharedSession());
        assertEquals(R.drawable.insta_video_recording, background(R.id.share_button));
        assertEquals(R.drawable.insta_video_unmute, background(R.id.mute_button));
        // 1.5 s of looper time lets the indicator and stats update. The first viewer, U2000, is
        // already in the To list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewing_indicator).getVisibility());
        assertEquals("Streaming bitrate: 96.0 kbps\nTo: [U2000]", ((TextView) a.findViewById(R.id.sent_stats)).getText().toString());

        // A viewer who joins after the share began is added to the list at the next refresh.
        ShareManager.getInstance().join("U3000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Streaming bitrate: 96.0 kbps\nTo: [U2000, U3000]", ((TextView) a.findViewById(R.id.sent_stats)).getText().toString());
        // The false count for U3000 is already positive on the main thread. The true count grows
        // on another thread, so the loop polls up to 100 times at 20 ms (2 s) before asserting.
        assertTrue(ShareManager.getInstance().getSentBytes("U3000", false) > 0);
        for (int i = 0; i < 100 && ShareManager.getInstance().getSentBytes("U3000", true) == 0; i++) Thread.sleep(20);
        assertTrue(ShareManager.getInstance().getSentBytes("U2000", true) > 0);
        assertTrue(ShareManager.getInstance().getSentBytes("U3000", true) > 0);
    }

    @Test
    public void muteStopsAndRestartsTheMicrophone() throws Exception {
        open(1);
        share("Home");
        a.findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.insta_video_mute, background(R.id.mute_button));
        a.findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.insta_video_unmute, background(R.id.mute_button));
    }

    @Test
    public void shareAgainStopsTheShareAndCloses() throws Exception {
        open(1);
        share("Home");
        // A second tap on share ends it: the session is cleared, the button goes back to its share
        // drawable and the screen finishes.
        a.findViewById(R.id.share_button).performClick();
        idle();
        assertNull(ShareManager.getInstance().getSharedSession());
        assertEquals(R.drawable.insta_video_share, background(R.id.share_button));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutCameraTheErrorFreesShareButAHubWithoutSessionSharesNothing() throws Exception {
        // With no camera the share button still ends up enabled. Cabin has no session, so nothing
        // is shared and the screen stays open.
        open(0);
        assertTrue(a.findViewById(R.id.share_button).isEnabled());
        share("Cabin");
        assertNull(ShareManager.getInstance().getSharedSession());
        assertEquals(R.drawable.insta_video_share, background(R.id.share_button));
        assertFalse(a.isFinishing());
    }
}
