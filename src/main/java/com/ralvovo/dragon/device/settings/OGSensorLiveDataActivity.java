/*
 * An empty subclass of BaseActivity, adding nothing.
 */
package com.ralvovo.dragon.device.settings;

import com.ralvovo.dragon.BaseActivity;

public class OGSensorLiveDataActivity extends BaseActivity {
}
