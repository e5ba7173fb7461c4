/*
 * An activity declaring nothing beyond what BaseActivity gives.
 */
package com.ralvovo.dragon.device.settings;

import com.ralvovo.dragon.BaseActivity;

public class OGContinuousRecordingActivity extends BaseActivity {
}
