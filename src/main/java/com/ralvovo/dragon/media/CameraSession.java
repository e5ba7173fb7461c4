package com.ralvovo.dragon.media;

import android.app.Activity;
import android.media.AudioManager;
import android.view.WindowManager;

/**
 * Sets the window up for watching a camera: the screen stays on, and the volume keys control the
 * camera's sound.
 */
public class CameraSession {
    public CameraSession(Activity activity, String agentUid) {
        if (agentUid == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
