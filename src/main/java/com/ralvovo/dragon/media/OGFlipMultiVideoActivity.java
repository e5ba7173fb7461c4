package com.ralvovo.dragon.media;

import com.ralvovo.dragon.BaseActivity;

public class OGFlipMultiVideoActivity extends BaseActivity {
}
