package com.ralvovo.zxing.client.android;

import com.ralvovo.dragon.BaseActivity;

public class CaptureActivity extends BaseActivity {
}
