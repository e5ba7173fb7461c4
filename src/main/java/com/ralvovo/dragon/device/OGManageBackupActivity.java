/*
 * A BaseActivity subclass declaring no fields or methods.
 */
package com.ralvovo.dragon.device;

import com.ralvovo.dragon.BaseActivity;

public class OGManageBackupActivity extends BaseActivity {
}
