/*
 * Adds or edits one authorized user. The FLAG extra, read in onResume, picks the mode: "0" adds a
 * user with a phone number and region, and "1" edits the name of an Account passed as an extra,
 * with the number fixed and a remove button shown. saveUser validates the form, normalizing the
 * number against the spinner's region in add mode, then calls AuthUserManager and closes the
 * screen. The address-book button asks for contacts permission and opens the system picker, and
 * onActivityResult copies the picked contact's digits and structured name into the fields. A
 * non-smartphone checkbox, shown only behind a feature flag, keeps nonSmartPhoneFlag in step and
 * enforces a feature-phone limit passed in by the caller.
 */
package com.ralvovo.dragon.account;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.FeatureFlags;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.replay.ContactSpinnerAdapter;
import com.ralvovo.model.Account;
import com.ralvovo.model.PermissionManager;
import com.ralvovo.utils.InputValidator;
import com.ralvovo.utils.PhoneNumberManager;
import com.ralvovo.utils.StringUtils;

import sdk.client.core.AuthUserManager;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class OGAuthorizedModifyUsersActivity extends BaseActivity {
    /**
     * Matches any character that is not an ASCII digit, for normalizePhone to strip.
     */
    private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText numberField;
    private Spinner stateSpinner;
    private Button addButton;
    /**
     * Set from the FLAG extra on every onResume. With any value other than "1" or "0", saveUser
     * still validates but saves nothing.
     */
    private String flag;
    private String opuUid;
    private String accountToken;
    private String originalNumber;
    private CheckBox nonSmartPhoneCheck;
    private TextView nonSmartMsgView;  // Non-smartphone message
    /**
     * Sent with every add, update and remove call. Outside of copying it from the Account, only
     * "0" or "1" is written here.
     */
    private String nonSmartPhoneFlag = "0";

    private ActionBar actionBar;
    /**
     * -1 means no limit. In add mode it comes from the FEATURE_PHONE extra, and featurePhoneCount
     * comes from the "count" extra.
     */
    private int featurePhoneLimit = -1;
    private int featurePhoneCount = 0;
    /**
     * Read from the layout in onCreate. When false, the whole name lives in the first-name field,
     * family name first.
     */
    private boolean hasLastNameField = true;

    /**
     * Baseline for hasUnsavedChanges. It stays empty in add mode, and in edit mode it is captured
     * after the fields are filled from the Account.
     */
    private String originalFirstName = "";
    private String originalLastName = "";

    /**
     * Hides the keyboard for both name fields, and any exception is ignored.
     */
    private void hideInputMethods() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
        } catch (Exception e) {
            // skip
        }
    }
    private String permissionMessage = "";
    private String[] contactsPermissions = {Manifest.permission.READ_CONTACTS};
    /**
     * Only the two name fields are compared. In add mode the baseline is empty, so typing "Ann"
     * already counts as a change, while the phone field and checkbox never do.
     */
    private boolean hasUnsavedChanges() {
        return !firstNameField.getText().toString().equals(originalFirstName)
            || !lastNameField.getText().toString().equals(originalLastName);
    }

    /**
     * The dialog's positive action runs saveUser, which finishes the screen only when validation
     * and the save go through. The dialog is dismissed afterwards either way.
     */
    private void confirmDiscard() {
        DialogUtils.showSaveChangesDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveUser();
                dialog.dismiss();
            }
        });
    }

    /**
     * Index -1 is the back action: it finishes at once unless the names changed, in which case the
     * save dialog appears. Any other index is looked up, and only the check item saves.
     */
    class ActionBarListener implements ActionBar.OnActionBarListener {
        @Override
        public void onActionBarItemClick(int index) {
            if (index == -1) {
                if (hasUnsavedChanges()) {
                    confirmDiscard();
                } else {
                    finish();
                }
                return;
            }
            ActionBarItem item = actionBar.getItem(index);
            if (item.getId() == R.id.action_bar_check) {
                saveUser();
            }
        }
    }

    /**
     * Picking from the phone-number table returns a URI for a single phone row. Request code 1001
     * is the one onActivityResult matches.
     */
    private void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 1001);
    }

    /**
     * When the permission is missing, the request goes through PermissionManager with the
     * rationale text kept in permissionMessage, which onRequestPermissionsResult passes back.
     */
    private void checkContactsPermissionAndPick() {
        if (!PermissionManager.getInstance().hasPermissions(this, contactsPermissions)) {
            permissionMessage = getString(R.string.need_permission_read_contacts);
            // Request code 5566 must match the one passed to handleResult.
            PermissionManager.getInstance().requestPermissions(this, 5566, contactsPermissions, permissionMessage,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        launchContactPicker();
                    }

                    @Override
                    public void onDenied() {
                        launchContactPicker();
                    }
                });
        } else {
            launchContactPicker();
        }
    }

    class AddContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            checkContactsPermissionAndPick();
        }
    }

    /**
     * Keeps only digits, so "(02) 8765-4321" becomes "0287654321". Null or empty input gives ""
     * rather than null.
     */
    private String normalizePhone(String number) {
        if (StringUtils.isEmpty(number)) return "";
        return NON_DIGITS.matcher(number).replaceAll("");
    }

    /**
     * Checks run in a fixed order, and the first failure shows a message and returns with the
     * screen left open.
     */
    public void saveUser() {

        final Intent intent = getIntent();

        String firstName = firstNameField.getEditableText().toString().trim();
        String lastName = lastNameField.getEditableText().toString().trim();

        int selectedIndex = stateSpinner.getSelectedItemPosition();
        String phoneNumber = numberField.getEditableText().toString().trim();

        // Phone checks run only outside edit mode. In edit mode the number field is disabled and
        // the saved number comes from the Account.
        if (!("1".equals(flag))) {
            if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
                DialogUtils.showMessage(this, String.format(getString(R.string.please_enter_name),
                        getString(R.string.phone_number)), true);
                return;
            }
            // More than 25 characters is rejected before any parsing.
            if (phoneNumber.length() > 25) {
                DialogUtils.showMessage(this, getString(R.string.exceed_max_phonelen), true);
                return;
            }
            if (!InputValidator.isValidPhoneChars(phoneNumber)) {
                DialogUtils.showMessage(this, getString(R.string.phonenumber_invalid_symbol), true);
                return;
            }

            // Normalize phone
            List<String> regionCodes = PhoneNumberManager.getInstance().getRegionCodes(this);
            // The spinner position indexes the getRegionCodes list, so that list and the spinner's
            // list are read by the same position. Any exception here, such as position -1 when
            // nothing is selected, leaves isValid false.
            boolean isValid = false;
            try {
                String regionCode = regionCodes.get(selectedIndex);
                phoneNumber = PhoneNumberManager.getInstance().normalizeNumber(phoneNumber, regionCode);
                isValid = PhoneNumberManager.getInstance().isValidNumber(phoneNumber, regionCode);
            } catch (Exception e) {
                // skip
            }
            // An invalid or unparsable number only raises a toast, and saving continues with
            // whatever phoneNumber then holds.
            if (!isValid) {
                Toast.makeText(this, String.format(getString(R.string.phonenum_may_be_incorrect)), Toast.LENGTH_SHORT).show();
            }
        }

        if ((firstName == null) || (firstName.length() == 0)) {
            DialogUtils.showMessage(this, String.format(getString(R.string.please_enter_name),
                    getString(R.string.first_name)), true);
            return;
        }
        // First names over 40 characters are rejected, and last names get no length check here.
        if (firstName.length() > 40) {
            DialogUtils.showMessage(this, String.format(getString(R.string.exceed_max_characters),
                    getString(R.string.first_name)), true);
            return;
        }

        // Catches a normalized number that came back null or empty, and a blank number in edit
        // mode.
        if ((phoneNumber == null) || ("".equals(phoneNumber.trim()))) {
            DialogUtils.showMessage(this, String.format(getString(R.string.please_enter_name),
                    getString(R.string.phone_number)), true);
            return;
        }

        if (!InputValidator.isValidName(firstName)) {
            DialogUtils.showMessage(this, String.format(getString(R.string.display_valid)), true);
            return;
        }

        // The last name is optional and is validated only when it is non-empty.
        if (lastName!=null && lastName.length()>0 && !InputValidator.isValidName(lastName)) {
            DialogUtils.showMessage(this, String.format(getString(R.string.displaylastname_valid)), true);
            return;
        }

        // Edit mode updates by the Account's phone number from the intent, not the field text, and
        // always finishes without checking the outcome.
        if ("1".equals(flag)) {
            Account account = (Account) intent.getSerializableExtra("ACCOUNT");
            AuthUserManager.getInstance().updateUser(account.getPhoneNumber(), firstName, lastName, opuUid, nonSmartPhoneFlag);

            this.finish();
            return;
        } else if ("0".equals(flag)) {
            // A false result is reported as a duplicate phone number, and the screen stays open
            // with the entered data.
            if (!AuthUserManager.getInstance().addUser(phoneNumber, firstName, lastName, opuUid, nonSmartPhoneFlag)) {
                DialogUtils.showMessage(this, getString(R.string.cannot_add_same_phone), true);
                return;
            }
            this.finish();
            return;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The super call runs for every result, and only a picker result with code 1001 is read.
        if ((RESULT_OK == resultCode) && (1001 == requestCode)) {
            Cursor cursor = null;
            try {
                Uri result = data.getData();
                String id = null;
                CursorLoader loader = new CursorLoader(this, result, null, null, null, null);
                // loadInBackground runs the query directly on the calling thread, here the main
                // thread.
                cursor = loader.loadInBackground();
                if ((cursor != null) && (cursor.moveToFirst())) {
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber = normalizePhone(phoneNumber);
                    numberField.setText(phoneNumber);
                    // The contact id is found by matching column names case-insensitively; if
                    // several columns match, the last one wins.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        String value = cursor.getString(i);
                        if (columnName.equalsIgnoreCase("contact_id")) {
                            id = value;
                        }
                    }
                    if (id != null) {
                        // Looks up the contact's structured-name row in the Data table by contact
                        // id and MIME type, and uses only the first row found.
                        String[] nameWhereParams = new String[] {id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        Cursor nameCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, nameWhereParams, null);
                        if ((nameCursor != null) && nameCursor.moveToNext()) {
                            String prefix = "";
                            String first = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            String middle = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                            String last = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            first = (first == null) ? "" : first;
                            middle = (middle == null) ? "" : middle;
                            last = (last == null) ? "" : last;
                            // Given and middle names form the first part, so given "Mary", no
                            // middle name and family "Lee" give "Mary".
                            prefix = (first + " " + middle).trim();

                            // With a last-name field, the example fills "Mary" and "Lee". Without
                            // one, the single field gets "Lee Mary " in family-first order,
                            // trailing space included.
                            if (hasLastNameField) {
                                firstNameField.setText(prefix);
                                lastNameField.setText(last);
                            } else {
                                firstNameField.setText(String.format(Locale.getDefault(), "%s %s ", last,prefix));
                            }
                        }
                        if (nameCursor != null) {
                            nameCursor.close();
                        }
                    } else {
                        // Without a contact id, the picked row's display name goes whole into the
                        // first-name field.
                        firstNameField.setText(displayName);
                    }
                }
            } catch (Exception e) {
                // Any failure while reading is printed and dropped, and fields already set keep
                // their text. The finally block closes the picker cursor.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_users_modify);

        firstNameField = findViewById(R.id.authorUserFirstName);
        lastNameField = findViewById(R.id.authorUserLastName);
        // Must be set before onResume, which reads it to decide how to fill the name.
        hasLastNameField = lastNameField.getVisibility() != View.GONE;
        stateSpinner = findViewById(R.id.authorUnitState);
        numberField = findViewById(R.id.authorNumber);
        addButton = findViewById(R.id.addrBookBtn);
        nonSmartPhoneCheck = findViewById(R.id.nonSmartPhone);
        nonSmartMsgView = findViewById(R.id.nonSmartMsg);

        nonSmartPhoneCheck.setOnCheckedChangeListener(new NonSmartPhoneChangeListener());


        int buttonWidth = this.getResources().getDimensionPixelSize(R.dimen.bottom_button_width);
        int marginBottom = this.getResources().getDimensionPixelSize(R.dimen.activity_chart_bottom);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The add-contact button sits below the non-smartphone message when the feature is on and
        // below the number field otherwise. Its width, centering and top margin are the same in
        // both cases.
        if (FeatureFlags.FeatureChecker.isNonSmartPhoneEnabled()) {
            params.addRule(RelativeLayout.BELOW, R.id.nonSmartMsg);
            nonSmartPhoneCheck.setVisibility(View.VISIBLE);
            nonSmartMsgView.setVisibility(View.VISIBLE);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.authorNumber);
            nonSmartPhoneCheck.setVisibility(View.GONE);
            nonSmartMsgView.setVisibility(View.GONE);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, marginBottom, 0, 0);
        addButton.setLayoutParams(params);

        actionBar = findViewById(R.id.action_bar);
        actionBar.addItem(ActionBarItem.ActionBarIcon.Check, R.id.action_bar_check);
        actionBar.setOnActionBarListener(new ActionBarListener());
        actionBar.setTitle(getString(R.string.add_authorized_user));
        addButton.setOnClickListener(new AddContactClickListener());

        // Any exception in this block is ignored, which also skips the touch listener below if an
        // earlier step throws.
        try {
            List<String> regionCodes = PhoneNumberManager.getInstance().getRegionCodesForSpinner(this);
            ContactSpinnerAdapter spinnerAdapter = new ContactSpinnerAdapter(this, regionCodes);
            stateSpinner.setAdapter(spinnerAdapter);

            String defaultRegionCode = getDefaultRegion();
            // The default region is selected by its position in getRegionCodes. If it is absent,
            // the spinner keeps its initial selection.
            int defaultRegionIndex = PhoneNumberManager.getInstance().getRegionCodes(this).indexOf(defaultRegionCode);
            if (defaultRegionIndex != -1) {
                stateSpinner.setSelection(defaultRegionIndex);
            }
            findViewById(R.id.auth_users_modify_parent_layout).setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so other handling still
                    // receives it.
                    hideKeyboard(v);
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Always handled with request code 5566, the code used in checkContactsPermissionAndPick,
        // whatever requestCode arrives.
        PermissionManager.getInstance().handleResult(this, 5566, permissions, grantResults,
                permissionMessage, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Intent intent = getIntent();

        // Extras are read again on every resume, so the mode and the fields are reset from the
        // intent each time.
        flag = intent.getStringExtra("FLAG");
        opuUid = intent.getStringExtra("OPU_UID");

        if ("1".equals(flag)) {

            Account account = (Account) intent.getSerializableExtra("ACCOUNT");
            final Button removeButton = findViewById(R.id.removeUserBtn);
            removeButton.setVisibility(View.VISIBLE);

            // Without a last-name field, the name is joined family name first, as the contact
            // picker also does.
            if (hasLastNameField) {
                firstNameField.setText(account.getFirstName());
                lastNameField.setText(account.getLastName());
            } else {
                firstNameField.setText(account.getLastName() + " " + account.getFirstName());
            }
            // Region and number cannot change when editing, and the number field just shows the
            // stored number.
            stateSpinner.setEnabled(false);
            stateSpinner.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.edit_authorized_user));
            numberField.setText(account.getPhoneNumber());
            numberField.setEnabled(false);
            // Token and original number are kept for the remove call.
            accountToken = account.getAccountToken();
            originalNumber = account.getPhoneNumber();

            removeButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            hideInputMethods();
                            DialogUtils.createConfirmDialog(OGAuthorizedModifyUsersActivity.this, R.string.remove, R.string.remove_auth, R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only after the confirm dialog's remove button, then
                                    // closes the screen without checking the outcome.
                                    AuthUserManager.getInstance().removeUser(opuUid, accountToken, originalNumber, nonSmartPhoneFlag);
                                    finish();
                                }
                            }).show();
                        }
                    }
            );

            // 0:smart phone, 1:non-smart phone
            nonSmartPhoneFlag = account.getNonSmartPhoneFlag();

            // setChecked fires NonSmartPhoneChangeListener when the state changes, which rewrites
            // nonSmartPhoneFlag as "1" or "0". featurePhoneLimit keeps its default -1 in edit
            // mode, so the limit check cannot undo the check.
            if (FeatureFlags.FeatureChecker.isNonSmartPhoneEnabled()) {
                if (StringUtils.isNotEmpty(nonSmartPhoneFlag)) {
                    nonSmartPhoneCheck.setChecked(!account.isSmartPhone());
                }
                // The box is read-only when editing, and a non-smartphone user's message is greyed
                // out.
                nonSmartPhoneCheck.setEnabled(false);
                if (StringUtils.isNotEmpty(nonSmartPhoneFlag) && nonSmartPhoneFlag.equals("1")) {
                    nonSmartMsgView.setTextColor(Color.GRAY);
                }
            }

            addButton.setVisibility(View.INVISIBLE);

            // Captured after filling, so hasUnsavedChanges compares against exactly what is shown.
            originalFirstName = firstNameField.getText().toString();
            originalLastName = lastNameField.getText().toString();

        } else {
            try {
                // Missing extras give -1 and 0, so without FEATURE_PHONE there is no limit.
                featurePhoneLimit = intent.getIntExtra("FEATURE_PHONE", -1);
                featurePhoneCount = intent.getIntExtra("count", 0);
            } catch (Exception e) {
                featurePhoneLimit = -1;
            }
            addButton.setVisibility(View.VISIBLE);
        }
    }

    class NonSmartPhoneChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Checking is refused once the count reaches the limit. With limit 3 and count 3,
                // 3 >= 3 shows the message and unchecks the box, which calls this listener again
                // with false and sets the flag to "0".
                if (featurePhoneLimit > -1 && featurePhoneCount >= featurePhoneLimit) {
                    DialogUtils.showFormattedMessage(OGAuthorizedModifyUsersActivity.this, getString(R.string.exceed_max_feature_phone_user), opuUid);
                    nonSmartPhoneCheck.setChecked(false);
                    return;
                }

                nonSmartPhoneFlag = "1";
            } else {
                nonSmartPhoneFlag = "0";
            }

        }
    }

}
