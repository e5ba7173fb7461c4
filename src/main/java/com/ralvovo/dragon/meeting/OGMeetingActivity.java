/*
 * Declares an activity that inherits all of its behavior from BaseActivity and adds none of its
 * own.
 */
package com.ralvovo.dragon.meeting;

import com.ralvovo.dragon.BaseActivity;

public class OGMeetingActivity extends BaseActivity {
}
