package com.ralvovo.dragon.device;

import com.ralvovo.dragon.BaseActivity;

public class OGDeviceListActivity extends BaseActivity {
}
