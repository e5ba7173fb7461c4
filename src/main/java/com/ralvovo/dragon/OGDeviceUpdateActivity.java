package com.ralvovo.dragon;

public class OGDeviceUpdateActivity extends BaseActivity {
}
