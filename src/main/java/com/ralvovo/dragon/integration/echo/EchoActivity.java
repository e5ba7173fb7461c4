/*
 * An activity for this integration that only inherits BaseActivity's behaviour.
 */
package com.ralvovo.dragon.integration.echo;

import com.ralvovo.dragon.BaseActivity;

public class EchoActivity extends BaseActivity {
}
