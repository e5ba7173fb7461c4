/*
 * Declares an activity that adds nothing to BaseActivity; every behavior comes from the base
 * class.
 */
package com.ralvovo.dragon.notification;

import com.ralvovo.dragon.BaseActivity;

public class OGEventAlertToneActivity extends BaseActivity {
}
