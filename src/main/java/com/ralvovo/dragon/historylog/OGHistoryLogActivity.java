/*
 * An activity that adds nothing to BaseActivity and only inherits.
 */
package com.ralvovo.dragon.historylog;

import com.ralvovo.dragon.BaseActivity;

public class OGHistoryLogActivity extends BaseActivity {
}
