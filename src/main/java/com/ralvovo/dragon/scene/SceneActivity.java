package com.ralvovo.dragon.scene;

import com.ralvovo.dragon.BaseActivity;

public class SceneActivity extends BaseActivity {
}
