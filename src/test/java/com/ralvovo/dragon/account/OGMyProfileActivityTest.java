/*
 * Robolectric tests for the profile screen opened from the home screen's sidebar, covering its
 * editor, sign-out, and the sign-in that follows. setUp resets the session, marks the install as
 * not new, builds home, and fetches the profile once so the app holds a copy. It then changes the
 * first name in the cloud so the tests can tell fresh data from older data. open() replays the
 * sidebar click, checks home's request code, and builds the profile activity from that intent; the
 * intent kept in opened is later used to return the profile screen's result to home.
 */
package com.ralvovo.dragon.account;

import static com.ralvovo.dragon.OGFamilyAppActivityTest.clickSidebar;
import static com.ralvovo.dragon.OGFamilyAppActivityTest.home;
import static com.ralvovo.dragon.OGFamilyAppActivityTest.idle;
import static com.ralvovo.dragon.OGFamilyAppActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nestlabs.sdk.NestAPI;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.OGLoginActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.nest.NestManager;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.UserProfile;
import com.ralvovo.utils.AppSession;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.client.core.ActivationMessage;
import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;
import sdk.client.core.ProfileManager;

@RunWith(RobolectricTestRunner.class)
public class OGMyProfileActivityTest {
    private OGFamilyAppActivity home;
    private ShadowActivity.IntentForResult opened;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        AccessControl.setPublicAccess(false);
        AppSession.getInstance().reset();
        // The preference is written before home() runs, so home is built with it already set.
        prefs().putBoolean("isNewInstall", false).commit();
        home = home();
        ProfileManager.getInstance().getProfile();
        idle();
        // changed in the cloud after the app cached the profile
        ((JSONObject) CloudState.get().section("account").get("profile")).put("firstName", "Alexandra Catherine");
    }

    /** My profile as the home screen's sidebar item 5 opens it (request 1000). */
    private ActivityController<OGMyProfileActivity> open() {
        clickSidebar(home, 5);
        opened = shadowOf(home).getNextStartedActivityForResult();
        // Home starts the profile screen for result 1000, and Robolectric also records that start
        // in its plain started list, so that entry is popped as well; otherwise later
        // getNextStartedActivity calls on home would return it instead of the login intent.
        assertEquals(1000, opened.requestCode);
        shadowOf(home).getNextStartedActivity();
        ActivityController<OGMyProfileActivity> c = Robolectric.buildActivity(OGMyProfileActivity.class, opened.intent).setup();
        idle();
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFreshProfileAndRefreshesOnProfileMessages() {
        ActivityController<OGMyProfileActivity> c = open();
        OGMyProfileActivity mp = c.get();
        // The label ends in a space, and the first name from the cloud is cut to 15 characters
        // plus "...", so the screen shows the changed value rather than the earlier one.
        assertEquals("Your account is ", text(mp, R.id.your_account));
        assertEquals("5551234567", text(mp, R.id.phone_num));
        assertEquals("Alexandra Cathe...", text(mp, R.id.first_name_text));
        assertEquals("Morgan", text(mp, R.id.last_name_text));
        assertEquals("alex@example.com", text(mp, R.id.email_addr_text));
        // With the e-mail unchanged, the status view is hidden and the subscription row is shown;
        // the e-mail change test expects the reverse.
        assertEquals(View.GONE, mp.findViewById(R.id.email_status).getVisibility());
        assertEquals(View.VISIBLE, mp.findViewById(R.id.subView).getVisibility());
        assertEquals("Subscribed", text(mp, R.id.event_email));
        // updateProfile with field 2 sets the last name, and the screen shows the change once the
        // looper runs.
        ProfileManager.getInstance().updateProfile(2, "Lee");
        idle();
        assertEquals("Lee", text(mp, R.id.last_name_text));
        c.pause();
        // Pausing the screen writes the e-mail into the default shared preferences.
        assertEquals("alex@example.com", PreferenceManager.getDefaultSharedPreferences(mp).getString("email", ""));
    }

    @Test
    public void mergedNameFormLeavesTheProfileAlone() {
        clickSidebar(home, 5);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<OGMyProfileActivity> c = Robolectric.buildActivity(OGMyProfileActivity.class, intent).create();
        // Hiding the last-name row before start puts the screen in its merged layout, where the
        // first-name line carries both names.
        c.get().findViewById(R.id.lastView).setVisibility(View.GONE);
        c.start().resume().visible();
        idle();
        // A PROFILE activation message makes the screen refresh; the merged line reads "Morgan
        // Alexandr...", the last name, a space and the first name cut to 15 characters in all,
        // while the stored profile keeps the two names apart.
        ProfileManager.getInstance().send(new ActivationMessage("PROFILE"));
        idle();
        assertEquals("Morgan Alexandr...", text(c.get(), R.id.first_name_text));
        UserProfile p = ProfileManager.getInstance().getProfile();
        assertEquals("Alexandra Catherine", p.getFirstName());
        assertEquals("Morgan", p.getLastName());
    }

    @Test
    public void rowsOpenTheEditorWhichSavesThroughProfileManager() {
        OGMyProfileActivity mp = open().get();
        // Each pair is a row and the edittype it must pass; values lists what the editor opens
        // with, and the password row opens empty.
        int[][] rows = {{R.id.firstView, 1}, {R.id.lastView, 2}, {R.id.subView, 4}, {R.id.pwdView, 5}};
        String[] values = {"Alexandra Catherine", "Morgan", "All events", ""};
        Intent edit = null;
        for (int i = 0; i < rows.length; i++) {
            mp.findViewById(rows[i][0]).performClick();
            edit = shadowOf(mp).getNextStartedActivity();
            assertEquals(OGMyProfileEditActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(rows[i][1], edit.getIntExtra("edittype", 0));
            assertEquals(values[i], edit.getStringExtra("value"));
            assertTrue(edit.getSerializableExtra("profile") instanceof UserProfile);
        }
        // After the loop, edit holds the password row's intent, whose title is Change password.
        assertEquals("Change password", edit.getStringExtra("title"));
        OGMyProfileEditActivity editor = Robolectric.buildActivity(OGMyProfileEditActivity.class, edit).setup().get();
        // Saving an empty password leaves the editor open.
        editor.findViewById(R.id.profile_edit_save).performClick();
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.profile_edit_value)).setText("s3cret!");
        editor.findViewById(R.id.profile_edit_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The saved password reaches the account section in the cloud.
        assertEquals("s3cret!", CloudState.get().section("account").get("password"));
    }

    @Test
    public void changedEmailAsksForVerification() {
        ActivityController<OGMyProfileActivity> c = open();
        OGMyProfileActivity mp = c.get();
        mp.findViewById(R.id.emailView).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(mp).getNextStartedActivityForResult();
        // Unlike the rows above, the e-mail row is started for a result, with request code 3.
        assertEquals(3, edit.requestCode);
        // The profile screen is paused while the editor runs and receives the result before
        // resume, matching Android's order.
        c.pause();
        OGMyProfileEditActivity editor = Robolectric.buildActivity(OGMyProfileEditActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.profile_edit_value)).setText("alex@new.example.com");
        editor.findViewById(R.id.profile_edit_save).performClick();
        // Passing the editor's result code back makes the profile screen show a dialog asking to
        // verify the new address.
        shadowOf(mp).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verify your e-mail", shadowOf(d).getTitle().toString());
        c.resume();
        idle();
        assertEquals("alex@new.example.com", text(mp, R.id.email_addr_text));
        assertEquals(View.VISIBLE, mp.findViewById(R.id.email_status).getVisibility());
        // After resume, the new address shows with its status view, and the subscription row is
        // hidden.
        assertEquals(View.GONE, mp.findViewById(R.id.subView).getVisibility());
    }

    @Test
    public void signOutRevokesNestClearsTheSessionAndHomeOpensSignIn() {
        NestAPI.getInstance().authWithToken("nest-token");
        NestManager.getInstance().setAuthorized(true);
        OGMyProfileActivity mp = open().get();
        // A non-zero mode is set so that the reset to 0 on sign-out can be seen.
        AppSession.getInstance().currentMode = 2;
        mp.findViewById(R.id.profile_sign_out).performClick();
        // Sign-out is expected to finish with RESULT_OK, drop the NestAPI token and authorization,
        // disconnect, reset the session mode, and set the signout preference.
        idle();
        assertTrue(mp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mp).getResultCode());
        assertFalse(NestManager.getInstance().isAuthorized());
        assertNull(NestAPI.getInstance().getAccessToken());
        assertFalse(AppConfig.isConnected());
        assertEquals(0, AppSession.getInstance().currentMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mp).getBoolean("signout", false));
        // Returning that result to home through the stored request makes home start sign-in with
        // AutoSignIn false and finish itself.
        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(OGLoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("AutoSignIn", true));
        assertTrue(home.isFinishing());
    }

    @Test
    public void signInAfterSignOutOpensTheDeviceList() {
        open().get().findViewById(R.id.profile_sign_out).performClick();
        idle();
        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, null);
        OGLoginActivity login = Robolectric.buildActivity(OGLoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        EditText name = login.findViewById(R.id.login_user_name);
        name.setText("5551234567");
        login.findViewById(R.id.login_sign_in).performClick();
        // A missing password is refused first, then an unknown number, each with its own toast.
        assertEquals(login.getString(R.string.login_fields_required), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        name.setText("5550000000");
        login.findViewById(R.id.login_sign_in).performClick();
        assertEquals(login.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        name.setText("5551234567");
        // A correct sign-in clears the signout flag and starts home again.
        login.findViewById(R.id.login_sign_in).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("signout", true));
        OGFamilyAppActivity again = Robolectric.buildActivity(OGFamilyAppActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // One second of looper time lets the new home connect, after which it opens the device
        // list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(AppConfig.isConnected());
        assertEquals(OGDeviceListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tourModeBlocksSignOutAndEditing() {
        OGMyProfileActivity mp = open().get();
        // Public access is turned on after the screen has opened, so the blocks are checked when
        // the buttons are pressed.
        AccessControl.setPublicAccess(true);
        mp.findViewById(R.id.profile_sign_out).performClick();
        mp.findViewById(R.id.firstView).performClick();
        assertFalse(mp.isFinishing());
        assertNull(shadowOf(mp).getNextStartedActivity());
        // Both sign-out and editing are refused: nothing finishes or starts, and the blocked toast
        // shows.
        assertEquals(mp.getString(R.string.public_access_blocked), ShadowToast.getTextOfLatestToast());
    }
}
