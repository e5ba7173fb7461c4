/*
 * Hosts history video playback: onCreate only sets the history_video_act layout, and the
 * configuration-change override only calls BaseActivity.
 */
package com.ralvovo.dragon.event;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;

public class OGHistoryVideoActivity extends BaseActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history_video_act);
    }
}
