/*
 * Empty screen; all of its behaviour comes from BaseActivity.
 */
package com.ralvovo.dragon;

public class OGNetworkTestActivity extends BaseActivity {
}
