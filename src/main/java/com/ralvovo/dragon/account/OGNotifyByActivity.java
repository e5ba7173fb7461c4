/*
 * Lists the notify_by_value_list choices with the caller's current one checked. One tap returns
 * that row's position as RESULT_OK and closes the screen; back leaves without a result.
 */
package com.ralvovo.dragon.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;

/** Picks how an emergency contact is told: returns the index into notify_by_value_list as "NOTIFY_BY". */
public class OGNotifyByActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.notify_by));
        actionBar.setOnActionBarListener(new ActionBarListener(this));
        ListView list = findViewById(R.id.base_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.notify_by_value_list)));
        // A missing extra checks the first row.
        list.setItemChecked(getIntent().getIntExtra("NOTIFY_BY", 0), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The position is the index into notify_by_value_list, the same number the caller
            // passed in as NOTIFY_BY.
            setResult(RESULT_OK, new Intent().putExtra("NOTIFY_BY", position));
            finish();
        });
    }
}
