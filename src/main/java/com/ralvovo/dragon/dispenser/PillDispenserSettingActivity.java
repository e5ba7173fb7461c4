/*
 * Holds a dispenser schedule in three forms and converts between them: 24-hour "HHmm" strings in
 * timeSlots, 12-hour TimeSlot items in the list adapter, and index positions on six rows of
 * wheels. onStart turns stored strings into TimeSlot items with buildTimeSlots, orders them with
 * sortTimes and lays them onto rows through the applyTime methods. The wheel listeners and
 * formatTimeSlot turn wheel positions back into strings and into the Dates in slotDates. On save,
 * collectTimeStrings gathers the visible rows, hasNoDuplicateTimes and hasValidIntervals gate the
 * write, and the result goes to DeviceCommands and then DeviceManager. The hasChanges flag stops
 * onStart from reloading stored data over edits, and confirmDiscardChanges recomputes it against
 * the clone taken in onCreate.
 */
package com.ralvovo.dragon.dispenser;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.health.comgo.schedule.view.ComgoScheduleRepeatPatternActivity;
import com.ralvovo.dragon.replay.TimeListAdapter;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.DispenserSchedule;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.TimeSlot;

import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Edits one sensor's dispenser schedule: up to six time rows, each with hour, minute and AM/PM
 * wheels, plus an enable toggle. The intent must carry "OPU_UID" and "SENSOR_UID". Saving sends
 * the schedule to the device and stores it through DeviceManager.
 */
public class PillDispenserSettingActivity extends BaseActivity {

	// keys
	private String opuUid = "";
	/**
	 * Both ids are overwritten from the intent in onCreate and key every DeviceManager lookup on
	 * this page.
	 */
	private String sensorUid = "";
	/**
	 * Taken from the stored schedule in onStart and passed unchanged to both save calls; it stays
	 * empty when nothing is stored.
	 */
	private String deviceName = "";
	/**
	 * Seven flag characters read by buildRepeatLabel: index 0 is Calendar day 1 (Sunday) and index
	 * 6 is day 7 (Saturday), so "0111110" means Monday to Friday. buildRepeatLabel reads exactly
	 * seven characters, so the string must be at least that long.
	 */
	private String repeatDays = "1111111";
	/**
	 * "1" when the schedule is on and "0" when off; refreshViews checks the toggle for anything
	 * other than "0", and saving or the discard check reads the value back from the toggle.
	 */
	private String enabledState = "0";
	/**
	 * Status of the stored schedule; refreshViews shows the pending label only when it equals
	 * "301".
	 */
	private String scheduleState = "";
	/**
	 * Six "HHmm" strings, with "" for an unused entry. The wheel listeners write entry row-1 for
	 * their own row, but collectTimeStrings returns the visible rows packed to the front, so after
	 * a save or a discard check an index no longer has to match a row number.
	 */
	private String[] timeSlots = { "0700", "", "", "", "", "" };
	/**
	 * Set by every edit and by the discard check. While it is true, onStart does not reload
	 * the stored schedule.
	 */
	private boolean hasChanges = false;

