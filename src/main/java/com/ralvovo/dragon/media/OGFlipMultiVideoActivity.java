package com.ralvovo.dragon.media;

import android.content.Intent;
import android.os.Bundle;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.model.CameraInfo2;

import sdk.client.core.DeviceManager;

/**
 * The video screen pages across every camera, so this hands the user on to it at the first
 * camera, with the extras home gives a single camera.
 */
public class OGFlipMultiVideoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraInfo2 cameraInfo2 = DeviceManager.getInstance().getDevices().get(0);
        Intent i = new Intent(this, OGVideoActivity.class);
        i.putExtra("agentUid", cameraInfo2.getAgentUid());
        i.putExtra("dispname", cameraInfo2.getOpuName() + ":" + cameraInfo2.getName());
        i.putExtra("function", cameraInfo2.getFeatures());
        i.putExtra("EXTRA_START_FROM_HOME", true);
        this.startActivity(i);
        this.finish();
    }
}
