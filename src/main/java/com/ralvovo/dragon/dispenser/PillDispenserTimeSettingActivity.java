package com.ralvovo.dragon.dispenser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import com.ralvovo.dragon.BaseActivity;

import java.util.Locale;

/**
 * Picks one dose time, given and returned as "HOUR" ("1".."12"), "MINUTE" ("00".."59") and
 * "AMPM" ("AM"/"PM"). Back returns the picked time, its minute down to the rows' 10-minute steps.
 */
public class PillDispenserTimeSettingActivity extends BaseActivity {
    private TimePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int hour = Integer.parseInt(intent.getStringExtra("HOUR")) % 12;
        picker = new TimePicker(this);
        picker.setIs24HourView(false);
        picker.setHour("PM".equals(intent.getStringExtra("AMPM")) ? hour + 12 : hour);
        picker.setMinute(Integer.parseInt(intent.getStringExtra("MINUTE")));
        setContentView(picker);
    }

    @Override
    public void onBackPressed() {
        int hour = picker.getHour();
        setResult(RESULT_OK, new Intent().putExtra("HOUR", String.valueOf(hour % 12 == 0 ? 12 : hour % 12))
                .putExtra("MINUTE", String.format(Locale.US, "%02d", picker.getMinute() / 10 * 10))
                .putExtra("AMPM", hour < 12 ? "AM" : "PM"));
        finish();
    }
}
