/*
 * Empty screen; its only behaviour is that of BaseActivity.
 */
package com.ralvovo.dragon;

public class OGPhoneVerifyActivity extends BaseActivity {
}
