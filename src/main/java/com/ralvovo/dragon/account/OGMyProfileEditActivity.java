package com.ralvovo.dragon.account;

import com.ralvovo.dragon.BaseActivity;

public class OGMyProfileEditActivity extends BaseActivity {
}
