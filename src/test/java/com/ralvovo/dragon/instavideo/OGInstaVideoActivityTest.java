/*
 * Checks the insta-video menu reached from home: its title and rows, which row opens which screen
 * with which extras, and how a pending notice is handled on resume. The second test shows that
 * once a share notice removes the friend's share, a newly opened menu forwards straight to the
 * broadcast screen without a tap.
 */
package com.ralvovo.dragon.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.ralvovo.model.ListItem;
import com.ralvovo.utils.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdk.client.core.InstaVideoManager;

@RunWith(RobolectricTestRunner.class)
public class OGInstaVideoActivityTest {

    @Test
    public void menuOffersSharingAndEachFriendsVideoAndOpensTheChosenOne() throws Exception {
        OGInstaVideoActivity m = FromHome.menu().get();
        assertEquals("Insta video", m.getCustomActionBar().getTitle());
        ListAdapter rows = m.getList().getAdapter();
        // Row 0 is the user's own broadcast and row 1 is the friend's shared video. Other tests
        // tap rows by these positions.
        assertEquals(2, rows.getCount());
        assertEquals("Share my live video", ((ListItem) rows.getItem(0)).getTitle());
        assertEquals("View Grace's live video", ((ListItem) rows.getItem(1)).getTitle());

        // Row 1 must carry the sharer's agent uid, display name and function list as extras. The
        // menu finishes itself after starting the screen.
        Intent single = FromHome.row(m, 1);
        assertEquals(OGSingleInstaVideoActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("IV5001", single.getStringExtra("agentUid"));
        assertEquals("Grace's phone", single.getStringExtra("dispname"));
        assertEquals("audiosend,audioreceive", single.getStringExtra("function"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void firstRowOrAnEmptyListOpensTheBroadcastScreen() throws Exception {
        ActivityController<OGInstaVideoActivity> c = FromHome.menu();
        assertEquals(OGShareInstaVideoActivity.class.getName(), FromHome.row(c.get(), 0).getComponent().getClassName());

        // After this notice for OPU1002 the next menu has no friend row, so it must redirect on
        // its own as soon as it opens.
        InstaVideoManager.getInstance().onShareNotice("OPU1002", "U2000", false, null, null);
        FromHome.idle();
        OGInstaVideoActivity empty = FromHome.menu().get();
        FromHome.next(empty, OGShareInstaVideoActivity.class);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void aNoticeForAVideoNoLongerSharedOpensNothingAndIsCleared() throws Exception {
        ActivityController<OGInstaVideoActivity> c = FromHome.menu();
        // Leaves a pending notice of kind 26 whose extra names a uid that is not shared. The pause
        // and resume below make the menu read it.
        AppSession.getInstance().eventNotice = 26;
        AppSession.getInstance().noticeExtra = "U9999";
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        // The notice is reset to 0 even though nothing opened, so it does not fire again on the
        // next resume.
        assertEquals(0, AppSession.getInstance().eventNotice);
    }
}
