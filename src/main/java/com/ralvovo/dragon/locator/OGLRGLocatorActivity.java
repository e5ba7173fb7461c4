/*
 * An activity for this feature that only inherits BaseActivity's behaviour.
 */
package com.ralvovo.dragon.locator;

import com.ralvovo.dragon.BaseActivity;

public class OGLRGLocatorActivity extends BaseActivity {
}
