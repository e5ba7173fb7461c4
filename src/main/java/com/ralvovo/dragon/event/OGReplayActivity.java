package com.ralvovo.dragon.event;

import com.ralvovo.dragon.BaseActivity;

public class OGReplayActivity extends BaseActivity {
}
