/*
 * An activity with no members; everything comes from BaseActivity.
 */
package com.ralvovo.dragon.arm;

import com.ralvovo.dragon.BaseActivity;

public class OGArmActivity extends BaseActivity {
}
