/*
 * Runs the screen that adds or edits one contact, either an emergency contact or a local authority
 * number, for the account in the OPU_UID extra. onCreate binds the views and fills the country
 * spinner with an extra "no country code" entry at position 0. It then calls fillFromExtras, which
 * picks edit mode (FLAG "1") or add mode and hides the last name and notify-by rows for
 * CONTACT_TYPE "1". The check item runs saveContact, which validates the input, calls
 * ContactManager to update or add, and closes the screen. The phonebook picker (request 1001) and
 * the notify-by screen (request 1002) both report back through onActivityResult, which fills the
 * fields or the notifyBy value.
 */
package com.ralvovo.dragon.account;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.replay.ContactSpinnerAdapter;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.Contact;
import com.ralvovo.model.PermissionManager;
import com.ralvovo.utils.InputValidator;
import com.ralvovo.utils.PhoneNumberManager;
import com.ralvovo.utils.StringUtils;

import sdk.client.core.ContactManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OGContactModifyActivity extends BaseActivity {
    /**
     * Used by normalizePhone to strip every character except ASCII digits, so "+44 20 7946 0000"
     * becomes "442079460000".
     */
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");
    private TextView emergencyContactText;
    /**
     * Mirrors whether the last name field is visible in the inflated layout. When false, both
     * names are written into the first name field as "last first".
     */
    private boolean firstNameFirst = true;
    private EditText firstNameField;
    private Contact contact;
    /**
     * The value "1" selects edit mode. Any other value, including a missing extra, gives add mode.
     */
    private String contactFlag;
    /**
     * True only when CONTACT_TYPE is "1". It hides the last name and notify-by rows and selects
     * the remove dialog text.
     */
    private boolean isLocalAuthority = false;

    private EditText phoneNumberField;
    private TextView smsInvalidText;
    /**
     * Account id passed to every ContactManager add, update and remove call.
     */
    private String opuId;

    private ActionBar actionBar;
    private EditText lastNameField;

    private Button addressBookButton;
    private Button removeButton;
    private LinearLayout notifyByLayout;
    private TextView notifyByText;
    /**
     * Index into notifyByLabels. It is sent to OGNotifyByActivity and to addContact, and stays 0
     * unless the contact or a 1002 result sets it.
     */
    private int notifyBy;
    /**
     * Read from the launching intent's NOTIFY_BY extra in onCreate, defaulting to 0.
     * hasUnsavedChanges compares it with notifyBy.
     */
    private int originalNotifyBy;
    private String[] notifyByLabels;
    /**
     * Stay "" in add mode. In edit mode they are captured only after fillFromExtras has filled the
     * fields.
     */
    private String originalFirstName = "";
    private String originalLastName = "";
    private Spinner countrySpinner;
    /**
     * Spinner labels: the "no country code" text at index 0, followed by the region labels in
     * PhoneNumberManager's order.
     */
    private List<String> countryCodes;

    /**
     * saveContact shows the emergency contact error text when this is "0" and the local authority
     * text otherwise.
     */
    private String contactType;

    // Permission related variables (when using "Add from phonebook" button)
    private String permissionRationale = "";
    /**
     * Passed to PermissionManager both to check and to request access before the phonebook picker
     * opens.
     */
    private String[] contactPermissions = { Manifest.permission.READ_CONTACTS };

    /**
     * Hides the keyboard for both name fields by their window tokens. Any exception is printed and
     * swallowed, so the action bar handler carries on after it.
     */
    private void hideSoftKeyboards() {
        try {
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            //hide keyboard for FirstName edit text
            imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);

            //hide keyboard for LastName edit text
            imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Field text is compared untrimmed against the values captured in fillFromExtras. In add
     * mode those values are "", so any typed name counts as a change. The phone number is not
     * compared.
     */
    private boolean hasUnsavedChanges() {
        if (!lastNameField.getText().toString().equals(originalLastName)) return true;
        if (!firstNameField.getText().toString().equals(originalFirstName)) return true;
        if (originalNotifyBy != this.notifyBy) return true;
        return false;
    }

    /**
     * Opens the system picker over phone rows. The chosen row's URI comes back in onActivityResult
     * under request code 1001.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 1001);
    }

    /**
     * The dialog's listener calls saveContact. That call can still stop at a validation message,
     * which leaves the screen open with the entered data.
     */
    private void confirmDiscard() {
        DialogUtils.showSaveChangesDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveContact();
                dialog.dismiss();
            }
        });
    }

    /**
     * Request code 5566 matches the one forwarded in onRequestPermissionsResult. The grant and
     * deny callbacks both launch the picker, so the picker opens whatever the user chooses.
     */
    private void requestContactPermission() {
        if (!PermissionManager.getInstance().hasPermissions(this, contactPermissions)) {
            permissionRationale = getString(R.string.need_permission_read_contacts);
            PermissionManager.getInstance().requestPermissions(this, 5566, contactPermissions, permissionRationale, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {
                    pickContact();
                }

                @Override
                public void onDenied() {
                    pickContact();
                }
            });
        } else {
            pickContact();
        }
    }

    /**
     * Checks run in order and the first one that fails shows a message and returns. Only the "may
     * be incorrect" warning does not return, so the save goes on after it. Names are trimmed
     * before they are checked and stored.
     */
    private void saveContact() {
        if (AccessControl.isActionBlocked(this)) return;
        String lastName = lastNameField.getText().toString().trim();
        String firstName = firstNameField.getText().toString().trim();
        int countryPosition = countrySpinner.getSelectedItemPosition();
        String phoneNum = phoneNumberField.getEditableText().toString().trim();

        // Begin phone number validation
        // Skipped when editing an existing contact (flag "1").
        boolean isValid = false;
        String countryCode = "";
        // In edit mode the phone field is disabled, so these checks are skipped and countryCode
        // stays "".
        if (!"1".equals(contactFlag)) {
            if (phoneNum.length() == 0) {
                DialogUtils.showMessage(this, String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)), true);
                return;
            }
            // The limit applies to the trimmed text: 25 characters pass and 26 are rejected.
            if (phoneNum.length() > 25) {
                DialogUtils.showMessage(this, getString(R.string.exceed_max_phonelen), true);
                return;
            }

            if (!InputValidator.isValidPhoneChars(phoneNum)) {
                DialogUtils.showMessage(this, getString(R.string.phonenumber_invalid_symbol), true);
                return;
            }

            // Spinner position 0 is the "no country code" entry inserted in onCreate, so position
            // N maps to code N-1. For example, position 3 reads regionCodes.get(2).
            if (countrySpinner.getSelectedItemPosition() != 0) {
                List<String> regionCodes = PhoneNumberManager.getInstance().getRegionCodes(OGContactModifyActivity.this);
                // If the lookup, normalization or validation throws, the error is printed and
                // isValid stays false. phoneNum then keeps the trimmed input, or the normalized
                // value if only the validity check failed. With position 0 this block never runs,
                // so the warning below always appears.
                try {
                    countryCode = regionCodes.get(countryPosition - 1);
                    phoneNum = PhoneNumberManager.getInstance().normalizeNumber(phoneNum, countryCode);
                    isValid = PhoneNumberManager.getInstance().isValidNumber(phoneNum, countryCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // This is where we show a warning if the phone number may be incorrect.
            if (!isValid) {
                DialogUtils.showMessage(this, getString(R.string.phonenum_may_be_incorrect), false);
            }
        }
        // End of phone number validation

        // First Name validation
        if (firstName.length() == 0) {
            DialogUtils.showMessage(this, String.format(getString(R.string.please_enter_name), getString(R.string.first_name)), true);
            return;
        }
        // When firstNameFirst is false, the field holds "last first", so the 40-character limit
        // covers both names together.
        if (firstName.length() > 40) {
            DialogUtils.showMessage(this, String.format(getString(R.string.exceed_max_characters), getString(R.string.first_name)), true);
            return;
        }

        // phoneNum may have been replaced by normalizeNumber above, so it is checked for emptiness
        // again.
        if (phoneNum == null || "".equals(phoneNum.trim())) {
            DialogUtils.showMessage(this, String.format(getString(R.string.please_enter_name), getString(R.string.phone_number)), true);
            return;
        }

        // An empty last name skips its own check, so an empty last name is allowed.
        if (!InputValidator.isValidName(firstName)) {
            DialogUtils.showMessage(this, getString(R.string.display_valid), true);
            return;
        } else if (lastName.length() > 0) {
            if (!InputValidator.isValidName(lastName)) {
                DialogUtils.showMessage(this, getString(R.string.displaylastname_valid), true);
                return;
            }
        }

        // Only the names are copied onto the contact here. A notify-by change reaches
        // updateContact through the contact object, which onActivityResult updates on a 1002
        // result. The screen closes right after the call.
        if ("1".equals(contactFlag)) {
            if (!"".equals(firstName.trim())) {
                contact.setFirstName(firstName);
                contact.setLastName(lastName);
                ContactManager.getInstance().updateContact(opuId, contact, contactType);
                finish();
            }
        } else {
            if (!"".equals(firstName.trim()) || !"".equals(phoneNum.trim())) {
                // The seventh argument is "0" when the spinner is at position 0 and "1" otherwise.
                // For local authorities the notify-by row is hidden, so notifyBy is usually still
                // 0 here.
                boolean result = ContactManager.getInstance().addContact(this.opuId, firstName, lastName, phoneNum, "", contactType, countryPosition == 0 ? "0" : "1", this.notifyBy);
                if (!result) {
                    // The error text depends on contactType. The screen stays open with the
                    // entered data, and closes only once the add succeeded.
                    if (contactType.equals("0")) {
                        DialogUtils.showMessage(this, getString(R.string.add_emergency_contact_error_msg), true);
                    } else {
                        DialogUtils.showMessage(this, getString(R.string.add_local_authorities_error_msg), true);
                    }
                    return;
                }
                finish();
            }
        }
    }

    /**
     * Called only for emergency contacts. It shows the row, labels it for the current notifyBy,
     * and makes a tap open OGNotifyByActivity.
     */
    private void showNotifyBy() {
        notifyByLayout.setVisibility(View.VISIBLE);
        setNotifyByLabel(this.notifyBy);
        notifyByLayout.setOnClickListener(new NotifyByClickListener());
    }

    private void setNotifyByLabel(int notifyByValue) {
        // notifyByValue must be a valid index into the notify_by_value_list array, otherwise the
        // array access throws. Both callers catch that exception.
        notifyByText.setText(notifyByLabels[notifyByValue]);
    }

    /**
     * Returns "" for empty input and otherwise keeps digits only, so a leading "+" is dropped as
     * well.
     */
    private String normalizePhone(String phone) {
        if (StringUtils.isEmpty(phone)) {
            return "";
        }
        return NON_DIGIT_PATTERN.matcher(phone).replaceAll("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled pick, leaves the fields and
        // notifyBy unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1002) {
                try {
                    // Falls back to 0 when the result carries no NOTIFY_BY extra.
                    int notifyBy = data.getIntExtra("NOTIFY_BY", 0);
                    data.removeExtra("NOTIFY_BY");
                    // In edit mode the value is also stored on the contact, because updateContact
                    // in saveContact sends that object.
                    if (this.contact != null) {
                        this.contact.setNotifyBy(notifyBy);
                        this.notifyBy = notifyBy;
                    } else {
                        this.notifyBy = notifyBy;
                    }
                    setNotifyByLabel(notifyBy);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1001) {
                Cursor cursor = null;
                try {
                    Uri contactData = data.getData();
                    // Calling loadInBackground directly runs the query on the current thread.
                    cursor = new CursorLoader(this, contactData, null, null, null, null).loadInBackground();
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String phone = normalizePhone(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        phoneNumberField.setText(phone);

                        String id = null;
                        // Scans every column for "contact_id", ignoring case. If several match,
                        // the last one wins.
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            String columnValue = cursor.getString(i);
                            if (columnName.equalsIgnoreCase("contact_id")) {
                                id = columnValue;
                            }
                        }

                        // With a contact id, the structured name replaces the display name.
                        // Without one, the display name goes whole into the first name field.
                        if (id != null) {
                            String whereName = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                            String[] whereNameParams = new String[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
                            Cursor nameCur = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, null);
                            // If there is no structured-name row, the name fields are left as they
                            // were and the display name is not used.
                            if (nameCur != null && nameCur.moveToNext()) {
                                String given = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                String middle = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                                String family = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                if (given == null) given = "";
                                if (middle == null) middle = "";
                                if (family == null) family = "";
                                // Given then middle name, joined by a space. Missing parts were
                                // turned into "" above, and the trim drops the space they leave.
                                String fName = (given + " " + middle).trim();
                                // With family "" and given "Ann", the else branch writes " Ann".
                                // saveContact trims this before checking and storing it.
                                if (firstNameFirst) {
                                    firstNameField.setText(fName);
                                    lastNameField.setText(family);
                                } else {
                                    firstNameField.setText(family + " " + fName);
                                }
                            }
                            if (nameCur != null) {
                                nameCur.close();
                            }
                        } else {
                            firstNameField.setText(name);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Closes the picker cursor on every path, including when a step above threw.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_modify);
        if (this.getIntent() != null) {
            // Becomes the baseline hasUnsavedChanges uses for the notify-by value.
            this.originalNotifyBy = this.getIntent().getIntExtra("NOTIFY_BY", 0);
        }
        this.lastNameField = findViewById(R.id.contactLName);
        // Read before fillFromExtras hides the last name field for local authorities, so it reflects
        // only the layout as inflated.
        this.firstNameFirst = this.lastNameField.getVisibility() != View.GONE;
        this.firstNameField = findViewById(R.id.contactFName);
        this.phoneNumberField = findViewById(R.id.contactNumber);
        this.countrySpinner = findViewById(R.id.contactUnitState);
        this.notifyByLayout = findViewById(R.id.notifyByLayout);
        this.notifyByText = findViewById(R.id.notifyByText);
        this.removeButton = findViewById(R.id.removeContactBtn);
        this.addressBookButton = findViewById(R.id.addrBookBtn);
        this.actionBar = findViewById(R.id.action_bar);
        // ActionBarHandler matches this item's id to run saveContact.
        this.actionBar.addItem(ActionBarItem.ActionBarIcon.Check, R.id.action_bar_check);
        // This is the default title. fillFromExtras may replace it for edit mode or for local
        // authorities.
        this.actionBar.setTitle(getString(R.string.add_emergency_contact));
        this.actionBar.setOnActionBarListener(new ActionBarHandler());

        this.addressBookButton.setOnClickListener(new AddressBookClickListener());
        this.smsInvalidText = findViewById(R.id.smsInvalidText);
        this.emergencyContactText = findViewById(R.id.emergencyContactText);
        this.notifyByLabels = this.getResources().getStringArray(R.array.notify_by_value_list);
        // Any exception here is ignored and the rest of this block is skipped, but fillFromExtras
        // still runs.
        try {
            // Show country codes
            List<String> labelList = PhoneNumberManager.getInstance().getRegionCodesForSpinner(this);
            countryCodes = new ArrayList<String>(labelList);
            countryCodes.add(0, getString(R.string.no_country_code));
            ContactSpinnerAdapter adapter = new ContactSpinnerAdapter(this, countryCodes);
            countrySpinner.setAdapter(adapter);

            // Pre-select the country code.
            int index = PhoneNumberManager.getInstance().getRegionCodes(this).indexOf(this.getDefaultRegion());
            if(index != -1) {
                countrySpinner.setSelection(index + 1);
            } else {
                countrySpinner.setSelection(0);
            }

            // Touching the background hides the keyboard. Returning false leaves the event
            // unconsumed, so the view still handles it.
            findViewById(R.id.contact_modify_parent_layout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return false;
                }
            });
        }catch (Exception e) {
        }
        fillFromExtras();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionManager with the request code and rationale used in
        // requestContactPermission.
        PermissionManager.getInstance().handleResult(this, 5566, permissions, grantResults, permissionRationale, false);
    }

    /**
     * Reads the FLAG, OPU_UID, CONTACT_TYPE and CONTACT extras. Any exception is printed and the
     * rest of the setup is skipped.
     */
    private void fillFromExtras() {
        try {
            Intent intent = this.getIntent();
            this.contactFlag = intent.getStringExtra("FLAG");
            this.opuId = intent.getStringExtra("OPU_UID");
            this.contactType = intent.getStringExtra("CONTACT_TYPE");
            this.isLocalAuthority = "1".equals(this.contactType);

            if ("1".equals(this.contactFlag)) {
                // If no Contact is attached, nothing below runs, yet contactFlag stays "1".
                this.contact = (Contact)intent.getSerializableExtra("CONTACT");
                if (this.contact != null) {
                    if (this.firstNameFirst) {
                        this.lastNameField.setText(this.contact.getLastName());
                        this.firstNameField.setText(this.contact.getFirstName());
                    } else {
                        // Last and first names are joined by a space, as in the picker path.
                        this.firstNameField.setText(this.contact.getLastName() + " " + this.contact.getFirstName());
                    }
                    this.phoneNumberField.setText(this.contact.getPhoneNumber());
                    // The number and country cannot change in edit mode, which is why saveContact
                    // skips phone validation for flag "1".
                    this.countrySpinner.setEnabled(false);
                    this.countrySpinner.setVisibility(View.GONE);
                    this.phoneNumberField.setEnabled(false);
                    this.removeButton.setVisibility(View.VISIBLE);
                    this.removeButton.setOnClickListener(new RemoveContactClickListener());
                    this.addressBookButton.setVisibility(View.GONE);
                    // The SMS warning is shown when the contact's SMS is not valid.
                    // emergencyContactText below takes the opposite visibility.
                    this.smsInvalidText.setVisibility(this.contact.isSmsValid() ? View.INVISIBLE : View.VISIBLE);
                    if (this.isLocalAuthority) {
                        this.actionBar.setTitle(getString(R.string.edit_local_authority_number));
                        this.emergencyContactText.setVisibility(View.GONE);
                        this.firstNameField.setHint(R.string.name);
                        this.lastNameField.setVisibility(View.GONE);
                        this.notifyByLayout.setVisibility(View.GONE);
                    } else {
                        this.actionBar.setTitle(getString(R.string.edit_emergency_contact));
                        this.emergencyContactText.setVisibility(this.contact.isSmsValid() ? View.VISIBLE : View.INVISIBLE);
                        this.notifyBy = this.contact.getNotifyBy();
                        this.showNotifyBy();
                    }

                    // Captured after the fields are filled, so they hold the combined "last first"
                    // form when firstNameFirst is false. The last name text is captured even when
                    // its field is hidden.
                    this.originalFirstName = this.firstNameField.getText().toString();
                    this.originalLastName = this.lastNameField.getText().toString();
                }
            } else {
                // In add mode the originals stay "" and notifyBy starts at 0.
                this.addressBookButton.setVisibility(View.VISIBLE);
                this.smsInvalidText.setVisibility(View.INVISIBLE);
                this.emergencyContactText.setVisibility(View.VISIBLE);
                if (this.isLocalAuthority) {
                    this.actionBar.setTitle(getString(R.string.add_local_authority_number));
                    this.emergencyContactText.setVisibility(View.GONE);
                    this.firstNameField.setHint(R.string.name);
                    this.lastNameField.setVisibility(View.GONE);
                    this.notifyByLayout.setVisibility(View.GONE);
                } else {
                    this.showNotifyBy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing while AccessControl blocks actions. Otherwise it runs the permission check that
     * ends in the picker.
     */
    class AddressBookClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (AccessControl.isActionBlocked(OGContactModifyActivity.this)) return;
            requestContactPermission();
        }
    }

    /**
     * Hides the keyboard first. Position -1 leaves the screen, asking to save only when
     * hasUnsavedChanges reports a change. Any other position saves only if it is the check item.
     */
    class ActionBarHandler implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int position) {
            hideSoftKeyboards();
            if (position == -1) {
                if (hasUnsavedChanges()) {
                    confirmDiscard();
                    return;
                }

                finish();
                return;
            }

            ActionBarItem item = actionBar.getItem(position);
            if (item.getId() == R.id.action_bar_check) {
                saveContact();
            }
        }
    }

    /**
     * Attached only in edit mode with a non-null contact, so contact.getId() is available.
     * Confirming removes the contact and closes the screen.
     */
    class RemoveContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (AccessControl.isActionBlocked(OGContactModifyActivity.this)) return;

            OGContactModifyActivity.this.hideSoftKeyboards();

            int descriptionResId = R.string.remove_emergency;

            if (isLocalAuthority) {
                descriptionResId = R.string.remove_local_authority;
            }

            DialogUtils.createConfirmDialog(OGContactModifyActivity.this,
                    R.string.remove, descriptionResId, R.string.remove, R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ContactManager.getInstance().removeContact(opuId, contact.getId());
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Passes the current notifyBy so the other screen can show it. The choice comes back under
     * request code 1002.
     */
    private class NotifyByClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (AccessControl.isActionBlocked(OGContactModifyActivity.this)) return;
            Intent intent = new Intent(OGContactModifyActivity.this, OGNotifyByActivity.class);
            intent.putExtra("NOTIFY_BY", notifyBy);
            startActivityForResult(intent, 1002);
        }
    }
}
