/*
 * An empty BaseActivity subclass that adds no behaviour of its own.
 */
package com.ralvovo.dragon.automation;

import com.ralvovo.dragon.BaseActivity;

public class OGAutomationActivity extends BaseActivity {
}
