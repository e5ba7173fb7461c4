/*
 * Empty screen carrying nothing beyond the BaseActivity helpers.
 */
package com.ralvovo.dragon;

public class OGWebViewActivity extends BaseActivity {
}
