/*
 * Robolectric tests for the home activity, OGFamilyAppActivity. Each test starts it in one of two
 * ways: through the launcher path in AppStart (home()), or from a chosen intent under an
 * ActivityController (home(Intent)). It then drives the screen by clicking tiles, sidebar items
 * and dialog buttons, or by sending device and push messages. Checks cover which activity starts
 * next, what the pager, dialogs and toasts show, and the AppSession, AccessControl and AppConfig
 * singleton state. setUp puts that singleton state back to a known start before every test.
 */
package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.account.OGUsersActivity;
import com.ralvovo.dragon.activitytracker.OGActivityTrackerActivity;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.automation.OGAutomationActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.OGDropboxActivity;
import com.ralvovo.dragon.dispenser.OGHealthActivity;
import com.ralvovo.dragon.historylog.OGHistoryLogActivity;
import com.ralvovo.dragon.innovateCda.InnovateCdaActivity;
import com.ralvovo.dragon.instavideo.OGInstaVideoActivity;
import com.ralvovo.dragon.instavideo.OGSingleInstaVideoActivity;
import com.ralvovo.dragon.integration.echo.EchoActivity;
import com.ralvovo.dragon.integration.google.GoogleAssistantActivity;
import com.ralvovo.dragon.locator.OGLRGLocatorActivity;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.dragon.media.VideoTextureView;
import com.ralvovo.dragon.meeting.OGMeetingActivity;
import com.ralvovo.dragon.notification.OGNotificationActivity;
import com.ralvovo.dragon.rules.view.RuleListActivity;
import com.ralvovo.dragon.scene.SceneActivity;
import com.ralvovo.dragon.temperature.OGTemperatureActivity;
import com.ralvovo.dragon.VoiceControl.OGVoiceControlActivity;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.SidebarItem;
import com.ralvovo.model.Tile;
import com.ralvovo.utils.AppSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdk.client.core.ActivationMessage;
import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;
import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.PushRegistrar;
import sdk.client.core.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class OGFamilyAppActivityTest {

    @Before
    public void setUp() {
        // Resetting session, public access and the selected hub index means a test that signs out,
        // enters tour mode or moves to the second hub does not change what the next test starts
        // with.
        AppSession.getInstance().reset();
        AccessControl.setPublicAccess(false);
        AppConfig.currentOpuIndex = 0;
        // Marks the install as not new, so the new-release intro is not the first activity
        // started. newInstallIntroOpensOnce removes this key to test that path.
        prefs().putBoolean("isNewInstall", false).commit();
    }

    // ---- helpers (also used by the voice control and profile tests)

    public static android.content.SharedPreferences.Editor prefs() {
        // Returns a new editor on each call, so every caller must commit it, as setUp does.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper, so work the activity posts finishes
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static OGFamilyAppActivity home() throws Exception {
        // Goes through the manifest's launcher intent, so the cast also checks that
        // OGFamilyAppActivity is the launcher activity; any other class throws ClassCastException.
        return (OGFamilyAppActivity) AppStart.launch();
    }

    /** Home started from an intent (a push notice), kept under the test's control. */
    static ActivityController<OGFamilyAppActivity> home(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible. The
        // controller is returned so the test can later pause, resume or destroy the same instance.
        ActivityController<OGFamilyAppActivity> c = Robolectric.buildActivity(OGFamilyAppActivity.class, intent).setup();
        idle();
        return c;
    }

    static Intent notice(String identifier, String... kv) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class).putExtra("IDENTIFIER", identifier);
        // kv holds extra names and values in pairs, e.g. ("OPU_UID", "OPU1002") adds one string
        // extra. An odd count throws ArrayIndexOutOfBoundsException on the unpaired last name.
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    public static void clickSidebar(Activity home, int id) {
        ListView list = home.findViewById(R.id.sidebar_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every position whose item has the id is clicked, not only the first. Passing no view
            // still reaches the list's item click listener with the position.
            if (((SidebarItem) list.getAdapter().getItem(i)).id == id) list.performItemClick(null, i, i);
        }
    }

    static void clickTile(Activity home, int id) {
        GridView grid = home.findViewById(R.id.grid_view);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Clicks a view newly made by the adapter rather than one on screen. This relies on
            // the adapter attaching the click listener in getView, and works even when the tile is
            // scrolled out of sight.
            if (((Tile) adapter.getItem(i)).id == id) adapter.getView(i, null, grid).performClick();
        }
    }

    /**
     * Ids in adapter order; the assertions depend on the order, e.g. tile 13 sits between 4 and 6.
     */
    static List<Integer> tileIds(Activity home) {
        ListAdapter adapter = ((GridView) home.findViewById(R.id.grid_view)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((Tile) adapter.getItem(i)).id);
        return ids;
    }

    static String texts(View v) {
        // Each text is followed by '|', so contains() can match neighbouring texts together, e.g.
        // "Home|2 cameras, 8 sensors|". Views that are neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static Class<?> next(Activity a) {
        // getNextStartedActivity removes the intent it returns. Repeated calls therefore show
        // whether a later resume started anything new, and null means nothing did.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : classOf(i);
    }

    static Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A started intent naming a class missing from the test classpath fails the test
            // instead of returning null.
            throw new AssertionError(e);
        }
    }

    static String dialogText() {
        // Title and message of the newest alert dialog joined by '|', or null when no dialog is
        // recorded.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    /** Waits for the announcement the home screen loads in the background. */
    static void awaitAnnouncement() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, for the background load to set
        // announcementId. It never fails on its own; the caller's assertion reports a missing
        // announcement. The extra 20 ms and the idle let work posted to the main looper run.
        for (int i = 0; i < 200 && AppSession.getInstance().announcementId == null; i++) Thread.sleep(10);
        Thread.sleep(20);
        idle();
    }

    static ViewPager pager(Activity home) {
        return home.findViewById(R.id.viewpager);
    }

    // ---- on create

    @Test
    public void startShowsTilesAndOpuPagerFromTheCloud() throws Exception {
        OGFamilyAppActivity a = home();
        // Full tile order for a signed-in user. Compared with the public-access order in
        // publicAccessWelcomesHidesTilesAndButtonLeavesForSignIn, tiles 8, 9 and 12 are missing
        // there.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 13, 6, 7, 8, 9, 12, 5), tileIds(a));
        // Two hubs give two pager pages and a visible page indicator. The first page names its
        // hub, camera and sensor counts and plan state; the second names "Cabin".
        assertEquals(2, pager(a).getAdapter().getCount());
        assertTrue(texts(pager(a)).contains("Home|2 cameras, 8 sensors|No service plan|"));
        assertTrue(texts(pager(a)).contains("Cabin|"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.controlsPageIndicator).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.public_access_button).getVisibility());
        // With no saved token, starting home leaves a non-empty registration id.
        // savedPushTokenIsKept checks that a saved one is used unchanged.
        assertFalse(PushRegistrar.getInstance().getRegistrationId(a).isEmpty());
        assertEquals(a.findViewById(R.id.sampleText), OGApplication.getSampleText());
    }

    @Test
    public void savedPushTokenIsKept() throws Exception {
        // A token saved under "regId" in the "push" preferences file must come back as is after
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).edit().putString("regId", "R1").commit();
        OGFamilyAppActivity a = home();
        assertEquals("R1", PushRegistrar.getInstance().getRegistrationId(a));
    }

    @Test
    public void ipdListWithOneOpuHidesIndicatorAndResetsPage() throws Exception {
        OGFamilyAppActivity a = home();
        // Removes the second hub while index 1 is selected, then sends IPDLIST. The pager drops to
        // one page, the indicator hides, and the out-of-range index falls back to 0.
        DeviceCommands.getInstance().removeDevice("OPU1002", "OPU1002");
        AppConfig.currentOpuIndex = 1;
        DeviceManager.getInstance().send(new ActivationMessage("IPDLIST"));
        idle();
        assertEquals(1, pager(a).getAdapter().getCount());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.controlsPageIndicator).getVisibility());
        assertEquals(0, AppConfig.currentOpuIndex);
    }

    @Test
    public void publicAccessWelcomesHidesTilesAndButtonLeavesForSignIn() throws Exception {
        AccessControl.setPublicAccess(true);
        // An email user name takes the login path; the next test uses a digits-only name and gets
        // phone verification instead.
        prefs().putString("uname", "alex@example.com").commit();
        OGFamilyAppActivity a = home();
        assertTrue(dialogText().contains(a.getString(R.string.tour_welcome)));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 13, 6, 7, 5), tileIds(a));
        View button = a.findViewById(R.id.public_access_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(OGLoginActivity.class, classOf(login));
        // Leaving tour mode turns public access off, sets the signout preference, starts login
        // with AutoSignIn false and finishes home.
        assertFalse(login.getBooleanExtra("AutoSignIn", true));
        assertFalse(AccessControl.isPublicAccess());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("signout", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void publicAccessButtonSendsPhoneUsersToPhoneVerify() throws Exception {
        AccessControl.setPublicAccess(true);
        prefs().putString("uname", "5551234567").commit();
        OGFamilyAppActivity a = home();
        a.findViewById(R.id.public_access_button).performClick();
        assertEquals(OGPhoneVerifyActivity.class, next(a));
    }

    @Test
    public void broughtToFrontDuplicateFinishes() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        // With BROUGHT_TO_FRONT and NEW_TASK on the start intent, the new home instance is already
        // finishing by the end of setup.
        assertTrue(home(i).get().isFinishing());
    }

    // ---- push notices

    @Test
    public void cameraNoticeOpensItsVideoThenTheFlipViewThenNothing() {
        // Event E5004 on hub OPU1002 opens camera CAM2101's video. The intent carries
        // "Cabin:Porch", the "pir" function and the from-home flag, and the notice id is recorded
        // in the session.
        ActivityController<OGFamilyAppActivity> c = home(notice("EVENT_NOTICE", "EVENT_ID", "E5004", "OPU_UID", "OPU1002"));
        Intent video = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(OGVideoActivity.class, classOf(video));
        assertEquals("CAM2101", video.getStringExtra("agentUid"));
        assertEquals("Cabin:Porch", video.getStringExtra("dispname"));
        assertEquals("pir", video.getStringExtra("function"));
        assertTrue(video.getBooleanExtra("EXTRA_START_FROM_HOME", false));
        assertEquals("E5004", AppSession.getInstance().noticeId);
        // The first resume after the video opens the flip view of all cameras. The second starts
        // nothing, so one notice leads to exactly two screens.
        c.pause().resume();
        assertEquals(OGFlipMultiVideoActivity.class, next(c.get()));
        c.pause().resume();
        assertNull(next(c.get()));
    }

    @Test
    public void noticesOpenTheirScreens() {
        // Each row pairs a notice intent with the activity it should start, or null for none. Hub
        // OPU1001 goes to the flip view, while OPU9999 goes to storage.
        Object[][] cases = {
                {notice("EVENT_NOTICE", "OPU_UID", "OPU1001"), OGFlipMultiVideoActivity.class},
                {notice("EVENT_NOTICE", "OPU_UID", "OPU9999"), StorageTabActivity.class},
                {notice("CDA_NOTICE"), OGAutomationActivity.class},
                {notice("IPD_UPGRADE_NOTICE"), OGAutomationActivity.class},
                {notice("ARM_OFF_BY"), OGArmActivity.class},
                {notice("SET_ARMSTAY_ON_ACK"), OGArmActivity.class},
                {notice("OPU_OFFLINE_REMINDER"), null},
                {notice("CONF_NOTICE", "CONF_ID", "M1", "SUBJECT", "Family"), OGMeetingActivity.class},
        };
        for (Object[] k : cases) {
            // The session is reset for each row so every notice starts from an empty session. The
            // controller is destroyed before the next home starts.
            AppSession.getInstance().reset();
            ActivityController<OGFamilyAppActivity> c = home((Intent) k[0]);
            assertEquals(k[0].toString(), k[1], next(c.get()));
            c.pause().stop().destroy();
        }
        // The reset happens at the start of each row, so only the last row, the meeting notice,
        // leaves its id and subject in the session.
        assertEquals("M1", AppSession.getInstance().noticeId);
        assertEquals("Family", AppSession.getInstance().noticeExtra);
    }

    @Test
    public void meetingNoticeOpensTheMeetingOnce() {
        ActivityController<OGFamilyAppActivity> c = home(notice("CONF_NOTICE", "CONF_ID", "M1"));
        assertEquals(OGMeetingActivity.class, next(c.get()));
        c.pause().resume();
        assertNull(next(c.get()));
    }

    @Test
    public void shareNoticeOpensTheSharedVideoOnce() {
        ActivityController<OGFamilyAppActivity> c = home(notice("SHARE_NOTICE", "OPU_UID", "OPU1002", "USER_UID", "U2000"));
        Intent list = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(OGInstaVideoActivity.class, classOf(list));
        // The intent home started is run as a real activity, to check that it forwards to the
        // single shared video.
        OGInstaVideoActivity insta = Robolectric.buildActivity(OGInstaVideoActivity.class, list).setup().get();
        idle();
        assertEquals(OGSingleInstaVideoActivity.class, next(insta));
        c.pause().resume();
        assertNull(next(c.get()));
    }

    @Test
    public void backupRelinkNoticeSelectsItsOpu() {
        // Here EVENT_NOTICE is an int extra, not an IDENTIFIER string. Together with BACKUP_RELINK
        // it sets OPU1002's index, 1, at start, and the pager shows that page after the next
        // resume.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class)
                .putExtra("EVENT_NOTICE", 34).putExtra("OPU_UID", "OPU1002").putExtra("BACKUP_RELINK", "1");
        ActivityController<OGFamilyAppActivity> c = home(i);
        assertEquals(1, AppConfig.currentOpuIndex);
        c.pause().resume();
        assertEquals(1, pager(c.get()).getCurrentItem());
    }

    // ---- after sign-in

    @Test
    public void signInOpensDeviceListOrSetupWizard() throws Exception {
        AppSession.getInstance().loginResult = 1;
        OGFamilyAppActivity a = home();
        // loginResult 1 marks a fresh sign-in. Advancing the looper clock one second runs the
        // delayed follow-up, which opens the device list and clears loginResult to 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(OGDeviceListActivity.class, next(a));
        assertEquals(0, AppSession.getInstance().loginResult);

        // With both hubs removed, the same sign-in opens the setup wizard, and the pager shows the
        // no-hub text.
        DeviceCommands.getInstance().removeDevice("OPU1001", "OPU1001");
        DeviceCommands.getInstance().removeDevice("OPU1002", "OPU1002");
        AppSession.getInstance().loginResult = 1;
        ActivityController<OGFamilyAppActivity> c = home(new Intent(a, OGFamilyAppActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(InnovateCdaActivity.class, next(c.get()));
        assertTrue(texts(pager(c.get())).contains(a.getString(R.string.home_no_opu)));
    }

    @Test
    public void newInstallIntroOpensOnce() {
        // Without the key, the start is treated as a first install.
        prefs().remove("isNewInstall").commit();
        ActivityController<OGFamilyAppActivity> c = home(new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class));
        assertEquals(OGNewReleaseIntro.class, next(c.get()));
        c.pause().resume();
        assertNull(next(c.get()));
    }

    @Test
    public void announcementNoRemindIsRemembered() throws Exception {
        OGFamilyAppActivity a = home();
        awaitAnnouncement();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service notice|Maintenance on Sunday 02:00-03:00.", dialogText());
        // Pressing the positive button stores "AN1#1" as the announcement id. A second start that
        // loads the same announcement then shows no dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("AN1#1", PreferenceManager.getDefaultSharedPreferences(a).getString("USER_ANNOUNCEMENT_ID", ""));
        ShadowAlertDialog.reset();
        // Clearing the session id makes awaitAnnouncement wait for the second start's own load,
        // not return at once.
        AppSession.getInstance().announcementId = null;
        home();
        awaitAnnouncement();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- live updates

    @Test
    public void hubUpdatesRedrawPagerAndMoveToEnabledOpu() {
        ActivityController<OGFamilyAppActivity> c = home(new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class));
        DeviceCommands.getInstance().renameDevice("1", "OPU1001", "Main house");
        idle();
        // A rename alone does not redraw the pager; the CONNECT_STATUS message for the same hub
        // does.
        assertFalse(texts(pager(c.get())).contains("Main house"));
        DeviceManager.getInstance().send("CONNECT_STATUS", "DUID", "OPU1001", "STATUS", "1", "TYPE", "1");
        idle();
        assertTrue(texts(pager(c.get())).contains("Main house"));
        // ENABLE_SERVICE for OPU1002 moves the pager to its page and sets plan status "1".
        // SERVICE_CHANGED for OPU1001 then sets that hub's status to "2".
        DeviceManager.getInstance().send("PUSH_NOTICE", "VALUENAME", "ENABLE_SERVICE", "OPU_UID", "OPU1002");
        idle();
        assertEquals(1, pager(c.get()).getCurrentItem());
        assertEquals("1", DeviceManager.getInstance().findDevice("OPU1002").getPlanStatus());
        assertTrue(texts(pager(c.get())).contains(c.get().getString(R.string.home_plan_active)));
        DeviceManager.getInstance().send("PUSH_NOTICE", "VALUENAME", "SERVICE_CHANGED", "OPU_UID", "OPU1001");
        idle();
        assertEquals("2", DeviceManager.getInstance().findDevice("OPU1001").getPlanStatus());
        pager(c.get()).setCurrentItem(1);
        // Pausing copies the pager's current page into AppConfig.currentOpuIndex.
        c.pause();
        assertEquals(1, AppConfig.currentOpuIndex);
    }

    // ---- tiles

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        OGFamilyAppActivity a = home();
        // Each row is tile id, the activity it starts, and the session mode it leaves. The loop
        // sets the mode to -1 before each click, so -1 means the tile leaves the mode unchanged.
        Object[][] cases = {{1, StorageTabActivity.class, 1}, {2, OGAutomationActivity.class, 2}, {3, OGTemperatureActivity.class, -1},
                {5, OGActivityTrackerActivity.class, -1}, {6, OGLRGLocatorActivity.class, -1}, {7, OGUsersActivity.class, -1},
                {8, OGInstaVideoActivity.class, -1}, {9, OGMeetingActivity.class, -1}, {13, SceneActivity.class, -1},
                {0, OGFlipMultiVideoActivity.class, 0}};
        for (Object[] k : cases) {
            AppSession.getInstance().currentMode = -1;
            clickTile(a, (Integer) k[0]);
            assertEquals(k[1], next(a));
            assertEquals(k[2], AppSession.getInstance().currentMode);
        }
    }

    @Test
    public void videoTileOpensTheOnlyCameraDirectly() throws Exception {
        // With one hub holding one camera, the video tile opens that camera directly and waits for
        // a result. Once no hub is left, the flip view starts but finishes without opening
        // anything.
        DeviceCommands.getInstance().removeDevice("OPU1002", "OPU1002");
        DeviceCommands.getInstance().removeDevice("OPU1001", "CAM2002");
        OGFamilyAppActivity a = home();
        clickTile(a, 0);
        Intent video = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OGVideoActivity.class, classOf(video));
        assertEquals("CAM2001", video.getStringExtra("agentUid"));
        assertEquals("Home:Living room", video.getStringExtra("dispname"));
        DeviceCommands.getInstance().removeDevice("OPU1001", "OPU1001");
        shadowOf(a).clearNextStartedActivities();
        clickTile(a, 0);
        OGFlipMultiVideoActivity flip = Robolectric.buildActivity(OGFlipMultiVideoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(flip.isFinishing() && shadowOf(flip).getNextStartedActivity() == null);
    }

    @Test
    public void videoTileWithSeveralCamerasEndsOnACameraPicture() throws Exception {
        // With several cameras, the flip view finishes and hands over to the single-video screen.
        // The loop waits up to 100 × 50 ms, five seconds, for CAM2001's picture to receive a
        // frame.
        DeviceManager.getInstance().setPlan("CAM2001", 0, 0);
        OGFamilyAppActivity a = home();
        clickTile(a, 0);
        OGFlipMultiVideoActivity flip = Robolectric.buildActivity(OGFlipMultiVideoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(flip.isFinishing());
        OGVideoActivity video = Robolectric.buildActivity(OGVideoActivity.class, shadowOf(flip).getNextStartedActivity()).setup().get();
        VideoTextureView picture = video.findViewById(R.id.single_video_view_pager).findViewWithTag("CAM2001").findViewById(R.id.video_image);
        for (int i = 0; i < 100 && picture.getFrame() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(picture.getFrame());
    }

    @Test
    public void healthTileSyncsPendingSensorsOnceConnected() {
        ActivityController<OGFamilyAppActivity> c = home(new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class));
        // SEN3005 is marked sync-pending and the app is set offline. The sensor stays unsynced
        // when the health screen opens, and is synced only after the following pause, resume and
        // idle.
        CloudState.get().setValue(DeviceManager.getInstance().getSensorInfo("SEN3005"), "syncPending", "true");
        AppConfig.setConnected(false);
        clickTile(c.get(), 4);
        assertEquals(OGHealthActivity.class, next(c.get()));
        assertTrue(DeviceManager.getInstance().getSensorInfo("SEN3005").needsSync());
        c.pause();
        c.resume();
        idle();
        assertFalse(DeviceManager.getInstance().getSensorInfo("SEN3005").needsSync());
    }

    @Test
    public void demoTileEntersPublicAccessAndRestartsHome() throws Exception {
        OGFamilyAppActivity a = home();
        clickTile(a, 12);
        // Confirming the demo dialog turns on public access and marks the app offline. It restarts
        // home with NEW_TASK, CLEAR_TOP and CLEAR_TASK, and finishes this instance.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AccessControl.isPublicAccess());
        assertFalse(AppConfig.isConnected());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(OGFamilyAppActivity.class, classOf(restart));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(a.isFinishing());
    }

    // ---- sidebar

    @Test
    public void sidebarItemsOpenTheirScreens() throws Exception {
        OGFamilyAppActivity a = home();
        // Waits for the announcement first, because sidebar item 7 opens the loaded announcement's
        // page with its title.
        awaitAnnouncement();
        a.findViewById(R.id.sidebar_toggle_layout).performClick();
        assertTrue(a.findViewById(R.id.sidebar_list).isShown());
        // Each row is a sidebar item id and the activity it starts. Items 7, 8, 0 and 18 are
        // checked after the loop because they pass extras, show a dialog or add a fragment.
        Object[][] cases = {{1, OGDeviceListActivity.class}, {2, OGUsersActivity.class}, {4, OGHistoryLogActivity.class},
                {6, OGNotificationActivity.class}, {9, OGNetworkLogActivity.class}, {10, OGVoiceControlActivity.class},
                {12, EchoActivity.class}, {13, OGDeviceUpdateActivity.class}, {15, GoogleAssistantActivity.class},
                {16, RuleListActivity.class}, {17, InnovateCdaActivity.class}, {19, OGNetworkTestActivity.class}};
        for (Object[] k : cases) {
            clickSidebar(a, (Integer) k[0]);
            assertEquals(k[1], next(a));
        }
        clickSidebar(a, 7);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(OGWebViewActivity.class, classOf(web));
        assertEquals("https://example.com/announcement", web.getStringExtra("url"));
        assertEquals("Announcement", web.getStringExtra("title"));
        clickSidebar(a, 8);
        // Item 8 passes the hub of the current page, OPU1001 on page 0.
        // currentOpuAndAboutNameTheHubOnScreen moves to page 1 and expects OPU1002.
        assertEquals("OPU1001", shadowOf(a).getNextStartedActivity().getStringExtra("OPU_UID"));
        clickSidebar(a, 0);
        assertTrue(dialogText().contains("OPU1001"));
        clickSidebar(a, 18);
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void currentOpuAndAboutNameTheHubOnScreen() throws Exception {
        OGFamilyAppActivity a = home();
        pager(a).setCurrentItem(1);
        clickSidebar(a, 8);
        assertEquals("OPU1002", shadowOf(a).getNextStartedActivity().getStringExtra("OPU_UID"));
        clickSidebar(a, 0);
        assertTrue(dialogText().contains("OPU1002"));
    }

    @Test
    public void backupNeedsOwnerAndPlan() throws Exception {
        OGFamilyAppActivity a = home();
        clickSidebar(a, 14);
        // Backup is refused for OPU1001 until it has plan status "1" and a plan name; then it
        // opens Dropbox for that hub. On page 1, OPU1002, the owner-only message appears instead.
        assertTrue(dialogText().contains("back up OPU1001."));
        CameraInfo opu = DeviceManager.getInstance().findDevice("OPU1001");
        opu.setPlanStatus("1");
        opu.setPlanName("Backup");
        clickSidebar(a, 14);
        Intent dropbox = shadowOf(a).getNextStartedActivity();
        assertEquals(OGDropboxActivity.class, classOf(dropbox));
        assertEquals("OPU1001", dropbox.getStringExtra("OPU_UID"));
        pager(a).setCurrentItem(1);
        clickSidebar(a, 14);
        assertTrue(dialogText().contains(a.getString(R.string.only_owner_can_access_dropbox)));
    }

    @Test
    public void tourModeRefusesEchoAssistantInfoAndBackup() throws Exception {
        OGFamilyAppActivity a = home();
        // Public access is turned on after start. Items 12, 14, 15 and 18 then start nothing and
        // each shows the blocked toast.
        AccessControl.setPublicAccess(true);
        for (int id : new int[] {12, 14, 15, 18}) {
            clickSidebar(a, id);
            assertNull(next(a));
            assertEquals(a.getString(R.string.public_access_blocked), ShadowToast.getTextOfLatestToast());
        }
        idle();
        // Idling first makes sure no delayed "dialog" fragment from item 18 appears later.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    // ---- layout, scroll shades, destroy

    @Test
    public void layoutSizesHeaderAndGridAndShadesFollowScroll() throws Exception {
        OGFamilyAppActivity a = home();
        GridView grid = a.findViewById(R.id.grid_view);
        // The grid height is a positive multiple of 3, and the sidebar toggle is square.
        assertEquals(0, grid.getLayoutParams().height % 3);
        assertTrue(grid.getLayoutParams().height > 0);
        View toggle = a.findViewById(R.id.sidebar_toggle_button);
        assertEquals(toggle.getLayoutParams().width, toggle.getLayoutParams().height);
        // At the top of the grid the header shade is hidden and the footer shade shown. Selecting
        // the last tile scrolls down and swaps them.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.header_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer_view).getVisibility());
        grid.setSelection(grid.getCount() - 1);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.header_view).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.footer_view).getVisibility());
    }

    @Test
    public void destroyReleasesLiveMedia() {
        ActivityController<OGFamilyAppActivity> c = home(new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class));
        // Requesting CAM2001's stream starts its media. Destroying home must stop it.
        DeviceCommands.getInstance().requestStream("CAM2001", "0");
        idle();
        assertTrue(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
        c.pause().stop().destroy();
        assertFalse(ServiceLocator.getInstance().isMediaStarted("CAM2001"));
    }
}
