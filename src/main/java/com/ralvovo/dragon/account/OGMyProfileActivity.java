/*
 * Shows the signed-in user's profile: names, email and its verification state, event subscription,
 * and the stored user name. While resumed, it observes ProfileManager and redraws whenever a
 * "PROFILE" message arrives. Tapping a row opens OGMyProfileEditActivity with an edit type from 1
 * to 5, and only the email edit (type 3) waits for a result. After a successful email edit it
 * compares the new email with the one saved to preferences at the last pause and shows a
 * verification dialog if they differ. Sign-out clears several managers and finishes with
 * RESULT_OK.
 */
package com.ralvovo.dragon.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nestlabs.sdk.Callback;
import com.nestlabs.sdk.NestException;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.device.nest.NestManager;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.UserProfile;

import sdk.client.core.DeviceManager;
import sdk.client.core.EventManager;
import sdk.client.core.ProfileManager;
import sdk.client.core.ActivationMessage;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

public class OGMyProfileActivity extends BaseActivity implements Observer {
    /**
     * Default shared preferences. "email" is the baseline written in onPause, and "uname" is shown
     * as the phone number.
     */
    SharedPreferences preferences;

    private TextView phoneNumberText;
    private TextView emailStatusText;
    private TextView emailText;
    private TextView firstNameText;
    private TextView lastNameText;
    ViewGroup firstNameRow;
    ViewGroup lastNameRow;
    ViewGroup emailRow;
    ViewGroup eventRow;
    /**
     * Recomputed on each onResume from the last name row's visibility. When false, the first name
     * row shows "last first".
     */
    private boolean firstNameFirst = true;
    private TextView eventEmailText;

    private UserProfile profile;

