package com.ralvovo.dragon.event;

import android.os.Bundle;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;

/**
 * Shows the "event" it is started with in an OGEventDetailFragment.
 */
public class OGReplayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_replay);
    }
}
