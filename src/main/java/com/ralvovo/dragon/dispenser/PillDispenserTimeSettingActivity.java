package com.ralvovo.dragon.dispenser;

import com.ralvovo.dragon.BaseActivity;

public class PillDispenserTimeSettingActivity extends BaseActivity {
}
