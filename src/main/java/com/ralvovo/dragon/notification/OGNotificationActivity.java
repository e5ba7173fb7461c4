/*
 * Declares an activity with no members of its own, so it behaves exactly as BaseActivity does.
 */
package com.ralvovo.dragon.notification;

import com.ralvovo.dragon.BaseActivity;

public class OGNotificationActivity extends BaseActivity {
}