    /**
     * Does nothing when the saved email equals the profile's email. A null profile email never
     * equals, so the dialog shows. A null profile throws, and the exception is printed.
     */
    private void showEmailVerificationIfChanged() {
        try {
            if (preferences.getString("email", "").equals(profile.getEmail())) {
                return;
            }
            DialogUtils.createAlertDialog(this, R.string.email_verification_title, R.string.email_verification_message, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread lets update() call this from any thread. The profile is reloaded from
     * ProfileManager on every call, and a null profile leaves the views as they were.
     */
    private void refreshProfile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profile = ProfileManager.getInstance().getProfile();
                try {
                    if (profile != null) {
                        String email = profile.getEmail();
                        emailText.setText(email == null ? "" : email);
                        if (firstNameFirst) {
                            String fname = profile.getFirstName();
                            if (fname == null) fname = "";
                            // Names longer than 15 characters are cut to 15 plus "...". A
                            // 20-character name shows as 18 characters.
                            if (fname.length() > 15) {
                                fname = fname.substring(0, 15) + "...";
                            }
                            firstNameText.setText(fname);
                            String lname = profile.getLastName();
                            if (lname == null) lname = "";
                            if (lname.length() > 15) {
                                lname = lname.substring(0, 15) + "...";
                            }
                            lastNameText.setText(lname);
                        } else {
                            String fname = profile.getFirstName();
                            String lname = profile.getLastName();
                            // Shows last name, a space, then first name in the first name row,
                            // leaving the profile itself as it is. Missing parts become "", so two
                            // nulls give " ".
                            fname = (lname == null ? "" : lname) + " " + (fname == null ? "" : fname);
                            if (fname.length() > 15) {
                                fname = fname.substring(0, 15) + "...";
                            }
                            firstNameText.setText(fname);
                        }
                        eventEmailText.setText(eventSubscriptionLabel(profile));
                        // The "not verified" label and the event row swap by the same flag, so
                        // exactly one of them is visible.
                        emailStatusText.setVisibility(profile.isEmailVerified() ? View.GONE : View.VISIBLE);
                        eventRow.setVisibility(profile.isEmailVerified() ? View.VISIBLE : View.GONE);
                        // Listeners are rebuilt on each refresh so every editor opens with the
                        // current values.
                        bindRowClicks();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the class by name and calls its static getInstance, then destroy(Context). Any
     * failure, including the class being absent, is silently ignored.
     */
    public void destroyDropboxClient() {
        try {
            String className = "com.ralvovo.utils.dropbox.DropboxClientFactory";
            Class dropboxClass = Class.forName(className);
            if (dropboxClass != null) {
                Method getInstance = dropboxClass.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                Method destroy = dropboxClass.getMethod("destroy", Context.class);
                destroy.invoke(instance, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same reflective pattern as destroyDropboxClient, calling unlinkKanbox(Context). All failures
     * are ignored.
     */
    public void unlinkKanbox() {
        try {
            String className = "com.ralvovo.utils.KanboxHelper";
            Class kanboxClass = Class.forName(className);
            if (kanboxClass != null) {
                Method getInstance = kanboxClass.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                Method unlink = kanboxClass.getMethod("unlinkKanbox", Context.class);
                unlink.invoke(instance, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Edit types are 1 first name, 2 last name, 3 email, 4 event label and 5 password, which gets
     * an empty value. The profile must be non-null; refreshProfile calls this only inside its null
     * check.
     */
    public void bindRowClicks() {
        firstNameRow.setOnClickListener(new ProfileFieldClickListener(getString(R.string.first_name), profile.getFirstName(), 1));
        lastNameRow.setOnClickListener(new ProfileFieldClickListener(getString(R.string.last_name), profile.getLastName(), 2));
        emailRow.setOnClickListener(new ProfileFieldClickListener(getString(R.string.email), profile.getEmail(), 3));
        eventRow.setOnClickListener(new ProfileFieldClickListener(getString(R.string.event_label), profile.getEventLabel(), 4));
        Button changePassword = findViewById(R.id.pwdView);
        changePassword.setOnClickListener(new ProfileFieldClickListener(getString(R.string.change_password), "", 5));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("OGMyProfile", "onActivityResult() req:" + requestCode + " result=" + resultCode);
        // openEditor uses the edit type as the request code, so 3 is the email editor's result.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // email is changed; the editor saved it through ProfileManager, which now holds it
                profile = ProfileManager.getInstance().getProfile();
                this.showEmailVerificationIfChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        firstNameRow = findViewById(R.id.firstView);
        lastNameRow = findViewById(R.id.lastView);
        emailRow = findViewById(R.id.emailView);
        eventRow = findViewById(R.id.subView);

        phoneNumberText = findViewById(R.id.phone_num);
        emailText = findViewById(R.id.email_addr_text);
        firstNameText = findViewById(R.id.first_name_text);
        lastNameText = findViewById(R.id.last_name_text);
        emailStatusText = findViewById(R.id.email_status);
        eventEmailText = findViewById(R.id.event_email);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar bar = findViewById(R.id.action_bar);
        bar.setTitle(getString(R.string.profile_edit));
        bar.setOnActionBarListener(new ActionBarListener(this));
        DialogUtils.setTabIcon(this, R.drawable.tab_myprofile);
    }

    /**
     * Stops observing while paused. The saved email becomes the baseline for
     * showEmailVerificationIfChanged. Opening the email editor pauses this screen first, so the
     * old email is stored, and a new one triggers the dialog on return. A null profile throws
     * here, and the exception is caught.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ProfileManager.getInstance().deleteObserver(this);
        try {
            preferences.edit().putString("email", profile.getEmail()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProfileManager.getInstance().addObserver(this);

        // Re-read on every resume so refreshProfile picks the matching name layout.
        firstNameFirst = lastNameRow.getVisibility() != View.GONE;
        ((TextView) findViewById(R.id.your_account)).setText(this.getString(R.string.your_account_is) + " ");
        phoneNumberText.setText(preferences.getString("uname", ""));
        refreshProfile();
    }

    /**
     * The Nest token revoke is asynchronous, and its callbacks only log or clear Nest state. The
     * rest of sign-out runs at once without waiting for them.
     */
    public void signOutClicked(View view) {
        if (AccessControl.isActionBlocked(this))
            return;

        NestManager.getInstance().revokeToken(this, new Callback() {
            @Override
            public void onFailure(NestException e) {
                Log.e(tag, e.toString());
            }

            @Override
            public void onSuccess() {
                Log.d(tag, "Nest auth token revoked");
                NestManager.getInstance().setAuthorized(false);
                NestManager.getInstance().clearCredentials();
            }
        });

        // Shadows the field with the same default preferences to record the "signout" flag.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("signout", true);
        editor.apply();
        OGApplication.getInstance().getSession().reset();
        this.destroyDropboxClient();
        this.unlinkKanbox();
        DeviceManager.getInstance().onSignOut(this);
        EventManager.getInstance().clear();
        this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Casts the argument to ActivationMessage, so any other type throws ClassCastException. Only
     * the "PROFILE" topic, matched ignoring case, triggers a redraw.
     */
    @Override
    public void update(Observable observable, Object o) {
        ActivationMessage msg = (ActivationMessage) o;
        String topic = msg.getType();
        if (topic.equalsIgnoreCase("PROFILE")) {
            refreshProfile();
        }
    }

    /**
     * Title, value and edit type are captured when bindRowClicks runs, so a tap uses those values
     * until the next refresh.
     */
    class ProfileFieldClickListener implements View.OnClickListener {
        private String title;
        private String value;
        private int editType;

        public ProfileFieldClickListener(String title, String value, int editType) {
            this.title = title;
            this.value = value;
            this.editType = editType;
        }

        @Override
        public void onClick(View v) {
            if (AccessControl.isActionBlocked(OGMyProfileActivity.this)) return;
            openEditor(
                this.title,
                this.value,
                this.editType
            );
        }
    }

    /**
     * Sends the whole profile along with the field value. Only edit type 3 uses
     * startActivityForResult, with request code 3. The other types open without a result.
     */
    private void openEditor(String title, String value, int editType) {
        Intent i = new Intent(this, OGMyProfileEditActivity.class);
        i.putExtra("value", value);
        i.putExtra("profile", profile);
        i.putExtra("title", title);
        i.putExtra("edittype", editType);
        if (editType == 3) {
            startActivityForResult(i, editType);
        } else {
            startActivity(i);
        }
    }

    /**
     * Picks the subscribed or unsubscribed label from the profile's flag.
     */
    private String eventSubscriptionLabel(UserProfile profile) {
        return getString(profile.isEventSubscribed() ? R.string.event_subscribed : R.string.event_unsubscribed);
    }
}