	/**
	 * stores the date of the 6 time slots so that intervals can be validated
	 */
	private Date[] slotDates = new Date[6];
	/**
	 * Produces the stored and sent form, e.g. 1:30 PM becomes "1330".
	 */
	private SimpleDateFormat hhmmFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
	/**
	 * Produces the 12-hour display part, e.g. 13:30 becomes "01:30"; formatTimeSlot appends the
	 * localized AM/PM name.
	 */
	private SimpleDateFormat hhmmAmPmFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());

	// backup
	private DispenserSchedule savedSchedule;

	// adapter
	private TimeListAdapter timeListAdapter;
	
	// List values
	private ArrayList<TimeSlot> timeItems;

	// UI
	private ViewGroup time1View;
	/**
	 * The timeNView rows decide what counts as a scheduled time: findNextFreeSlot,
	 * collectTimeStrings, hasValidIntervals and the delete handlers all test their visibility, so
	 * a row set to GONE is left out of a save.
	 */
	private ViewGroup time2View;
	private ViewGroup time3View;
	private ViewGroup time4View;
	private ViewGroup time5View;
	private ViewGroup time6View;
	/**
	 * The timeNWheelView panels hold each row's three wheels; they only expand or collapse a row
	 * for editing and play no part in what is saved.
	 */
	private ViewGroup time1WheelView;
	private ViewGroup time2WheelView;
	private ViewGroup time3WheelView;
	private ViewGroup time4WheelView;
	private ViewGroup time5WheelView;
	private ViewGroup time6WheelView;
	/**
	 * timeLine0 is shown as soon as any row is shown and hidden when the last row is deleted;
	 * timeLine1 to timeLine6 follow their own rows.
	 */
	private View timeLine0;
	private View timeLine1;
	private View timeLine2;
	private View timeLine3;
	private View timeLine4;
	private View timeLine5;
	private View timeLine6;	
	private TextView repeatText;
	/**
	 * At save time the enabled flag is read from this toggle; the delete handlers, the empty-list
	 * observer and onActivityResult can uncheck it when no time remains.
	 */
	private ToggleButton enableToggle;
	private TextView pendingText;
	private TextView time1Text;
	private TextView time2Text;
	private TextView time3Text;
	private TextView time4Text;
	private TextView time5Text;
	private TextView time6Text;
	
	// wheels
	private WheelVerticalView time1HourWheel;
	/**
	 * Wheel positions are indexes: hour index 0-11 shows "01"-"12", minute index 0-5 shows 00-50
	 * in steps of ten, and AM/PM index 0 is the AM name and 1 the PM name.
	 */
	private WheelVerticalView time1MinuteWheel;
	private WheelVerticalView time1AmPmWheel;
	private WheelVerticalView time2HourWheel;
	private WheelVerticalView time2MinuteWheel;
	private WheelVerticalView time2AmPmWheel;
	private WheelVerticalView time3HourWheel;
	private WheelVerticalView time3MinuteWheel;
	private WheelVerticalView time3AmPmWheel;
	private WheelVerticalView time4HourWheel;
	private WheelVerticalView time4MinuteWheel;
	private WheelVerticalView time4AmPmWheel;
	private WheelVerticalView time5HourWheel;
	private WheelVerticalView time5MinuteWheel;
	private WheelVerticalView time5AmPmWheel;
	private WheelVerticalView time6HourWheel;
	private WheelVerticalView time6MinuteWheel;
	private WheelVerticalView time6AmPmWheel;

	// action bar
	private ActionBar actionBar;

	/*
	 * Listeners
	 */
	OnWheelChangedListener time1WheelListener = new OnWheelChangedListener() {

		// Runs on each position change of a wheel that has this listener. The identity check
		// limits it to row 1's wheels; it rebuilds timeSlots[0] and the row label from all three
		// wheels, and formatTimeSlot also refreshes slotDates[0]. Exceptions are printed and
		// swallowed, so a scroll cannot end the activity.
		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				if ((wheel == time1HourWheel) || (wheel == time1MinuteWheel) || (wheel == time1AmPmWheel)) {
					timeSlots[0] = formatTimeSlot(1, true);
					String timeText = formatTimeSlot(1, false);
					time1Text.setText(timeText);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Same work as the row-1 listener, for row 2's wheels, timeSlots[1] and slotDates[1].
	 */
	OnWheelChangedListener time2WheelListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				if ((wheel == time2HourWheel) || (wheel == time2MinuteWheel) || (wheel == time2AmPmWheel)) {
					timeSlots[1] = formatTimeSlot(2, true);
					String timeText = formatTimeSlot(2, false);
					time2Text.setText(timeText);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Same work as the row-1 listener, for row 3 and timeSlots[2].
	 */
	OnWheelChangedListener time3WheelListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				if ((wheel == time3HourWheel) || (wheel == time3MinuteWheel) || (wheel == time3AmPmWheel)) {
					timeSlots[2] = formatTimeSlot(3, true);
					String timeText = formatTimeSlot(3, false);
					time3Text.setText(timeText);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Same work as the row-1 listener, for row 4 and timeSlots[3].
	 */
	OnWheelChangedListener time4WheelListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				if ((wheel == time4HourWheel) || (wheel == time4MinuteWheel) || (wheel == time4AmPmWheel)) {
					timeSlots[3] = formatTimeSlot(4, true);
					String timeText = formatTimeSlot(4, false);
					time4Text.setText(timeText);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Same work as the row-1 listener, for row 5 and timeSlots[4].
	 */
	OnWheelChangedListener time5WheelListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				if ((wheel == time5HourWheel) || (wheel == time5MinuteWheel) || (wheel == time5AmPmWheel)) {
					timeSlots[4] = formatTimeSlot(5, true);
					String timeText = formatTimeSlot(5, false);
					time5Text.setText(timeText);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Same work as the row-1 listener, for row 6 and timeSlots[5].
	 */
	OnWheelChangedListener time6WheelListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				if ((wheel == time6HourWheel) || (wheel == time6MinuteWheel) || (wheel == time6AmPmWheel)) {
					timeSlots[5] = formatTimeSlot(6, true);
					String timeText = formatTimeSlot(6, false);
					time6Text.setText(timeText);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	// ----------------------------------------------------------------------------------------------------
	// GENERAL METHODS
	// ----------------------------------------------------------------------------------------------------

	private void uncheckIfNoTimes() {
		// Called after a delete has hidden its row: once all six rows are GONE the toggle is
		// unchecked, so a save would send "0" with six empty strings.
		if ((time1View.getVisibility() == View.GONE) && (time2View.getVisibility() == View.GONE)
				&& (time3View.getVisibility() == View.GONE) && (time4View.getVisibility() == View.GONE)
				&& (time5View.getVisibility() == View.GONE) && (time6View.getVisibility() == View.GONE)) {
			enableToggle.setChecked(false);
		}
	}
	
	/**
	 * Recomputes hasChanges by comparing the page with the clone taken in onCreate instead of
	 * trusting the flag set by edits. Reading the page through collectTimeStrings and the toggle
	 * also overwrites the timeSlots and enabledState fields. Repeat days, enabled flag and array
	 * length must match before the times are compared; any difference leaves hasChanges true and
	 * opens the save prompt, otherwise the activity finishes.
	 */
	private void confirmDiscardChanges() {
		// check if user has made any changes
		hasChanges = false; // turn off flag
	
		// check if time slots have changed
		timeSlots = collectTimeStrings();
	
		// check enabled state
		enabledState = enableToggle.isChecked() ? "1" : "0";
	
		// turn on flag if any differences are found
		if (savedSchedule.getRepeatDays().equals(repeatDays) && savedSchedule.getEnabled().equals(enabledState)
				&& (savedSchedule.getTimes().length == timeSlots.length)) {
	
			// Sorting makes the comparison ignore row order: "" sorts before any digit string, so
			// a packed {"0700","1330","","","",""} becomes {"","","","","0700","1330"}.
			Arrays.sort(savedSchedule.getTimes());
			Arrays.sort(timeSlots);
	
			for (int index = 0; index < timeSlots.length; index++) {
				if (!savedSchedule.getTimes()[index].equals(timeSlots[index])) {
					hasChanges = true; // turn on flag
					break;
				}
			}
		} else {
			// A difference in repeat days, enabled flag or array length counts as a change without
			// the times being compared.
			hasChanges = true; // turn on flag
		}
	
		if (hasChanges) {
	
			// ask before leaving with unsaved changes
			DialogUtils.showSaveChangesDialog(PillDispenserSettingActivity.this,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
							// When AccessControl reports the project ended, choosing save runs no
							// save and this handler does not finish the activity.
							if (AccessControl.isProjectEnded(PillDispenserSettingActivity.this)) {
								return;
							}
	
							saveSchedule();
						}
					});
	
		} else {
			// Nothing differs from the backup, so the activity closes without prompting.
			PillDispenserSettingActivity.this.finish();
		}
	}

	/**
	 * Validates, then writes. The order of the two checks matters: hasNoDuplicateTimes calls
	 * collectTimeStrings, which runs formatTimeSlot for every visible row and so refreshes their
	 * slotDates before hasValidIntervals reads them. Only after both checks pass are timeSlots and
	 * enabledState rebuilt from the page and sent. Any exception is printed and leaves the page
	 * open.
	 */
	private void saveSchedule() {
		try {
			// reject equal times
			if (!hasNoDuplicateTimes()) {
				DialogUtils.createAlertDialog(PillDispenserSettingActivity.this, R.string.notice,
						R.string.pill_same_time_setting, R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}

			// reject times closer than 20 minutes
			if (!hasValidIntervals()) {
				DialogUtils.createAlertDialog(PillDispenserSettingActivity.this, R.string.notice,
						R.string.the_time_interval_needs_20_minutes, R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}

			// Packs the visible rows to the front in row order, e.g. rows 1 and 3 at 7:00 AM and
			// 1:30 PM give {"0700","1330","","","",""}; deleted rows drop out here.
			timeSlots = collectTimeStrings();
			enabledState = enableToggle.isChecked() ? "1" : "0";

			// The command goes to the device first, then the same values are stored through
			// DeviceManager.
			DeviceCommands.getInstance().updateSchedule(opuUid, sensorUid, deviceName, repeatDays, enabledState,
					timeSlots);
			DeviceManager.getInstance().saveSchedule(opuUid, sensorUid, deviceName, repeatDays, enabledState,
					timeSlots);

			// If the stored sensor still needs a sync, a notice is shown and the activity finishes
			// only when it is dismissed with OK; otherwise it finishes at once.
			if (DeviceManager.getInstance().getSensor(opuUid, sensorUid).needsSync()) {
				DialogUtils.createAlertDialog(PillDispenserSettingActivity.this, R.string.notice,
						R.string.pill_sync_notice, R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
			} else {
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// ----------------------------------------------------------------------------------------------------
	// UI EVENT HANDLER
	// ----------------------------------------------------------------------------------------------------
	public void onTouchClick(View view) {
		// Any click routed here counts as an edit, including a tap that opens the time dialog and
		// returns nothing, so onStart will not reload stored data afterwards.
		hasChanges = true;
	
		switch (view.getId()) {
		case R.id.time_title_relativelayout:
			// user has clicked on a time, make changes and launch time setting
			// edit dialog
	
			hasChanges = true; // turn on the flag
	
			// get item
			timeListAdapter.setSelected(((Integer) view.getTag()).intValue());
			// The view's tag is its position in timeListAdapter; setSelected above marks the same
			// item so replaceTimeFromIntent can remove it when the dialog returns.
			TimeSlot timeItem = (TimeSlot) timeListAdapter.getItem((Integer) view.getTag());
	
			// launch activity
			Intent intent = new Intent(PillDispenserSettingActivity.this, PillDispenserTimeSettingActivity.class);
	
			intent.putExtra("HOUR", timeItem.getHour());
			intent.putExtra("MINUTE", timeItem.getMinute());
			intent.putExtra("AMPM", timeItem.getAmPm());
	
			// Request code 2 sends the dialog's result to replaceTimeFromIntent through
			// onActivityResult.
			startActivityForResult(intent, 2);
			break;
	
		// delete time 1
		case R.id.time1_delete_image:
			// check if all times are GONE
			if ((time2View.getVisibility() == View.GONE) && (time3View.getVisibility() == View.GONE)
					&& (time4View.getVisibility() == View.GONE) && (time5View.getVisibility() == View.GONE)
					&& (time6View.getVisibility() == View.GONE)) {
				// Row 1 is the only row still shown, so the header divider timeLine0 is hidden
				// with it.
				timeLine0.setVisibility(View.GONE);
			}
			// Deleting only hides the row, its wheel panel and its divider. The wheels keep their
			// positions, so if the add button later reveals this row, the deleted time comes back.
			time1View.setVisibility(View.GONE);
			time1WheelView.setVisibility(View.GONE);
			timeLine1.setVisibility(View.GONE);
			// Runs after this row is hidden, so the all-GONE test includes it.
			uncheckIfNoTimes();
			showDeleteNotice();
			break;
	
		// delete time 2
		case R.id.time2_delete_image:
			// check if all times are GONE
			if ((time1View.getVisibility() == View.GONE) && (time3View.getVisibility() == View.GONE)
					&& (time4View.getVisibility() == View.GONE) && (time5View.getVisibility() == View.GONE)
					&& (time6View.getVisibility() == View.GONE)) {
				// Same rule as for row 1: timeLine0 goes only when no other row is shown.
				timeLine0.setVisibility(View.GONE);
			}
			time2View.setVisibility(View.GONE);
			time2WheelView.setVisibility(View.GONE);
			timeLine2.setVisibility(View.GONE);
			uncheckIfNoTimes();
			showDeleteNotice();
			break;
	
		// delete time 3
		case R.id.time3_delete_image:
			// check if all times are GONE
			if ((time1View.getVisibility() == View.GONE) && (time2View.getVisibility() == View.GONE)
					&& (time4View.getVisibility() == View.GONE) && (time5View.getVisibility() == View.GONE)
					&& (time6View.getVisibility() == View.GONE)) {
				// Same rule as for row 1, with row 3 as the last row shown.
				timeLine0.setVisibility(View.GONE);
			}
			time3View.setVisibility(View.GONE);
			time3WheelView.setVisibility(View.GONE);
			timeLine3.setVisibility(View.GONE);
			uncheckIfNoTimes();
			showDeleteNotice();
			break;
	
		// delete time 4
		case R.id.time4_delete_image:
			// check if all times are GONE
			if ((time1View.getVisibility() == View.GONE) && (time2View.getVisibility() == View.GONE)
					&& (time3View.getVisibility() == View.GONE) && (time5View.getVisibility() == View.GONE)
					&& (time6View.getVisibility() == View.GONE)) {
				// Same rule as for row 1, with row 4 as the last row shown.
				timeLine0.setVisibility(View.GONE);
			}
			time4View.setVisibility(View.GONE);
			time4WheelView.setVisibility(View.GONE);
			timeLine4.setVisibility(View.GONE);
			uncheckIfNoTimes();
			showDeleteNotice();
			break;
	
		// delete time 5
		case R.id.time5_delete_image:
			// check if all times are GONE
			if ((time1View.getVisibility() == View.GONE) && (time2View.getVisibility() == View.GONE)
					&& (time3View.getVisibility() == View.GONE) && (time4View.getVisibility() == View.GONE)
					&& (time6View.getVisibility() == View.GONE)) {
				// Same rule as for row 1, with row 5 as the last row shown.
				timeLine0.setVisibility(View.GONE);
			}
			time5View.setVisibility(View.GONE);
			time5WheelView.setVisibility(View.GONE);
			timeLine5.setVisibility(View.GONE);
			uncheckIfNoTimes();
			showDeleteNotice();
			break;
	
		// delete time 6
		case R.id.time6_delete_image:
			// check if all times are GONE
			if ((time1View.getVisibility() == View.GONE) && (time2View.getVisibility() == View.GONE)
					&& (time3View.getVisibility() == View.GONE) && (time4View.getVisibility() == View.GONE)
					&& (time5View.getVisibility() == View.GONE)) {
				// Same rule as for row 1, with row 6 as the last row shown.
				timeLine0.setVisibility(View.GONE);
			}
			time6View.setVisibility(View.GONE);
			time6WheelView.setVisibility(View.GONE);
			timeLine6.setVisibility(View.GONE);
			uncheckIfNoTimes();
			showDeleteNotice();
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Shown after each delete; the row disappears at once, but nothing is stored until a save.
	 */
	private void showDeleteNotice() {
	
		Toast.makeText(this, getResources().getString(R.string.pill_time_delete_notice), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Marks an edit and flips row 1's wheel panel open or closed. The row click handler in
	 * onCreate closes the other five panels first, so after a click at most this panel is open.
	 */
	private void toggleTime1() {
		hasChanges = true;
		setTime1Visible(!isTime1Visible());
	}
	
	/**
	 * Same as toggleTime1 for row 2; the toggles for rows 3 to 6 below follow the same pattern.
	 */
	private void toggleTime2() {
		hasChanges = true;
		setTime2Visible(!isTime2Visible());
	}
	
	private void toggleTime3() {
		hasChanges = true;
		setTime3Visible(!isTime3Visible());
	}
	
	private void toggleTime4() {
		hasChanges = true;
		setTime4Visible(!isTime4Visible());
	}
	
	private void toggleTime5() {
		hasChanges = true;
		setTime5Visible(!isTime5Visible());
	}
	
	private void toggleTime6() {
		hasChanges = true;
		setTime6Visible(!isTime6Visible());
	}
	
	/**
	 * Uses the sensor's current name from DeviceManager, not deviceName from the schedule; if no
	 * sensor is found the title is left as it was.
	 */
	private void updateTitle(){
		SensorInfo device = DeviceManager.getInstance().getSensor(opuUid, sensorUid);
		if (device != null) {
			// device name as title
			String title = device.getName();
			actionBar.setTitle(title);
		}
	}
	
	/**
	 * Pushes the state fields onto the page. Item i of timeItems goes to row i+1 and makes that
	 * row visible; rows past the list's size keep their current visibility. All six labels are
	 * then rebuilt from the wheels, which also refreshes all six slotDates entries. The toggle
	 * follows enabledState, so a caller that wants to keep the toggle as the user left it must
	 * copy it into enabledState first, as replaceTimeFromIntent does.
	 */
	private void refreshViews() {
		// update time pickers
		for (int i = 0; i < timeItems.size(); i++) {
			// Items beyond the sixth are skipped, since there are only six rows.
			if(i == 0){
				applyTime1(timeItems.get(i));
			}else if(i == 1){
				applyTime2(timeItems.get(i));
			}else if(i == 2){
				applyTime3(timeItems.get(i));
			}else if(i == 3){
				applyTime4(timeItems.get(i));
			}else if(i == 4){
				applyTime5(timeItems.get(i));
			}else if(i == 5){
				applyTime6(timeItems.get(i));
			}
		}
		
		// Read back from the wheels rather than from timeItems, so each label shows what a save
		// would send for that row.
		time1Text.setText(formatTimeSlot(1, false));
		time2Text.setText(formatTimeSlot(2, false));
		time3Text.setText(formatTimeSlot(3, false));
		time4Text.setText(formatTimeSlot(4, false));
		time5Text.setText(formatTimeSlot(5, false));
		time6Text.setText(formatTimeSlot(6, false));

		// refresh repeat label
		repeatText.setText(buildRepeatLabel());

		// refresh toggle button
		if (enabledState.equals("0")) {
			enableToggle.setChecked(false);		
		} else {
			enableToggle.setChecked(true);
		}

		// refresh pending text
		if (scheduleState.equals("301")) {
			pendingText.setVisibility(View.VISIBLE);
		} else {
			pendingText.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches by request code: 0 is the repeat-pattern page, 1 adds a time and 2 replaces the
	 * selected one. A null data intent leaves everything unchanged. The platform runs onStart
	 * before delivering this result, so any reload there has already happened when these values
	 * are applied.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// set values
			if (data != null) {
				addTimeFromIntent(data);
				// runOnUiThread runs addTimeFromIntent's body at once on the UI thread, so the
				// size already includes a newly added item; this also overrides the toggle state
				// that refreshViews set.
				if (timeListAdapter.getItems().size() > 0) {
					enableToggle.setChecked(true);
				} else {
					enableToggle.setChecked(false);
				}
			}
		}else if(requestCode == 2){
			if (data != null) {
				replaceTimeFromIntent(data);
			}
		} else if (requestCode == 0 && data != null) {
			// The pattern page returns a new day string; buildRepeatLabel below reads its first
			// seven characters.
			repeatDays = data.getStringExtra("REPEAT_PATTERN");
			// Marks the edit here because the repeat row's click listener does not set the flag.
			hasChanges = true;
			repeatText.setText(buildRepeatLabel());
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// ACTIVITY FUNCTIONS
	// ----------------------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the page in a fixed order: intent ids, backup schedule, action bar, list adapter,
		// repeat and add buttons, labels, then the six wheel rows. Labels must exist before the
		// wheels, because setting a row's start position runs its listener, which writes the row
		// label.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pill_dispenser_page);

		// get extras
		Intent intent = getIntent();
		opuUid = intent.getStringExtra("OPU_UID");
		sensorUid = intent.getStringExtra("SENSOR_UID");

		// backup saved schedule
		try {
			// A clone, not the stored object, is kept as the baseline for confirmDiscardChanges;
			// with nothing stored, a new DispenserSchedule for this sensor serves as the baseline.
			savedSchedule = DeviceManager.getInstance().getSchedule(sensorUid);
			if (savedSchedule != null) {
				savedSchedule = savedSchedule.clone();
			} else {
				savedSchedule = new DispenserSchedule(sensorUid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// action bar
		actionBar = findViewById(R.id.action_bar);
		// Adds the check item only when the bar has no item at index 0, so a second call does not
		// add a duplicate.
		if (actionBar.getItem(0) == null) {
			actionBar.addItem(ActionBarItem.ActionBarIcon.Check, R.id.action_bar_check);
		}

		actionBar.setOnActionBarListener(index -> {
			// Index -1 goes through the same discard check as the back key.
			if (index == -1) {

				confirmDiscardChanges();

			} else {
				switch (actionBar.getItem(index).getId()) {
				case R.id.action_bar_check:

					// Saving is skipped when AccessControl reports the project ended, and the page
					// stays open.
					if (AccessControl.isProjectEnded(PillDispenserSettingActivity.this)) {
						return;
					}

					saveSchedule();
					break;
				default:
					break;
				}
			}
		});

		// setup adapters
		timeItems = new ArrayList<TimeSlot>();
		// onStart refills this same timeItems list in place and then notifies the adapter.
		timeListAdapter = new TimeListAdapter(this, timeItems);
		// After each adapter change that leaves the list empty, the toggle is unchecked, e.g. once
		// the only item is removed.
		DataSetObserver emptyListObserver = new DataSetObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				if(timeListAdapter.getItems().size() < 1){
					enableToggle.setChecked(false);
				}
			}
		};
		timeListAdapter.registerDataSetObserver(emptyListObserver);
		
		((ListView) findViewById(R.id.pilldispensertimeListView)).setAdapter(timeListAdapter);
		
		// repeat view
		ViewGroup repeatView = findViewById(R.id.repeatView);
		// The repeat page receives the current day string and returns its result under request
		// code 0.
		repeatView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(PillDispenserSettingActivity.this, ComgoScheduleRepeatPatternActivity.class)
						.putExtra("REPEAT_PATTERN", repeatDays), 0);
			}
		});
		
		// add time slot view button
		ImageView addTimeSlot = findViewById(R.id.addView);
		addTimeSlot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// 0 means all six rows are shown. A revealed row keeps whatever its wheels hold:
				// 7:00 AM for a row that was never used, or the last time of a deleted row. Only
				// the row is shown; its wheel panel stays collapsed until tapped.
				int freeSlot = findNextFreeSlot();
				hasChanges = true;
				if (freeSlot == 1) {
					timeLine0.setVisibility(View.VISIBLE);
					time1View.setVisibility(View.VISIBLE);
					timeLine1.setVisibility(View.VISIBLE);
				} else if (freeSlot == 2) {
					timeLine0.setVisibility(View.VISIBLE);
					time2View.setVisibility(View.VISIBLE);
					timeLine2.setVisibility(View.VISIBLE);
				} else if (freeSlot == 3) {
					timeLine0.setVisibility(View.VISIBLE);
					time3View.setVisibility(View.VISIBLE);
					timeLine3.setVisibility(View.VISIBLE);
				} else if (freeSlot == 4) {
					timeLine0.setVisibility(View.VISIBLE);
					time4View.setVisibility(View.VISIBLE);
					timeLine4.setVisibility(View.VISIBLE);
				} else if (freeSlot == 5) {
					timeLine0.setVisibility(View.VISIBLE);
					time5View.setVisibility(View.VISIBLE);
					timeLine5.setVisibility(View.VISIBLE);
				} else if (freeSlot == 6) {
					timeLine0.setVisibility(View.VISIBLE);
					time6View.setVisibility(View.VISIBLE);
					timeLine6.setVisibility(View.VISIBLE);
				}else{
					DialogUtils.createAlertDialog(PillDispenserSettingActivity.this,
							R.string.notice, R.string.pill_time_setting_restriction_notice,
							R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		});

		// find labels
		repeatText = findViewById(R.id.repeatText);
		enableToggle = findViewById(R.id.enable_schedule_toggle);
		// Starts unchecked; refreshViews in onStart sets it from the stored schedule.
		enableToggle.setChecked(false);
		pendingText = findViewById(R.id.schedule_pending_text);
		
		// Found before the wheel rows are built because each setCurrentItem(6) below runs that
		// row's listener, which writes into these labels.
		time1Text = findViewById(R.id.pill_dispenser_time1_Text);
		time2Text = findViewById(R.id.pill_dispenser_time2_Text);
		time3Text = findViewById(R.id.pill_dispenser_time3_Text);
		time4Text = findViewById(R.id.pill_dispenser_time4_Text);
		time5Text = findViewById(R.id.pill_dispenser_time5_Text);
		time6Text = findViewById(R.id.pill_dispenser_time6_Text);
		
		timeLine0 = findViewById(R.id.pill_dispenser_time_line0);
		timeLine1 = findViewById(R.id.pill_dispenser_time_line1);
		timeLine2 = findViewById(R.id.pill_dispenser_time_line2);
		timeLine3 = findViewById(R.id.pill_dispenser_time_line3);
		timeLine4 = findViewById(R.id.pill_dispenser_time_line4);
		timeLine5 = findViewById(R.id.pill_dispenser_time_line5);
		timeLine6 = findViewById(R.id.pill_dispenser_time_line6);

		// find views
		// wheel generic data
		String[] hourWheelData = new String[12];
		// Builds "01" to "12", so wheel index i stands for hour i+1; Locale.US keeps the digits
		// ASCII.
		int hour = 1;
		for (int index = 0; index < 12; index++) {
			hourWheelData[index] = String.format(Locale.US, "%02d", hour);
			hour++;
		}

		// Only ten-minute steps can be chosen; applyTime and formatTimeSlot map index 0-5 to these
		// values.
		String[] minuteWheelData = { "00", "10", "20", "30", "40", "50" };

		String[] ampmWheelData = new String[2];

		// The AM/PM names come from Calendar in the default locale, the same source formatTimeSlot
		// uses for the label suffix.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.AM_PM, Calendar.AM);
		ampmWheelData[0] = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());

		calendar.set(Calendar.AM_PM, Calendar.PM);
		ampmWheelData[1] = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());

		/*
		 * WHEEL TIME 1
		 */
		// wheel container
		time1View = findViewById(R.id.pill_dispenser_time1_View);
		time1WheelView = findViewById(R.id.pill_dispenser_time1_WheelView);
		time1HourWheel = findViewById(R.id.pill_dispenser_time1_hour_wheel);
		time1MinuteWheel = findViewById(R.id.pill_dispenser_time1_minute_wheel);
		time1AmPmWheel = findViewById(R.id.pill_dispenser_time1_ampm_wheel);

		// hour
		AbstractWheelTextAdapter hourWheelAdapter = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				hourWheelData);
		hourWheelAdapter.setItemResource(R.layout.wheel_text_centered);
		hourWheelAdapter.setItemTextResource(R.id.text);
		time1HourWheel.setViewAdapter(hourWheelAdapter);
		// Cyclic, so scrolling past "12" wraps to "01".
		time1HourWheel.setCyclic(true);
		time1HourWheel.addChangingListener(time1WheelListener);
		// Index 6 is "07"; with minute and AM/PM at index 0 this gives the 7:00 AM start and runs
		// the row-1 listener.
		time1HourWheel.setCurrentItem(6);

		// minute
		AbstractWheelTextAdapter minuteWheelAdapter = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				minuteWheelData);
		minuteWheelAdapter.setItemResource(R.layout.wheel_text_centered);
		minuteWheelAdapter.setItemTextResource(R.id.text);
		time1MinuteWheel.setViewAdapter(minuteWheelAdapter);
		time1MinuteWheel.setCyclic(true);
		time1MinuteWheel.addChangingListener(time1WheelListener);

		// am-pm
		AbstractWheelTextAdapter ampmWheelAdapter = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				ampmWheelData);
		ampmWheelAdapter.setItemResource(R.layout.wheel_text_centered);
		ampmWheelAdapter.setItemTextResource(R.id.text);
		time1AmPmWheel.setViewAdapter(ampmWheelAdapter);
		time1AmPmWheel.setCyclic(true);
		time1AmPmWheel.addChangingListener(time1WheelListener);

		// Closing the other five panels before toggling this one keeps at most one row's wheels
		// open at a time.
		time1View.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setTime2Visible(false);
				setTime3Visible(false);
				setTime4Visible(false);
				setTime5Visible(false);
				setTime6Visible(false);
				toggleTime1();
			}
		});

		/*
		 * WHEEL TIME 2
		 */
		// wheel container
		time2View = findViewById(R.id.pill_dispenser_time2_View);
		time2WheelView = findViewById(R.id.pill_dispenser_time2_WheelView);
		time2HourWheel = findViewById(R.id.pill_dispenser_time2_hour_wheel);
		time2MinuteWheel = findViewById(R.id.pill_dispenser_time2_minute_wheel);
		time2AmPmWheel = findViewById(R.id.pill_dispenser_time2_ampm_wheel);

		// hour
		AbstractWheelTextAdapter hourWheelAdapter2 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				hourWheelData);
		hourWheelAdapter2.setItemResource(R.layout.wheel_text_centered);
		hourWheelAdapter2.setItemTextResource(R.id.text);
		time2HourWheel.setViewAdapter(hourWheelAdapter2);
		time2HourWheel.setCyclic(true);
		time2HourWheel.addChangingListener(time2WheelListener);
		// Same 7:00 AM start as row 1; the rows below repeat this setup with their own adapters
		// and listener.
		time2HourWheel.setCurrentItem(6);

		// minute
		AbstractWheelTextAdapter minuteWheelAdapter2 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				minuteWheelData);
		minuteWheelAdapter2.setItemResource(R.layout.wheel_text_centered);
		minuteWheelAdapter2.setItemTextResource(R.id.text);
		time2MinuteWheel.setViewAdapter(minuteWheelAdapter2);
		time2MinuteWheel.setCyclic(true);
		time2MinuteWheel.addChangingListener(time2WheelListener);

		// am-pm
		AbstractWheelTextAdapter ampmWheelAdapter2 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				ampmWheelData);
		ampmWheelAdapter2.setItemResource(R.layout.wheel_text_centered);
		ampmWheelAdapter2.setItemTextResource(R.id.text);
		time2AmPmWheel.setViewAdapter(ampmWheelAdapter2);
		time2AmPmWheel.setCyclic(true);
		time2AmPmWheel.addChangingListener(time2WheelListener);

		// Same single-open-panel rule as row 1, for row 2; rows 3 to 6 repeat it.
		time2View.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setTime1Visible(false);
				setTime3Visible(false);
				setTime4Visible(false);
				setTime5Visible(false);
				setTime6Visible(false);
				toggleTime2();
			}
		});

		/*
		 * WHEEL TIME 3
		 */
		// wheel container
		time3View = findViewById(R.id.pill_dispenser_time3_View);
		time3WheelView = findViewById(R.id.pill_dispenser_time3_WheelView);
		time3HourWheel = findViewById(R.id.pill_dispenser_time3_hour_wheel);
		time3MinuteWheel = findViewById(R.id.pill_dispenser_time3_minute_wheel);
		time3AmPmWheel = findViewById(R.id.pill_dispenser_time3_ampm_wheel);

		// hour
		AbstractWheelTextAdapter hourWheelAdapter3 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				hourWheelData);
		hourWheelAdapter3.setItemResource(R.layout.wheel_text_centered);
		hourWheelAdapter3.setItemTextResource(R.id.text);
		time3HourWheel.setViewAdapter(hourWheelAdapter3);
		time3HourWheel.setCyclic(true);
		time3HourWheel.addChangingListener(time3WheelListener);
		time3HourWheel.setCurrentItem(6);

		// minute
		AbstractWheelTextAdapter minuteWheelAdapter3 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				minuteWheelData);
		minuteWheelAdapter3.setItemResource(R.layout.wheel_text_centered);
		minuteWheelAdapter3.setItemTextResource(R.id.text);
		time3MinuteWheel.setViewAdapter(minuteWheelAdapter3);
		time3MinuteWheel.setCyclic(true);
		time3MinuteWheel.addChangingListener(time3WheelListener);

		// am-pm
		AbstractWheelTextAdapter ampmWheelAdapter3 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				ampmWheelData);
		ampmWheelAdapter3.setItemResource(R.layout.wheel_text_centered);
		ampmWheelAdapter3.setItemTextResource(R.id.text);
		time3AmPmWheel.setViewAdapter(ampmWheelAdapter3);
		time3AmPmWheel.setCyclic(true);
		time3AmPmWheel.addChangingListener(time3WheelListener);

		time3View.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setTime1Visible(false);
				setTime2Visible(false);
				setTime4Visible(false);
				setTime5Visible(false);
				setTime6Visible(false);
				toggleTime3();
			}
		});

		/*
		 * WHEEL TIME 4
		 */
		// wheel container
		time4View = findViewById(R.id.pill_dispenser_time4_View);
		time4WheelView = findViewById(R.id.pill_dispenser_time4_WheelView);
		time4HourWheel = findViewById(R.id.pill_dispenser_time4_hour_wheel);
		time4MinuteWheel = findViewById(R.id.pill_dispenser_time4_minute_wheel);
		time4AmPmWheel = findViewById(R.id.pill_dispenser_time4_ampm_wheel);

		// hour
		AbstractWheelTextAdapter hourWheelAdapter4 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				hourWheelData);
		hourWheelAdapter4.setItemResource(R.layout.wheel_text_centered);
		hourWheelAdapter4.setItemTextResource(R.id.text);
		time4HourWheel.setViewAdapter(hourWheelAdapter4);
		time4HourWheel.setCyclic(true);
		time4HourWheel.addChangingListener(time4WheelListener);
		time4HourWheel.setCurrentItem(6);

		// minute
		AbstractWheelTextAdapter minuteWheelAdapter4 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				minuteWheelData);
		minuteWheelAdapter4.setItemResource(R.layout.wheel_text_centered);
		minuteWheelAdapter4.setItemTextResource(R.id.text);
		time4MinuteWheel.setViewAdapter(minuteWheelAdapter4);
		time4MinuteWheel.setCyclic(true);
		time4MinuteWheel.addChangingListener(time4WheelListener);

		// am-pm
		AbstractWheelTextAdapter ampmWheelAdapter4 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				ampmWheelData);
		ampmWheelAdapter4.setItemResource(R.layout.wheel_text_centered);
		ampmWheelAdapter4.setItemTextResource(R.id.text);
		time4AmPmWheel.setViewAdapter(ampmWheelAdapter4);
		time4AmPmWheel.setCyclic(true);
		time4AmPmWheel.addChangingListener(time4WheelListener);

		time4View.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setTime1Visible(false);
				setTime2Visible(false);
				setTime3Visible(false);
				setTime5Visible(false);
				setTime6Visible(false);
				toggleTime4();
			}
		});

		/*
		 * WHEEL TIME 5
		 */
		// wheel container
		time5View = findViewById(R.id.pill_dispenser_time5_View);
		time5WheelView = findViewById(R.id.pill_dispenser_time5_WheelView);
		time5HourWheel = findViewById(R.id.pill_dispenser_time5_hour_wheel);
		time5MinuteWheel = findViewById(R.id.pill_dispenser_time5_minute_wheel);
		time5AmPmWheel = findViewById(R.id.pill_dispenser_time5_ampm_wheel);

		// hour
		AbstractWheelTextAdapter hourWheelAdapter5 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				hourWheelData);
		hourWheelAdapter5.setItemResource(R.layout.wheel_text_centered);
		hourWheelAdapter5.setItemTextResource(R.id.text);
		time5HourWheel.setViewAdapter(hourWheelAdapter5);
		time5HourWheel.setCyclic(true);
		time5HourWheel.addChangingListener(time5WheelListener);
		time5HourWheel.setCurrentItem(6);

		// minute
		AbstractWheelTextAdapter minuteWheelAdapter5 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				minuteWheelData);
		minuteWheelAdapter5.setItemResource(R.layout.wheel_text_centered);
		minuteWheelAdapter5.setItemTextResource(R.id.text);
		time5MinuteWheel.setViewAdapter(minuteWheelAdapter5);
		time5MinuteWheel.setCyclic(true);
		time5MinuteWheel.addChangingListener(time5WheelListener);

		// am-pm
		AbstractWheelTextAdapter ampmWheelAdapter5 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				ampmWheelData);
		ampmWheelAdapter5.setItemResource(R.layout.wheel_text_centered);
		ampmWheelAdapter5.setItemTextResource(R.id.text);
		time5AmPmWheel.setViewAdapter(ampmWheelAdapter5);
		time5AmPmWheel.setCyclic(true);
		time5AmPmWheel.addChangingListener(time5WheelListener);

		time5View.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setTime1Visible(false);
				setTime2Visible(false);
				setTime3Visible(false);
				setTime4Visible(false);
				setTime6Visible(false);
				toggleTime5();
			}
		});

		/*
		 * WHEEL TIME 6
		 */
		// wheel container
		time6View = findViewById(R.id.pill_dispenser_time6_View);
		time6WheelView = findViewById(R.id.pill_dispenser_time6_WheelView);
		time6HourWheel = findViewById(R.id.pill_dispenser_time6_hour_wheel);
		time6MinuteWheel = findViewById(R.id.pill_dispenser_time6_minute_wheel);
		time6AmPmWheel = findViewById(R.id.pill_dispenser_time6_ampm_wheel);

		// hour
		AbstractWheelTextAdapter hourWheelAdapter6 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				hourWheelData);
		hourWheelAdapter6.setItemResource(R.layout.wheel_text_centered);
		hourWheelAdapter6.setItemTextResource(R.id.text);
		time6HourWheel.setViewAdapter(hourWheelAdapter6);
		time6HourWheel.setCyclic(true);
		time6HourWheel.addChangingListener(time6WheelListener);
		time6HourWheel.setCurrentItem(6);

		// minute
		AbstractWheelTextAdapter minuteWheelAdapter6 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				minuteWheelData);
		minuteWheelAdapter6.setItemResource(R.layout.wheel_text_centered);
		minuteWheelAdapter6.setItemTextResource(R.id.text);
		time6MinuteWheel.setViewAdapter(minuteWheelAdapter6);
		time6MinuteWheel.setCyclic(true);
		time6MinuteWheel.addChangingListener(time6WheelListener);

		// am-pm
		AbstractWheelTextAdapter ampmWheelAdapter6 = new ArrayWheelAdapter<>(PillDispenserSettingActivity.this,
				ampmWheelData);
		ampmWheelAdapter6.setItemResource(R.layout.wheel_text_centered);
		ampmWheelAdapter6.setItemTextResource(R.id.text);
		time6AmPmWheel.setViewAdapter(ampmWheelAdapter6);
		time6AmPmWheel.setCyclic(true);
		time6AmPmWheel.addChangingListener(time6WheelListener);

		time6View.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setTime1Visible(false);
				setTime2Visible(false);
				setTime3Visible(false);
				setTime4Visible(false);
				setTime5Visible(false);
				toggleTime6();
			}
		});
		// setCurrentItem(6) above wrote "0700" into every slot; a new schedule starts with one row.
		Arrays.fill(timeSlots, 1, timeSlots.length, "");
	}

	/**
	 * Back goes through the same discard check as the action bar's index -1, so the activity
	 * closes directly only when nothing differs from the backup.
	 */
	@Override
	public void onBackPressed() {
		confirmDiscardChanges();
	}
	
	/**
	 * Reloads the stored schedule each time the activity starts, unless hasChanges is set. That
	 * guard keeps edits when the page comes back from the time or repeat page, since onStart runs
	 * again then. The "HHmm" strings become TimeSlot items, are sorted by time of day and replace
	 * the list contents, then refreshViews lays them onto rows 1 onward. The title is refreshed on
	 * every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!hasChanges) {
			// update data
			try {
				DispenserSchedule oldSchedule = DeviceManager.getInstance().getSchedule(sensorUid);

				// With nothing stored, the field defaults remain: every day, disabled, and a
				// single 7:00 AM entry.
				if (oldSchedule != null) {
					deviceName = oldSchedule.getName();
					repeatDays = oldSchedule.getRepeatDays();
					// Stored strings use the same 24-hour "HHmm" form that collectTimeStrings
					// produces.
					timeSlots = oldSchedule.getTimes();
					enabledState = oldSchedule.getEnabled();
					scheduleState = oldSchedule.getState();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}	

			// update time list
			ArrayList<TimeSlot> timeItems = buildTimeSlots();

			// sort time
			timeItems = sortTimes(timeItems);
			// Refilled in place so the adapter sees the new items once notifyDataSetChanged runs.
			this.timeItems.clear();
			this.timeItems.addAll(timeItems);
			timeListAdapter.notifyDataSetChanged();
			
			refreshViews();
		}
		
		// device name
		updateTitle();
		
	}

	/**
	 * Compares as minutes since midnight, so equal times written differently, such as hour "7" and
	 * "07", still match. Every list item is checked, including the selected one, so replacing a
	 * time with itself is reported as a duplicate.
	 */
	private boolean isNewSlot(TimeSlot slot) {
		int slotMinutes = toMinutes(slot);

		ArrayList<TimeSlot> slots = timeListAdapter.getItems();
		for (int i = 0; i < slots.size(); i++) {

			TimeSlot listed = slots.get(i);
			int timeMinutes = toMinutes(listed);

			if (slotMinutes == timeMinutes) {

				// there's a duplicate time slot
				return false;
			}
		}

		return true;
	}

	// utility method
	private int toMinutes(TimeSlot slot) {
		// Minutes since midnight from the 12-hour strings; any AM/PM value other than "AM" counts
		// as PM. Examples: "1","30","PM" gives 90+720 = 810; "12","10","PM" stays 730;
		// "12","10","AM" becomes 10.
		int minutes = Integer.parseInt(slot.getHour()) * 60 + Integer.parseInt(slot.getMinute());

		// add 12 hours if time is 1-11 o' clock PM
		if (!slot.getAmPm().equals("AM") && Integer.parseInt(slot.getHour()) != 12) {
			minutes += 60 * 12;
		}

		// special case: deduct 12 hours if time is 12 o' clock AM
		if (slot.getAmPm().equals("AM") && Integer.parseInt(slot.getHour()) == 12) {
			minutes = Integer.parseInt(slot.getMinute());
		}

		return minutes;
	}

	/**
	 * Handles request code 2. The returned time is first checked against all current items. If it
	 * is new, the selected item is removed and the new one appended at the end, so the list order
	 * is not re-sorted until onStart next reloads.
	 */
	private void replaceTimeFromIntent(Intent data){
		TimeSlot slot = new TimeSlot(data.getExtras().getString("HOUR"), data.getExtras().getString("MINUTE"), data
				.getExtras().getString("AMPM"));
		// check for duplicate time slots
		if (isNewSlot(slot)) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Depends on onTouchClick having marked the edited item with setSelected.
					timeListAdapter.removeSelected();
					timeListAdapter.addItem(new TimeSlot(data.getExtras().getString("HOUR"), data.getExtras().getString("MINUTE"), data
							.getExtras().getString("AMPM")));
					// The rows show the list, and the toggle keeps its state.
					enabledState = enableToggle.isChecked() ? "1" : "0";
					refreshViews();
				}
			});

		} else {
			// A duplicate leaves the list untouched and only shows the same-time notice.
			DialogUtils.createAlertDialog(PillDispenserSettingActivity.this, R.string.notice,
					R.string.pill_same_time_setting, R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}
	
	/**
	 * Handles request code 1: appends the returned time to the end of the list unless an item with
	 * the same minutes exists. Called from onActivityResult on the UI thread, so runOnUiThread
	 * runs the body at once and the item is already in the list when the caller checks the size.
	 */
	private void addTimeFromIntent(Intent data) {
		TimeSlot slot = new TimeSlot(data.getExtras().getString("HOUR"), data.getExtras().getString("MINUTE"), data
				.getExtras().getString("AMPM"));
		// check for duplicate time slots
		if (isNewSlot(slot)) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					timeListAdapter.addItem(new TimeSlot(data.getExtras().getString("HOUR"), data.getExtras().getString("MINUTE"), data
							.getExtras().getString("AMPM")));
					refreshViews();
				}
			});

		} else {
			DialogUtils.createAlertDialog(PillDispenserSettingActivity.this, R.string.notice,
					R.string.pill_same_time_setting, R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}
	
	/**
	 * Returns the first row number from 1 to 6 whose row view is GONE, or 0 when none is; e.g.
	 * rows 1 and 2 shown and row 3 gone gives 3. A row that is INVISIBLE is not counted as free.
	 */
	private int findNextFreeSlot() {
		int position = 0;

		for (int i = 1; i < 7; i++) {
			if (i == 1) {
				if (time1View.getVisibility() == View.GONE) {
					position = 1;
					break;
				}
			}
			if (i == 2) {
				if (time2View.getVisibility() == View.GONE) {
					position = 2;
					break;
				}
			}
			if (i == 3) {
				if (time3View.getVisibility() == View.GONE) {
					position = 3;
					break;
				}
			}
			if (i == 4) {
				if (time4View.getVisibility() == View.GONE) {
					position = 4;
					break;
				}
			}
			if (i == 5) {
				if (time5View.getVisibility() == View.GONE) {
					position = 5;
					break;
				}
			}
			if (i == 6) {
				if (time6View.getVisibility() == View.GONE) {
					position = 6;
					break;
				}
			}
		}

		return position;
	}
	
	/**
	 * Joins the short localized names of every day flagged '1' with commas, Sunday first, e.g.
	 * "1010000" gives "Sun,Tue" in English. Three patterns are replaced by a string resource: all
	 * seven days, only Sunday and Saturday ("1000001"), and Monday to Friday ("0111110"). All
	 * zeros give an empty label.
	 */
	private String buildRepeatLabel() {
		StringBuilder repeatLabel = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		String repeat[] = new String[7];
		for (int i = 0; i < repeat.length; i++) {
			repeat[i] = String.valueOf(repeatDays.charAt(i));
		}

		for (int i = 1, j = 0; i <= 7; i++, j++) {
			if (repeat[j].equals("1")) {
				// i is Calendar's DAY_OF_WEEK value, 1 for Sunday up to 7 for Saturday; only the
				// day name is read from this calendar.
				calendar.set(Calendar.DAY_OF_WEEK, i);
				String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
				if (repeatLabel.length() == 0) {
					repeatLabel = new StringBuilder(dayName);
				} else {
					repeatLabel.append(",");
					repeatLabel.append(dayName);
				}
			}
		}

		if (repeat[0].equals("1") && repeat[1].equals("1") && repeat[2].equals("1") && repeat[3].equals("1")
				&& repeat[4].equals("1") && repeat[5].equals("1") && repeat[6].equals("1")) {
			repeatLabel = new StringBuilder(getString(R.string.everyday));
		} else if (repeat[0].equals("1") && repeat[1].equals("0") && repeat[2].equals("0") && repeat[3].equals("0")
				&& repeat[4].equals("0") && repeat[5].equals("0") && repeat[6].equals("1")) {
			repeatLabel = new StringBuilder(getString(R.string.weekend));
		} else if (repeat[0].equals("0") && repeat[1].equals("1") && repeat[2].equals("1") && repeat[3].equals("1")
				&& repeat[4].equals("1") && repeat[5].equals("1") && repeat[6].equals("0")) {
			repeatLabel = new StringBuilder(getString(R.string.weekdays));
		}

		return repeatLabel.toString();
	}
	
	/**
	 * Both arrays come from the same visible rows, so any equal non-empty pair at different
	 * indexes is a duplicate; two rows both at 7:00 AM give "0700" twice and return false. Empty
	 * entries are skipped. The calls also refresh slotDates for each visible row, which
	 * hasValidIntervals reads next in saveSchedule.
	 */
	private boolean hasNoDuplicateTimes() {
		
		String slots1[] = collectTimeStrings();
		String slots2[] = collectTimeStrings();
		
		for(int i = 0; i < slots1.length; i++){
			for(int j = 0; j < slots2.length; j++){
				if(!slots1[i].equals("")){
					if(slots1[i].equals(slots2[j])){
						if(i != j){
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns false when the slotDates of any two visible rows lie less than 20 minutes apart on
	 * the daily clock.
	 */
	private boolean hasValidIntervals() {
		// Only pairs where both rows are visible count. The gap is reduced modulo a day and then
		// taken the shorter way round the clock, because formatTimeSlot dates a 12 AM row on the
		// next day. Example: 11:50 PM today and 12:00 AM tomorrow are 10 minutes apart, under 20,
		// so this returns false; 7:00 and 7:20 are exactly 20 apart and pass.
		View[] rows = { time1View, time2View, time3View, time4View, time5View, time6View };
		long day = 24 * 60 * 60 * 1000;
		int rowCount = rows.length;
		for (int i = 0; i < rowCount; i++) {
			for (int j = (i + 1); j < (rowCount); j++) {
				// Computed for every pair before the visibility test, so all six slotDates entries
				// must already be set, as refreshViews does for every row.
				long gap = Math.abs(slotDates[i].getTime() - slotDates[j].getTime()) % day;
				if (rows[i].getVisibility() == View.VISIBLE && rows[j].getVisibility() == View.VISIBLE
						&& Math.min(gap, day - gap) < 20 * 60 * 1000) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Reports whether row 1's wheel panel is expanded, not whether the row itself is shown; the
	 * other five work the same way.
	 */
	private boolean isTime1Visible() {
		return time1WheelView.getVisibility() == View.VISIBLE;
	}
	
	private boolean isTime2Visible() {
		return time2WheelView.getVisibility() == View.VISIBLE;
	}
	
	private boolean isTime3Visible() {
		return time3WheelView.getVisibility() == View.VISIBLE;
	}
	
	private boolean isTime4Visible() {
		return time4WheelView.getVisibility() == View.VISIBLE;
	}
	
	private boolean isTime5Visible() {
		return time5WheelView.getVisibility() == View.VISIBLE;
	}
	
	private boolean isTime6Visible() {
		return time6WheelView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Walks rows 1 to 6 and writes each visible row's "HHmm" string into the first empty index, so
	 * visible rows end up packed at the front in row order; rows 2 and 5 visible give {row 2, row
	 * 5, "", "", "", ""}. Each visible row's slotDates entry is refreshed on the way. The local
	 * array shadows the field, and callers decide whether to assign the result to it.
	 */
	private String[] collectTimeStrings() {
		String[] timeSlots = { "", "", "", "", "", "" };

		for (int slot = 1; slot < 7; slot++) {
			if (slot == 1) {
				if (time1View.getVisibility() == View.VISIBLE) {
					int index = 0;

					for (int i = 0; i < 6; i++) {
						if (timeSlots[i].equals("")) {
							index = i;
							break;
						}
					}

					// save string to time slots
					timeSlots[index] = formatTimeSlot(slot, true);
				}
			}

			if (slot == 2) {
				if (time2View.getVisibility() == View.VISIBLE) {
					int index = 0;

					for (int i = 0; i < 6; i++) {
						if (timeSlots[i].equals("")) {
							index = i;
							break;
						}
					}

					// save string to time slots
					timeSlots[index] = formatTimeSlot(slot, true);
				}
			}

			if (slot == 3) {
				if (time3View.getVisibility() == View.VISIBLE) {
					int index = 0;

					for (int i = 0; i < 6; i++) {
						if (timeSlots[i].equals("")) {
							index = i;
							break;
						}
					}

					// save string to time slots
					timeSlots[index] = formatTimeSlot(slot, true);
				}
			}

			if (slot == 4) {
				if (time4View.getVisibility() == View.VISIBLE) {
					int index = 0;

					for (int i = 0; i < 6; i++) {
						if (timeSlots[i].equals("")) {
							index = i;
							break;
						}
					}

					// save string to time slots
					timeSlots[index] = formatTimeSlot(slot, true);
				}
			}

			if (slot == 5) {
				if (time5View.getVisibility() == View.VISIBLE) {
					int index = 0;

					for (int i = 0; i < 6; i++) {
						if (timeSlots[i].equals("")) {
							index = i;
							break;
						}
					}

					// save string to time slots
					timeSlots[index] = formatTimeSlot(slot, true);
				}
			}

			if (slot == 6) {
				if (time6View.getVisibility() == View.VISIBLE) {
					int index = 0;

					for (int i = 0; i < 6; i++) {
						if (timeSlots[i].equals("")) {
							index = i;
							break;
						}
					}

					// save string to time slots
					timeSlots[index] = formatTimeSlot(slot, true);
				}

			}
		}

		return timeSlots;
	}

	/**
	 * Turns each non-empty "HHmm" string in timeSlots into a 12-hour TimeSlot, keeping array
	 * order. Examples: "0700" gives 7/00/AM, "1200" gives 12/00/PM, "1330" gives 1/30/PM and
	 * "0010" gives 12/10/AM. Each string needs a numeric two-digit hour in front of the minutes.
	 */
	private ArrayList<TimeSlot> buildTimeSlots() {
		ArrayList<TimeSlot> items = new ArrayList<TimeSlot>();

		for (String slot : timeSlots) {
			if (!slot.equals("")) {
				String hour = slot.substring(0, 2);
				// Drops the leading zero, so "0700" yields hour "7"; "00" yields "0", which the
				// midnight case below turns into "12".
				if (Integer.parseInt(hour) < 10) {
					hour = slot.substring(1, 2);
				}
				String minute = slot.substring(2);
				String ampm;

				// set time AM
				ampm = "AM";

				// set time PM type 1
				if (Integer.parseInt(hour) > 12) {
					hour = Integer.toString(Integer.parseInt(hour) - 12);
					ampm = "PM";
				}
				// set time PM type 2
				else {
					if (Integer.parseInt(hour) == 12) {
						ampm = "PM";
					}
				}

				// special case: midnight is 12 AM
				if (Integer.parseInt(hour) == 0) {
					// Midnight hours arrive here as "0" and become 12 AM, matching how applyTime
					// and formatTimeSlot treat 12 with the AM index.
					hour = "12";
					ampm = "AM";
				}

				TimeSlot timeItem = new TimeSlot(hour, minute, ampm);
				items.add(timeItem);
			}
		}

		return items;
	}
	
	/**
	 * Bubble sort in place by minutes since midnight; the returned list is the argument itself.
	 * Example: 1:30 PM (810) before 7:00 AM (420) is swapped on the first pass. Equal times are
	 * never swapped, so their order is kept.
	 */
	private ArrayList<TimeSlot> sortTimes(ArrayList<TimeSlot> list) {
		int size = list.size();

		for (int i = 0; i < size; i++) {

			for (int j = 0; j < size - 1; j++) {

				int firstTime = toMinutes(list.get(j));
				int secondTime = toMinutes(list.get(j + 1));

				// swap larger integers to the next array position
				if (firstTime > secondTime) {
					TimeSlot tempTime;
					tempTime = list.get(j);
					list.set(j, list.get(j + 1));
					list.set(j + 1, tempTime);
				}
			}
		}

		return list;
	}
	
	/**
	 * Expands or collapses only row 1's wheel panel; the row view and its divider are left as they
	 * are. The setters for rows 2 to 6 work the same way.
	 */
	private void setTime1Visible(boolean visible) {
		time1WheelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setTime2Visible(boolean visible) {
		time2WheelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setTime3Visible(boolean visible) {
		time3WheelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setTime4Visible(boolean visible) {
		time4WheelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setTime5Visible(boolean visible) {
		time5WheelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setTime6Visible(boolean visible) {
		time6WheelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sets row 1's wheels from a 12-hour TimeSlot and shows the row. Hour "7" goes to index 6; a
	 * minute not in the 00-50 steps leaves the minute wheel where it was; "AM" selects index 0 and
	 * anything else index 1. Index changes run the row-1 listener, which rewrites timeSlots[0].
	 */
	private void applyTime1(TimeSlot timeSlot) {
		// set views
		time1HourWheel.setCurrentItem(Integer.parseInt(timeSlot.getHour()) - 1);
		final String selTime = timeSlot.getMinute();
		switch (selTime) {
		case "00":
			time1MinuteWheel.setCurrentItem(0);
			break;
		case "10":
			time1MinuteWheel.setCurrentItem(1);
			break;
		case "20":
			time1MinuteWheel.setCurrentItem(2);
			break;
		case "30":
			time1MinuteWheel.setCurrentItem(3);
			break;
		case "40":
			time1MinuteWheel.setCurrentItem(4);
			break;
		case "50":
			time1MinuteWheel.setCurrentItem(5);
			break;
		}
		// 12 AM picks index 0, which formatTimeSlot turns back into midnight, and 12 PM picks
		// index 1, which becomes noon, so the round trip keeps the time.
		if (timeSlot.getAmPm().equals("AM")) {
			time1AmPmWheel.setCurrentItem(0);
		} else {
			time1AmPmWheel.setCurrentItem(1);
		}		
		timeLine0.setVisibility(View.VISIBLE);
		time1View.setVisibility(View.VISIBLE);
		timeLine1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same as applyTime1 for row 2's wheels and views; applyTime3 to applyTime6 below follow the
	 * same pattern.
	 */
	private void applyTime2(TimeSlot timeSlot) {
		// set views
		time2HourWheel.setCurrentItem(Integer.parseInt(timeSlot.getHour()) - 1);
		final String selTime = timeSlot.getMinute();
		switch (selTime) {
		case "00":
			time2MinuteWheel.setCurrentItem(0);
			break;
		case "10":
			time2MinuteWheel.setCurrentItem(1);
			break;
		case "20":
			time2MinuteWheel.setCurrentItem(2);
			break;
		case "30":
			time2MinuteWheel.setCurrentItem(3);
			break;
		case "40":
			time2MinuteWheel.setCurrentItem(4);
			break;
		case "50":
			time2MinuteWheel.setCurrentItem(5);
			break;
		}
		if (timeSlot.getAmPm().equals("AM")) {
			time2AmPmWheel.setCurrentItem(0);
		} else {
			time2AmPmWheel.setCurrentItem(1);
		}	
		timeLine0.setVisibility(View.VISIBLE);
		time2View.setVisibility(View.VISIBLE);
		timeLine2.setVisibility(View.VISIBLE);
	}
	
	private void applyTime3(TimeSlot timeSlot) {
		// set views
		time3HourWheel.setCurrentItem(Integer.parseInt(timeSlot.getHour()) - 1);
		final String selTime = timeSlot.getMinute();
		switch (selTime) {
		case "00":
			time3MinuteWheel.setCurrentItem(0);
			break;
		case "10":
			time3MinuteWheel.setCurrentItem(1);
			break;
		case "20":
			time3MinuteWheel.setCurrentItem(2);
			break;
		case "30":
			time3MinuteWheel.setCurrentItem(3);
			break;
		case "40":
			time3MinuteWheel.setCurrentItem(4);
			break;
		case "50":
			time3MinuteWheel.setCurrentItem(5);
			break;
		}
		if (timeSlot.getAmPm().equals("AM")) {
			time3AmPmWheel.setCurrentItem(0);
		} else {
			time3AmPmWheel.setCurrentItem(1);
		}		
		timeLine0.setVisibility(View.VISIBLE);
		time3View.setVisibility(View.VISIBLE);
		timeLine3.setVisibility(View.VISIBLE);
	}
	
	private void applyTime4(TimeSlot timeSlot) {
		// set views
		time4HourWheel.setCurrentItem(Integer.parseInt(timeSlot.getHour()) - 1);
		final String selTime = timeSlot.getMinute();
		switch (selTime) {
		case "00":
			time4MinuteWheel.setCurrentItem(0);
			break;
		case "10":
			time4MinuteWheel.setCurrentItem(1);
			break;
		case "20":
			time4MinuteWheel.setCurrentItem(2);
			break;
		case "30":
			time4MinuteWheel.setCurrentItem(3);
			break;
		case "40":
			time4MinuteWheel.setCurrentItem(4);
			break;
		case "50":
			time4MinuteWheel.setCurrentItem(5);
			break;
		}
		if (timeSlot.getAmPm().equals("AM")) {
			time4AmPmWheel.setCurrentItem(0);
		} else {
			time4AmPmWheel.setCurrentItem(1);
		}		
		timeLine0.setVisibility(View.VISIBLE);
		time4View.setVisibility(View.VISIBLE);
		timeLine4.setVisibility(View.VISIBLE);
	}
	
	private void applyTime5(TimeSlot timeSlot) {
		// set views
		time5HourWheel.setCurrentItem(Integer.parseInt(timeSlot.getHour()) - 1);
		final String selTime = timeSlot.getMinute();
		switch (selTime) {
		case "00":
			time5MinuteWheel.setCurrentItem(0);
			break;
		case "10":
			time5MinuteWheel.setCurrentItem(1);
			break;
		case "20":
			time5MinuteWheel.setCurrentItem(2);
			break;
		case "30":
			time5MinuteWheel.setCurrentItem(3);
			break;
		case "40":
			time5MinuteWheel.setCurrentItem(4);
			break;
		case "50":
			time5MinuteWheel.setCurrentItem(5);
			break;
		}
		if (timeSlot.getAmPm().equals("AM")) {
			time5AmPmWheel.setCurrentItem(0);
		} else {
			time5AmPmWheel.setCurrentItem(1);
		}		
		timeLine0.setVisibility(View.VISIBLE);
		time5View.setVisibility(View.VISIBLE);
		timeLine5.setVisibility(View.VISIBLE);
	}
	
	private void applyTime6(TimeSlot timeSlot) {
		// set views
		time6HourWheel.setCurrentItem(Integer.parseInt(timeSlot.getHour()) - 1);
		final String selTime = timeSlot.getMinute();
		switch (selTime) {
		case "00":
			time6MinuteWheel.setCurrentItem(0);
			break;
		case "10":
			time6MinuteWheel.setCurrentItem(1);
			break;
		case "20":
			time6MinuteWheel.setCurrentItem(2);
			break;
		case "30":
			time6MinuteWheel.setCurrentItem(3);
			break;
		case "40":
			time6MinuteWheel.setCurrentItem(4);
			break;
		case "50":
			time6MinuteWheel.setCurrentItem(5);
			break;
		}
		if (timeSlot.getAmPm().equals("AM")) {
			time6AmPmWheel.setCurrentItem(0);
		} else {
			time6AmPmWheel.setCurrentItem(1);
		}		
		timeLine0.setVisibility(View.VISIBLE);
		time6View.setVisibility(View.VISIBLE);
		timeLine6.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the three wheels of the given row, builds a Calendar time on today's date and returns
	 * it as "HHmm" or as a 12-hour label with the AM/PM name; the Date is also stored in
	 * slotDates[row-1]. A row outside 1-6 keeps every position at 0, returns "0100" or the 1:00 AM
	 * label and stores nothing. On an exception the result is "".
	 */
	private String formatTimeSlot(int row, boolean as24Hour) {
		String resultTime = "";
		try {
			int hour = 0;
			int minute = 0;
			int amPm = 0;

			switch (row) {
			case 1:
				hour = time1HourWheel.getCurrentItem();
				minute = time1MinuteWheel.getCurrentItem();
				amPm = time1AmPmWheel.getCurrentItem();
				break;

			case 2:
				hour = time2HourWheel.getCurrentItem();
				minute = time2MinuteWheel.getCurrentItem();
				amPm = time2AmPmWheel.getCurrentItem();
				break;

			case 3:
				hour = time3HourWheel.getCurrentItem();
				minute = time3MinuteWheel.getCurrentItem();
				amPm = time3AmPmWheel.getCurrentItem();
				break;

			case 4:
				hour = time4HourWheel.getCurrentItem();
				minute = time4MinuteWheel.getCurrentItem();
				amPm = time4AmPmWheel.getCurrentItem();
				break;

			case 5:
				hour = time5HourWheel.getCurrentItem();
				minute = time5MinuteWheel.getCurrentItem();
				amPm = time5AmPmWheel.getCurrentItem();
				break;

			case 6:
				hour = time6HourWheel.getCurrentItem();
				minute = time6MinuteWheel.getCurrentItem();
				amPm = time6AmPmWheel.getCurrentItem();
				break;

			default:
				break;
			}

			// convert minute
			switch (minute) {
			// Index 1 to 5 becomes 10 to 50; index 0 already stands for 0.
			case 1:
				minute = 10;
				break;

			case 2:
				minute = 20;
				break;

			case 3:
				minute = 30;
				break;

			case 4:
				minute = 40;
				break;

			case 5:
				minute = 50;
				break;
			}

			// Wheel index 0 stands for "01", so hour becomes 1-12.
			hour++;

			// setup calendar
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);

			// Calendar.HOUR is 0-11, and a lenient calendar rolls 12 over: 12 with AM gives 12:xx
			// noon, 12 with PM gives 00:xx on the next day. The AM/PM choice is swapped here so
			// the wheel label holds, e.g. "12","00" with AM index 0 sets PM and yields 00:00
			// tomorrow, formatted "0000" and "12:00 AM".
			if (hour == 12) {
				// special case
				if (amPm == 0) {
					calendar.set(Calendar.AM_PM, Calendar.PM);
				} else {
					calendar.set(Calendar.AM_PM, Calendar.AM);
				}
			} else {
				if (amPm == 0) {
					calendar.set(Calendar.AM_PM, Calendar.AM);
				} else {
					calendar.set(Calendar.AM_PM, Calendar.PM);
				}
			}

			Date time = calendar.getTime();
			// store for use later
			if (row >= 1 && row <= slotDates.length) {
				slotDates[row - 1] = time;
			}

			if (as24Hour) {
				resultTime = hhmmFormat.format(time);
			} else {
				// e.g. 13:30 gives "01:30" plus the PM name, "01:30 PM" in English.
				resultTime = hhmmAmPmFormat.format(time) + " "
						+ calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resultTime;
	}
}
