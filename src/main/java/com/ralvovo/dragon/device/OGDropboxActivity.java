/*
 * An activity with no code of its own beyond BaseActivity.
 */
package com.ralvovo.dragon.device;

import com.ralvovo.dragon.BaseActivity;

public class OGDropboxActivity extends BaseActivity {
}
