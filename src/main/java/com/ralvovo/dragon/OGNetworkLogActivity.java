/*
 * Empty screen that takes all of its behaviour from BaseActivity.
 */
package com.ralvovo.dragon;

public class OGNetworkLogActivity extends BaseActivity {
}
