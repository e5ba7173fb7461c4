package com.ralvovo.dragon;

public class OGEmergencyActivity extends BaseActivity {
}
