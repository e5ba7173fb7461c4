/*
 * An activity that declares nothing of its own beyond BaseActivity.
 */
package com.ralvovo.dragon.activitytracker;

import com.ralvovo.dragon.BaseActivity;

public class OGActivityTrackerActivity extends BaseActivity {
}
