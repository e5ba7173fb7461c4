package com.ralvovo.dragon.cda;

import com.ralvovo.dragon.BaseActivity;

public class OGSubActivateActivity extends BaseActivity {
}
