/*
 * Robolectric tests for the form that adds, edits and removes the emergency contacts and the local
 * authority number of device OPU1001. The shared UsersFlow helpers open the users screen, type,
 * confirm and count rows. Saved results are read back from ContactManager and, for values such as
 * countryFlag, from CloudState. The notify-by choice is made on a separate list screen whose
 * result is handed back to the form, and one test takes the form through a stop and restart while
 * that happens. One test switches public access on, so the After method switches it off again.
 */
package com.ralvovo.dragon.account;

import static com.ralvovo.dragon.account.UsersFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sdk.client.core.CloudState;
import sdk.client.core.ContactManager;

@RunWith(RobolectricTestRunner.class)
public class ContactModifyTest {
    /**
     * This runs after every test, including a failing one, so the static flag set in the tour test
     * never carries into other tests.
     */
    @After
    public void leaveTour() {
        AccessControl.setPublicAccess(false);
    }

    /**
     * The match on the stored phone is exact, so a number saved without a country code must be
     * looked up as typed, spaces included.
     */
    private static Contact contact(String phone) {
        for (Contact c : ContactManager.getInstance().getContacts("OPU1001")) if (c.getPhoneNumber().equals(phone)) return c;
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static OGContactModifyActivity openAdd() throws Exception {
        return click(openFromTile(), R.id.add_contact_btn, OGContactModifyActivity.class);
    }

    @Test
    public void addEmergencyContact() throws Exception {
        OGUsersActivity users = openFromTile();
        OGContactModifyActivity add = click(users, R.id.add_contact_btn, OGContactModifyActivity.class);
        assertEquals(add.getString(R.string.add_emergency_contact), text(add, R.id.actionbar_title));
        // For a new contact with no SIM region set, the country spinner starts at entry 1 and
        // notify-by starts at Call.
        assertEquals(1, ((Spinner) add.findViewById(R.id.contactUnitState)).getSelectedItemPosition());
        assertEquals("Call", text(add, R.id.notifyByText));
        type(add, R.id.contactFName, "Ann");
        type(add, R.id.contactLName, "Kim");
        type(add, R.id.contactNumber, "555 444 3333");
        check(add);
        assertTrue(add.isFinishing());
        // The typed number is stored with +1 prefixed, as type "0" (the authority form later
        // stores "1"), and with countryFlag "1" in the cloud because a country was selected.
        Contact c = contact("+15554443333");
        assertEquals("Kim", c.getLastName());
        assertEquals("0", c.getType());
        assertEquals("1", CloudState.get().value(c, "countryFlag"));
        assertEquals(2, rows(users, R.id.contacts_list));
    }

    @Test
    public void addChecksPhoneAndCountryCode() throws Exception {
        OGContactModifyActivity add = openAdd();
        type(add, R.id.contactFName, "Ann");
        // These are the same three refusals as on the user form, tried in order on one form:
        // empty, over the length limit, and an invalid symbol.
        String[][] refused = {{"", add.getString(R.string.please_enter_name, add.getString(R.string.phone_number))},
                {"555 444 3333 555 444 3333 5", add.getString(R.string.exceed_max_phonelen)},
                {"555#4443333", add.getString(R.string.phonenumber_invalid_symbol)}};
        for (String[] r : refused) {
            type(add, R.id.contactNumber, r[0]);
            check(add);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        // Without a country code the number is kept as typed, with a warning.
        ((Spinner) add.findViewById(R.id.contactUnitState)).setSelection(0);
        type(add, R.id.contactNumber, "555 444 3333");
        check(add);
        assertEquals(add.getString(R.string.phonenum_may_be_incorrect), ShadowToast.getTextOfLatestToast());
        // Because the number is stored unnormalized, the contact is found by its spaced text, and
        // its countryFlag is "0".
        assertEquals("0", CloudState.get().value(contact("555 444 3333"), "countryFlag"));

        add = openAdd();
        type(add, R.id.contactFName, "Jo");
        // This number belongs to the fixture contact, so the add is refused and the form stays
        // open; the count of three is the fixture contact, the authority number and the contact
        // added above.
        type(add, R.id.contactNumber, "555 000 1111");
        check(add);
        assertEquals(add.getString(R.string.add_emergency_contact_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(3, ContactManager.getInstance().getContacts("OPU1001").size());
    }

    @Test
    public void editEmergencyContact() throws Exception {
        OGUsersActivity users = openFromTile();
        // The first row of the contacts list opens the form in edit mode, with the number locked
        // and the remove button shown.
        OGContactModifyActivity edit = clickRow(users, R.id.contacts_list, 0, OGContactModifyActivity.class);
        assertEquals(edit.getString(R.string.edit_emergency_contact), text(edit, R.id.actionbar_title));
        assertEquals("Jo", text(edit, R.id.contactFName));
        assertFalse(edit.findViewById(R.id.contactNumber).isEnabled());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.removeContactBtn).getVisibility());
        type(edit, R.id.contactFName, "Joanna");
        check(edit);
        assertTrue(edit.isFinishing());
        assertEquals("Joanna", contact("+15550001111").getFirstName());
        // The list on the users screen opened earlier is read again to show that its row text
        // refreshes.
        assertEquals("Joanna Lee  +15550001111", ((TextView) ((android.view.ViewGroup) users.findViewById(R.id.contacts_list)).getChildAt(0)).getText());
    }

    @Test
    public void removeContactAfterConfirmation() throws Exception {
        OGUsersActivity users = openFromTile();
        OGContactModifyActivity edit = clickRow(users, R.id.contacts_list, 0, OGContactModifyActivity.class);
        edit.findViewById(R.id.removeContactBtn).performClick();
        // A negative answer keeps the contact; only the second, positive confirmation removes it
        // and finishes the form.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(contact("+15550001111"));
        edit.findViewById(R.id.removeContactBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertNull(contact("+15550001111"));
        assertEquals(0, rows(users, R.id.contacts_list));
    }

    @Test
    public void notifyByIsPickedOnItsOwnScreen() throws Exception {
        OGContactModifyActivity add = openAdd();
        add.findViewById(R.id.notifyByLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        // The notify-by row starts the chooser for a result with request 1002, and the chooser
        // built from that intent opens with position 0, Call, checked.
        assertEquals(1002, started.requestCode);
        OGNotifyByActivity pick = org.robolectric.Robolectric.buildActivity(OGNotifyByActivity.class, started.intent).setup().get();
        ListView list = pick.findViewById(R.id.base_list);
        assertEquals(0, list.getCheckedItemPosition());
        // Picking position 1 finishes the chooser with RESULT_OK; the test hands its result intent
        // back to the form through receiveResult.
        list.performItemClick(null, 1, 1);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        shadowOf(add).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals("SMS", text(add, R.id.notifyByText));
        type(add, R.id.contactFName, "Ann");
        type(add, R.id.contactNumber, "555 444 3333");
        check(add);
        // Position 1 shows as SMS and is stored on the contact as notifyBy 1.
        assertEquals(1, contact("+15554443333").getNotifyBy());
    }

    @Test
    public void typedNamesSurvivePickingNotifyBy() throws Exception {
        OGUsersActivity users = openFromTile();
        ((android.view.ViewGroup) users.findViewById(R.id.contacts_list)).getChildAt(0).performClick();
        // The form is built with a controller, rather than through clickRow, so the test can drive
        // its lifecycle.
        ActivityController<OGContactModifyActivity> c = Robolectric.buildActivity(OGContactModifyActivity.class, shadowOf(users).getNextStartedActivity()).setup();
        OGContactModifyActivity edit = c.get();
        type(edit, R.id.contactLName, "Leigh");
        edit.findViewById(R.id.notifyByLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        OGNotifyByActivity pick = Robolectric.buildActivity(OGNotifyByActivity.class, started.intent).setup().get();
        ((ListView) pick.findViewById(R.id.base_list)).performItemClick(null, 1, 1);
        // The form is paused, stopped and restarted as if the chooser had covered it, and it
        // receives the result before resume, matching Android's order; the typed last name must
        // survive this, and the choice must show after resume.
        c.pause().stop().restart().start();
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        c.resume();
        assertEquals("Leigh", text(edit, R.id.contactLName));
        assertEquals("SMS", text(edit, R.id.notifyByText));
    }

    @Test
    public void localAuthorityNumberForm() throws Exception {
        OGUsersActivity users = openFromTile();
        // The authority row opens the same form in its local-authority variant, which hides the
        // last name and notify-by.
        OGContactModifyActivity edit = clickRow(users, R.id.authority_list, 0, OGContactModifyActivity.class);
        assertEquals(edit.getString(R.string.edit_local_authority_number), text(edit, R.id.actionbar_title));
        assertEquals(View.GONE, edit.findViewById(R.id.contactLName).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.notifyByLayout).getVisibility());
        edit.findViewById(R.id.removeContactBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Once the only authority number is removed, the add-authority button appears on the users
        // screen.
        assertEquals(View.VISIBLE, users.findViewById(R.id.add_authority_btn).getVisibility());

        OGContactModifyActivity add = click(users, R.id.add_authority_btn, OGContactModifyActivity.class);
        assertEquals(add.getString(R.string.add_local_authority_number), text(add, R.id.actionbar_title));
        assertEquals(add.getString(R.string.name), ((TextView) add.findViewById(R.id.contactFName)).getHint().toString());
        ((Spinner) add.findViewById(R.id.contactUnitState)).setSelection(0);
        // Country entry 0 keeps the number as typed, so the short number is stored and found as
        // "911", with type "1" for an authority.
        type(add, R.id.contactFName, "Sheriff");
        type(add, R.id.contactNumber, "911");
        check(add);
        assertEquals("1", contact("911").getType());
        assertEquals(1, rows(users, R.id.authority_list));
        // Adding the number hides the add-authority button again, so here the button shows only
        // while the authority list is empty.
        assertEquals(View.GONE, users.findViewById(R.id.add_authority_btn).getVisibility());
    }

    @Test
    public void addressBookEvenWhenContactsAreRefused() throws Exception {
        OGContactModifyActivity add = openAdd();
        add.findViewById(R.id.addrBookBtn).performClick();
        assertEquals(5566, shadowOf(add).getNextStartedActivityForResult().requestCode);
        // The permission result is delivered as denied (-1), yet the address-book pick still fills
        // the form, so the pick here does not depend on READ_CONTACTS being granted.
        add.onRequestPermissionsResult(5566, new String[] {android.Manifest.permission.READ_CONTACTS}, new int[] {-1});
        pickFromAddressBook(add);
        assertEquals("15552223333", text(add, R.id.contactNumber));
        assertEquals("Ann", text(add, R.id.contactFName));
        assertEquals("Kim", text(add, R.id.contactLName));
    }

    @Test
    public void backWithChangesAsksToSave() throws Exception {
        OGUsersActivity users = openFromTile();
        OGContactModifyActivity edit = clickRow(users, R.id.contacts_list, 0, OGContactModifyActivity.class);
        // Back with no changes finishes straight away.
        back(edit);
        assertTrue(edit.isFinishing());

        edit = clickRow(users, R.id.contacts_list, 0, OGContactModifyActivity.class);
        type(edit, R.id.contactLName, "Leigh");
        back(edit);
        assertFalse(edit.isFinishing());
        // After the last name is changed, back prompts, and the positive answer saves the change
        // before finishing.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals("Leigh", contact("+15550001111").getLastName());
    }

    @Test
    public void nothingChangesInTheTour() throws Exception {
        OGContactModifyActivity add = openAdd();
        // Public access is turned on after the form has opened, so the block is applied when
        // saving, not when opening.
        AccessControl.setPublicAccess(true);
        type(add, R.id.contactFName, "Ann");
        type(add, R.id.contactNumber, "555 444 3333");
        check(add);
        // The save is blocked with a toast, nothing is stored, and the form stays open.
        assertEquals(add.getString(R.string.public_access_blocked), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertNull(contact("+15554443333"));
        // Earlier started intents are cleared so that the null check below sees only what the
        // notify-by click would start.
        shadowOf(add).clearNextStartedActivities();
        add.findViewById(R.id.notifyByLayout).performClick();
        assertNull(shadowOf(add).getNextStartedActivity());
    }
}
