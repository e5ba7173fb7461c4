/*
 * Empty screen built only on what BaseActivity already provides.
 */
package com.ralvovo.dragon;

public class OGNewReleaseIntro extends BaseActivity {
}
