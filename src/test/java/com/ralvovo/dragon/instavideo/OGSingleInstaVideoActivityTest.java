/*
 * Tests the screen that plays one friend's shared video, opened through the menu's second row. The
 * view pager must keep a single page even after a connect-status message for that device, and the
 * home button closes the screen. A share-ended notice closes it after a non-cancelable dialog, but
 * only when the notice is for the owner being watched. Pausing stops the device's media stream.
 * tearDown destroys whatever controller open() left behind.
 */
package com.ralvovo.dragon.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sdk.client.core.DeviceManager;
import sdk.client.core.InstaVideoManager;
import sdk.client.core.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class OGSingleInstaVideoActivityTest {
    private ActivityController<OGSingleInstaVideoActivity> c;

    private OGSingleInstaVideoActivity open() throws Exception {
        OGInstaVideoActivity menu = FromHome.menu().get();
        c = Robolectric.buildActivity(OGSingleInstaVideoActivity.class, FromHome.row(menu, 1)).setup();
        FromHome.idle();
        return c.get();
    }

    @After
    public void tearDown() {
        // c stays null when a test fails before open() finishes.
        if (c != null) c.pause().stop().destroy();
    }

    private int pages() {
        return ((ViewPager) c.get().findViewById(R.id.single_video_view_pager)).getAdapter().getCount();
    }

    @Test
    public void showsOnlyTheSharedVideoEvenAfterARefreshAndHomeCloses() throws Exception {
        OGSingleInstaVideoActivity a = open();
        assertEquals(1, pages());
        assertEquals(View.GONE, a.findViewById(R.id.single_video_bottom_control_layout).getVisibility());
        // A connect-status refresh for the shown device must still leave only the shared device in
        // the pager.
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "IV5001", "STATUS", "1", "TYPE", "2");
        FromHome.idle();
        assertEquals(1, pages());
        a.findViewById(R.id.home_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharingEndedForThisVideoTellsTheUserAndCloses() throws Exception {
        OGSingleInstaVideoActivity a = open();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A notice for OPU1001, which is not the share being watched, raises no dialog, so the
        // latest dialog is still the earlier one.
        InstaVideoManager.getInstance().onShareNotice("OPU1001", "U2000", false, null, null);
        FromHome.idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // The notice for OPU1002 ends this share. Its dialog cannot be cancelled, and its positive
        // button finishes the screen.
        InstaVideoManager.getInstance().onShareNotice("OPU1002", "U2000", false, null, null);
        FromHome.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The sharing session has ended.", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromHome.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseStopsTheStream() throws Exception {
        open();
        assertTrue(ServiceLocator.getInstance().isMediaStarted("IV5001"));
        // Resumes afterwards so that tearDown's pause().stop().destroy() starts from a resumed
        // activity.
        c.pause();
        assertFalse(ServiceLocator.getInstance().isMediaStarted("IV5001"));
        c.resume();
    }
}
