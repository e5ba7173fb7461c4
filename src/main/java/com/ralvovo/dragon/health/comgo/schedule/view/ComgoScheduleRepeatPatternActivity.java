/*
 * Shows a fixed list of repeat options and converts their checked states to and from a string of
 * '1' and '0' characters, passed in and returned under the REPEAT_PATTERN extra. onResume applies
 * the incoming string once. onBackAction, reached from the action bar's back button, reads the
 * checks back and finishes with RESULT_OK.
 */
package com.ralvovo.dragon.health.comgo.schedule.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.BaseListActivity;

public class ComgoScheduleRepeatPatternActivity extends BaseListActivity {
	private ActionBar actionBar;
	private String repeatPattern;
	
	@Override
	public void onBackAction() {
		try {
			repeatPattern = "";
			// Always yields exactly seven characters, from rows 0 to 6. With rows 0 and 2 checked
			// the result is "1010000".
			for (int i = 0; i < 7; i++) {
				boolean isItemChecked = getList().isItemChecked(i);
				repeatPattern += isItemChecked ? "1" : "0";
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra("REPEAT_PATTERN", repeatPattern);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getCustomActionBar();
		actionBar.setTitle(getString(R.string.repeat));
		getList().setAdapter(
				new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice,
						android.R.id.text1, getResources().getStringArray(
								R.array.arm_schedule_repeat_pattern_list)));

		ActionBar.OnActionBarListener actionBarListener = new ActionBar.OnActionBarListener() {

			@Override
			public void onActionBarItemClick(int resourceId) {
				// -1 stands for the back button
				if (resourceId == -1) {
					onBackAction();
				}
			}
		};
		actionBar.setOnActionBarListener(actionBarListener);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The intent's checks are applied on the first resume only, so a later resume keeps the
		// user's changes.
		if (repeatPattern != null) {
			return;
		}
		try {
			// Character i sets the check on row i, so "0110000" checks rows 1 and 2. A missing
			// extra leaves repeatPattern null; the exception from length() is caught, and the next
			// resume tries again.
			repeatPattern = getIntent().getStringExtra("REPEAT_PATTERN");
			
			for (int i=0; i<repeatPattern.length();i++) {
				getList().setItemChecked(i, String.valueOf(repeatPattern.charAt(i)).equals("1") ? true : false);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
