package com.ralvovo.dragon;

public class OGLoginActivity extends BaseActivity {
}
