/*
 * An activity for this integration that only inherits BaseActivity's behaviour.
 */
package com.ralvovo.dragon.integration.google;

import com.ralvovo.dragon.BaseActivity;

public class GoogleAssistantActivity extends BaseActivity {
}
