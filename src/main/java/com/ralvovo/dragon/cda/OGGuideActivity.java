package com.ralvovo.dragon.cda;

import android.os.Bundle;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;

/** Shown when the Wi-Fi search finds no single hub: tells how to ready the hub, then hands over to manual entry (result 1). */
public class OGGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        findViewById(R.id.enter_serial).setOnClickListener(v -> {
            setResult(1);
            finish();
        });
    }
}
