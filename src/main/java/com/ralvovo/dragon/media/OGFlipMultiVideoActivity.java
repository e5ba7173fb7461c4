package com.ralvovo.dragon.media;

import android.os.Bundle;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.OGFamilyAppActivity;

import sdk.client.core.DeviceManager;

/**
 * The video screen pages across every camera, so this hands the user on to it at the first
 * camera, with the extras home gives a single camera. With no camera it just closes.
 */
public class OGFlipMultiVideoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceManager.getInstance().getDevices().isEmpty()) {
            this.startActivity(OGFamilyAppActivity.cameraVideoIntent(this, DeviceManager.getInstance().getDevices().get(0)));
        }
        this.finish();
    }
}
