package com.ralvovo.dragon.innovateCda;

import com.ralvovo.dragon.BaseActivity;

public class InnovateCdaActivity extends BaseActivity {
}
