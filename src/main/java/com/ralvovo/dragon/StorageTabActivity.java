package com.ralvovo.dragon;

import android.content.Intent;

public class StorageTabActivity extends BaseActivity {

    public void startChildActivity(Intent intent) {
        startActivity(intent);
    }

    public void onTabResumed() {
    }
}
