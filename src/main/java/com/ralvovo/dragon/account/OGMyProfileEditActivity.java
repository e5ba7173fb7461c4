/*
 * Reads the field type, title and starting value from the launching intent and sets the keyboard
 * to match the type. Save checks the trimmed value, passes it with the type number to
 * ProfileManager and returns to the caller.
 */
package com.ralvovo.dragon.account;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;

import sdk.client.core.ProfileManager;

/**
 * Edits the one profile value named by the "edittype" extra (1 first name, 2 last name, 3 e-mail,
 * 4 event e-mail label, 5 password), starting from "value"; Save stores it through ProfileManager
 * and ends with RESULT_OK.
 */
public class OGMyProfileEditActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit);
        // A missing extra gives 0, which matches no special input type and must not be empty.
        final int editType = getIntent().getIntExtra("edittype", 0);
        ActionBar bar = findViewById(R.id.action_bar);
        bar.setTitle(getIntent().getStringExtra("title"));
        bar.setOnActionBarListener(new ActionBarListener(this));
        final EditText edit = findViewById(R.id.profile_edit_value);
        edit.setText(getIntent().getStringExtra("value"));
        // Types 3 and 5 change the keyboard; other types keep the layout's input type.
        if (editType == 3) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (editType == 5) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        findViewById(R.id.profile_edit_save).setOnClickListener(v -> {
            // The value is trimmed for every type, password included, so leading and trailing
            // spaces are dropped.
            String value = edit.getText().toString().trim();
            // Only type 4 may be saved empty, which clears that label.
            if (value.isEmpty() && editType != 4) {
                edit.setError(getString(R.string.profile_value_required));
                return;
            }
            ProfileManager.getInstance().updateProfile(editType, value);
            setResult(RESULT_OK);
            finish();
        });
    }
}
