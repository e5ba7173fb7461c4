/*
 * Checks that both fields are filled, signs in through DeviceManager, then stores the user name
 * and a cleared sign-out flag in default preferences. It marks the session as logged in, opens
 * OGFamilyAppActivity and closes itself.
 */
package com.ralvovo.dragon;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import sdk.client.core.DeviceManager;

/**
 * The sign-in screen: the account's user name and password. A sign-in leaves what home reads
 * afterwards (the "uname" preference and loginResult 1) and opens home as the launcher does.
 */
public class OGLoginActivity extends BaseActivity {
    private EditText userNameText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        userNameText = findViewById(R.id.login_user_name);
        passwordText = findViewById(R.id.login_password);
        findViewById(R.id.login_sign_in).setOnClickListener(view -> signIn());
    }

    private void signIn() {
        // The user name is trimmed but the password is not, so spaces around a password count.
        String userName = userNameText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_fields_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // On a refused sign-in nothing is stored and the screen stays open.
        if (!DeviceManager.getInstance().signIn(userName, password)) {
            Toast.makeText(this, R.string.login_refused, Toast.LENGTH_SHORT).show();
            return;
        }
        // apply() writes in the background; the in-memory values are already visible to the next
        // screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("uname", userName).putBoolean("signout", false).apply();
        OGApplication.getInstance().getSession().loginResult = 1;
        Intent i = new Intent(this, OGFamilyAppActivity.class);
        i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(i);
        // Finishing removes the login from the back stack, so back from home does not return here.
        finish();
    }
}
