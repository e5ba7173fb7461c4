/*
 * Robolectric tests for adding, editing and removing the authorized users of device OPU1001. They
 * run through the shared UsersFlow helpers, which open the users screen from the tile or the
 * sidebar, type into fields, press the check action, answer dialogs and count list rows. The saved
 * state lives in AuthUserManager, which user() queries directly to confirm what a form stored. The
 * users screen opened first is read again afterwards to show that its list refreshes. The cases
 * cover phone validation, region-based normalization, duplicate refusal, the feature-phone limit,
 * the address-book pick after a contacts permission request, and the save prompt on back.
 */
package com.ralvovo.dragon.account;

import static com.ralvovo.dragon.account.UsersFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.client.core.AuthUserManager;

@RunWith(RobolectricTestRunner.class)
public class AuthorizedUsersTest {
    /**
     * This is a linear search by the stored, normalized phone number; it returns null when nothing
     * matches, and the removal test relies on that.
     */
    private static Account user(String phone) {
        for (Account a : AuthUserManager.getInstance().getUsers("OPU1001")) if (a.getPhoneNumber().equals(phone)) return a;
        return null;
    }

    /**
     * Each call opens a new users screen from the tile and taps its add button, so a test can get
     * a fresh, empty form after an earlier form has finished.
     */
    private static OGAuthorizedModifyUsersActivity openAdd() throws Exception {
        return click(openFromTile(), R.id.add_user_btn, OGAuthorizedModifyUsersActivity.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tileAndSidebarListTheHubsPeople() throws Exception {
        // Both entry points must render the same three lists, with each row showing the name, two
        // spaces, then the number; the authority add button stays hidden while the fixture's
        // authority number exists.
        for (OGUsersActivity users : new OGUsersActivity[] {openFromTile(), openFromSidebar()}) {
            assertEquals("Sam Morgan  +15557654321", ((TextView) ((ViewGroup) users.findViewById(R.id.users_list)).getChildAt(0)).getText());
            assertEquals("Jo Lee  +15550001111", ((TextView) ((ViewGroup) users.findViewById(R.id.contacts_list)).getChildAt(0)).getText());
            assertEquals("Police  5550009110", ((TextView) ((ViewGroup) users.findViewById(R.id.authority_list)).getChildAt(0)).getText());
            assertEquals(View.GONE, users.findViewById(R.id.add_authority_btn).getVisibility());
        }
    }

    @Test
    public void addUser() throws Exception {
        OGUsersActivity users = openFromTile();
        OGAuthorizedModifyUsersActivity add = click(users, R.id.add_user_btn, OGAuthorizedModifyUsersActivity.class);
        type(add, R.id.authorUserFirstName, "Ann");
        type(add, R.id.authorUserLastName, "Kim");
        // The number is typed with punctuation, as a user would enter it, and the user is stored
        // under +15551234567, so the punctuation is stripped and +1 is prefixed.
        type(add, R.id.authorNumber, "(555) 123-4567");
        check(add);
        assertTrue(add.isFinishing());
        assertEquals("Kim", user("+15551234567").getLastName());
        // The smartphone flag is expected to be true when the feature-phone box is left unchecked.
        assertTrue(user("+15551234567").isSmartPhone());
        // The users screen opened before the form now lists two rows, which shows it refreshes
        // after the form finishes.
        assertEquals(2, rows(users, R.id.users_list));
    }

    @Test
    public void addRefusesBadPhonesAndUsesTheRegion() throws Exception {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // A SIM country of gb makes the form preselect country entry 2 and turns "020 7946 0958"
        // into +442079460958, dropping the leading 0 and prefixing +44.
        shadowOf(tm).setSimCountryIso("gb");
        OGAuthorizedModifyUsersActivity add = openAdd();
        assertEquals(2, ((Spinner) add.findViewById(R.id.authorUnitState)).getSelectedItemPosition());
        type(add, R.id.authorUserFirstName, "Ann");
        // Each refused number is tried in turn on the same form: empty, too long, and containing a
        // letter; each must show its own message and leave the form open.
        String[][] refused = {{"", add.getString(R.string.please_enter_name, add.getString(R.string.phone_number))},
                {"+44 20 7946 0958 0000 0000 0", add.getString(R.string.exceed_max_phonelen)},
                {"020 79a6 0958", add.getString(R.string.phonenumber_invalid_symbol)}};
        for (String[] r : refused) {
            type(add, R.id.authorNumber, r[0]);
            check(add);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        type(add, R.id.authorNumber, "020 7946 0958");
        check(add);
        assertTrue(add.isFinishing());
        // Three toasts in total means the three refusals each showed one and the accepted number
        // showed none, unlike the doubtful five-digit case in the next test.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Ann", user("+442079460958").getFirstName());
    }

    @Test
    public void addWarnsOfDoubtfulNumbersAndRefusesDuplicates() throws Exception {
        OGAuthorizedModifyUsersActivity add = openAdd();
        type(add, R.id.authorUserFirstName, "Bo");
        // A five-digit number is warned about but still saved as +112345, so the warning does not
        // block the save.
        type(add, R.id.authorNumber, "12345");
        check(add);
        assertEquals(add.getString(R.string.phonenum_may_be_incorrect), ShadowToast.getTextOfLatestToast());
        assertNotNull(user("+112345"));

        add = openAdd();
        type(add, R.id.authorUserFirstName, "Sammy");
        // This number normalizes to the fixture user's number, so the add is refused, the old
        // first name is kept, and the count stays at two: the fixture user plus the one added
        // above.
        type(add, R.id.authorNumber, "555 765 4321");
        check(add);
        assertEquals(add.getString(R.string.cannot_add_same_phone), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals("Sam", user("+15557654321").getFirstName());
        assertEquals(2, AuthUserManager.getInstance().getUsers("OPU1001").size());
    }

    @Test
    public void editUser() throws Exception {
        OGUsersActivity users = openFromTile();
        // Tapping the first row opens the same form in edit mode, prefilled, with the phone field
        // and the feature-phone box disabled, so editing cannot change a user's number or phone
        // kind.
        OGAuthorizedModifyUsersActivity edit = clickRow(users, R.id.users_list, 0, OGAuthorizedModifyUsersActivity.class);
        assertEquals(edit.getString(R.string.edit_authorized_user), text(edit, R.id.actionbar_title));
        assertEquals("Sam", text(edit, R.id.authorUserFirstName));
        assertEquals("+15557654321", text(edit, R.id.authorNumber));
        assertFalse(edit.findViewById(R.id.authorNumber).isEnabled());
        assertFalse(edit.findViewById(R.id.nonSmartPhone).isEnabled());
        type(edit, R.id.authorUserFirstName, "Samuel");
        check(edit);
        assertTrue(edit.isFinishing());
        assertEquals("Samuel", user("+15557654321").getFirstName());
        // The row on the users screen opened earlier shows the new first name without being
        // reopened.
        assertEquals("Samuel Morgan  +15557654321", ((TextView) ((ViewGroup) users.findViewById(R.id.users_list)).getChildAt(0)).getText());
    }

    @Test
    public void removeUserAfterConfirmation() throws Exception {
        OGUsersActivity users = openFromTile();
        OGAuthorizedModifyUsersActivity edit = clickRow(users, R.id.users_list, 0, OGAuthorizedModifyUsersActivity.class);
        // Pressing remove only opens a confirmation; the user stays stored until the positive
        // button is answered.
        edit.findViewById(R.id.removeUserBtn).performClick();
        assertNotNull(user("+15557654321"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertNull(user("+15557654321"));
        assertEquals(0, rows(users, R.id.users_list));
    }

    @Test
    public void featurePhoneUsersUpToTheHubsLimit() throws Exception {
        OGAuthorizedModifyUsersActivity add = openAdd();
        CheckBox box = add.findViewById(R.id.nonSmartPhone);
        // The first feature-phone user is accepted and stored with the smartphone flag set to
        // false.
        box.setChecked(true);
        type(add, R.id.authorUserFirstName, "Flo");
        type(add, R.id.authorNumber, "555 300 4000");
        check(add);
        assertFalse(user("+15553004000").isSmartPhone());

        add = openAdd();
        box = add.findViewById(R.id.nonSmartPhone);
        // On a second form the check is undone at once and an alert names the device, so with one
        // feature-phone user already added the limit is reached in this fixture.
        box.setChecked(true);
        assertFalse(box.isChecked());
        TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(add.getString(R.string.exceed_max_feature_phone_user, "OPU1001"), message.getText().toString());
    }

    @Test
    public void addressBookAfterAskingForContacts() throws Exception {
        OGAuthorizedModifyUsersActivity add = openAdd();
        add.findViewById(R.id.addrBookBtn).performClick();
        // The address-book button first asks for READ_CONTACTS with request 5566; the test grants
        // the permission and calls onRequestPermissionsResult itself to complete the exchange.
        assertEquals(5566, shadowOf(add).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        add.onRequestPermissionsResult(5566, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the pick, the number field shows 15552223333 with no plus sign, unlike saved
        // numbers, and the contact's name is split into first and last name.
        pickFromAddressBook(add);
        assertEquals("15552223333", text(add, R.id.authorNumber));
        assertEquals("Ann", text(add, R.id.authorUserFirstName));
        assertEquals("Kim", text(add, R.id.authorUserLastName));
    }

    @Test
    public void backWithChangedNamesOffersToSave() throws Exception {
        OGAuthorizedModifyUsersActivity edit = clickRow(openFromTile(), R.id.users_list, 0, OGAuthorizedModifyUsersActivity.class);
        // Back with nothing changed finishes at once, with no prompt.
        back(edit);
        assertTrue(edit.isFinishing());

        edit = clickRow(openFromTile(), R.id.users_list, 0, OGAuthorizedModifyUsersActivity.class);
        type(edit, R.id.authorUserLastName, "Moss");
        // A changed last name makes back prompt first; the negative answer discards the edit and
        // finishes, leaving "Morgan" stored.
        back(edit);
        assertFalse(edit.isFinishing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());
        assertEquals("Morgan", user("+15557654321").getLastName());
    }
}
