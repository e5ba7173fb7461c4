/*
 * Two buttons end the screen, and each sets a result before finish(). OK returns only non-blank,
 * trimmed input. Rescan always returns RESULT_CANCELED with the flag set.
 */
package com.ralvovo.dragon.cda;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;

/** Manual serial entry: returns "SerialNumber", or cancels with "Rescan" to scan the barcode again. */
public class OGSubActivateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_activate);
        EditText serial = findViewById(R.id.serial_input);
        findViewById(R.id.serial_ok).setOnClickListener(v -> {
            String sn = serial.getText().toString().trim();
            // Blank or whitespace-only input keeps the screen open with no result set; " AB12 " is
            // returned as "AB12".
            if (sn.isEmpty()) return;
            setResult(RESULT_OK, new Intent().putExtra("SerialNumber", sn));
            finish();
        });
        findViewById(R.id.rescan).setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent().putExtra("Rescan", true));
            finish();
        });
    }
}
