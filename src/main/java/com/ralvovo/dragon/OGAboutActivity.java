/*
 * Empty screen; everything it has comes from BaseActivity.
 */
package com.ralvovo.dragon;

public class OGAboutActivity extends BaseActivity {
}
