/*
 * Drives a search form for stored event records. The user picks one OPU from a single-choice list,
 * optionally some of its IP cameras and top-level sensors, and a start and end date on three
 * cyclic wheels, then confirms with the action bar check. onCreate builds the OPU list and
 * simulates a click on the saved index so the device lists load. onResume restores saved dates and
 * collapses every panel, and performSearch checks the range, saves it to the "date" preferences
 * and starts OGQueryEventActivity for a result. A returned event is passed to OGReplayActivity
 * through the parent StorageTabActivity, and the returningFromResult flag makes onStart rerun the
 * last query and onResume skip resetting the form. The shared calendar field holds the date on the
 * wheels, and editingStart decides which text field the wheels write into.
 */
package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.replay.ItemListAdapter;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.EventRecord;
import com.ralvovo.model.SelectableItem;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.utils.DateFormatter;

import sdk.client.core.DeviceManager;
import sdk.client.core.EventManager;
import sdk.client.core.AppConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OGStorageSearchActivity extends BaseActivity {
    private LinearLayout searchLayout;
    private TextView noRecordView;

    private ActionBar actionBar;

    private TextView opuText;               // text of opu selection
    private ImageView opuExpandView;
    private ListView opuListView;           // list of opus to choose
    /**
     * Built once in onCreate from the OPU list; OpuItemClickListener keeps at most one entry
     * selected.
     */
    private ArrayList<SelectableItem> opuList = new ArrayList<SelectableItem>();
    /**
     * Null until an OPU click succeeds; while it is null the check action does nothing.
     */
    private SelectableItem selectedOpu;
    private ItemListAdapter opuAdapter;

    private ImageView ipcamExpandView;
    private ViewGroup ipcamView;
    private ListView ipcamListView;         // a list of ipcams under opu
    /**
     * Rebuilt on each OPU selection; entries toggle independently and the uids of selected ones
     * are sent as "ipcamUid".
     */
    private ArrayList<SelectableItem> ipcamList = new ArrayList<SelectableItem>();
    private ItemListAdapter ipcamAdapter;

    private ImageView sensorExpandView;
    private ViewGroup sensorView;
    private ListView sensorListView;        // a list of sensors under opu
    /**
     * Rebuilt on each OPU selection with only top-level sensors; uids of selected entries are sent
     * as "sensorUid".
     */
    private ArrayList<SelectableItem> sensorList = new ArrayList<SelectableItem>();
    private ItemListAdapter sensorAdapter;

    private View datePickerLayout;
    private ViewGroup startView;
    private ViewGroup endView;
    private TextView startText;
    private TextView endText;

    private AbstractWheel yearWheel;
    private AbstractWheel monthWheel;
    private AbstractWheel dayWheel;

    /**
     * Maps a year wheel index to its year: index i holds 2000 + i, matching the 2000 to 2099 wheel
     * adapter, so index 24 is 2024.
     */
    private int[] yearValues;
    /**
     * The date shown on the wheels; onResume replaces it with now, and a date field click loads it
     * from that field's text.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * True while the wheels edit startText, false while they edit endText; set by
     * DateFieldClickListener.
     */
    private boolean editingStart = true;

    private Bundle reloadBundle;        // store last queried bundle and reuse it.
    private boolean returningFromResult = false; // turn on when returned from queried event activity

    // keep track of selected opu index
    private int selectedOpuPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_search);

        // One slot for each year from 2000 through 2099, the same range as the year wheel adapter.
        yearValues = new int[100];

        for (int i = 2000; i < 2100; i++) {
            yearValues[i - 2000] = i;
        }

        ArrayList<CameraInfo> opus = DeviceManager.getInstance().getOpuList();
        opus = removeDefaultOpu(opus);

        actionBar = findViewById(R.id.action_bar);
        // The check action is added only when at least one OPU remains after the uid "0" entry is
        // dropped.
        if (opus != null && opus.size() > 0) {
            actionBar.addItem(ActionBarItem.ActionBarIcon.Check, R.id.action_bar_check);
        }
        actionBar.setOnActionBarListener(new ActionBarClickListener());
        actionBar.setTitle(getString(R.string.search));

        searchLayout = findViewById(R.id.searchLayout);

        opuExpandView = findViewById(R.id.opu_expand_view);
        opuText = findViewById(R.id.opuText);
        opuListView = findViewById(R.id.opuListView);

        ipcamExpandView = findViewById(R.id.ipcam_expand_view);
        ipcamView = findViewById(R.id.ipcam_view);
        ipcamListView = findViewById(R.id.IpcamListView);

        sensorExpandView = findViewById(R.id.sensor_expand_view);
        sensorView = findViewById(R.id.sensor_view);
        sensorListView = findViewById(R.id.sensorListView);

        datePickerLayout = findViewById(R.id.date_picker_layout);
        startView = findViewById(R.id.start_view);
        endView = findViewById(R.id.end_view);

        noRecordView = findViewById(R.id.noRecordEvent);
        int i = 0;
        if (opus != null) {
            for (i = 0; i < opus.size(); i++) {
                CameraInfo opu = opus.get(i);
                SelectableItem item = new SelectableItem(opu.getUid(),
                        opu.getName(),
                        opu.getOwnerUid(),
                        false);
                opuList.add(item);
            }
        }


        opuAdapter = new ItemListAdapter(this, opuList);
        opuListView.setAdapter(opuAdapter);
        opuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        opuListView.setOnItemClickListener(new OpuItemClickListener());

        selectedOpuPosition = AppConfig.selectedOpuIndex;
        // Simulating a click on the stored index runs OpuItemClickListener, which marks that OPU
        // and loads its cameras and sensors. If the index is past the list end, the listener's
        // guard logs and returns, and selectedOpu stays null.
        opuListView.performItemClick(
                opuAdapter.getView(selectedOpuPosition, null, null),
                selectedOpuPosition, opuAdapter.getItemId(selectedOpuPosition));

        // startText is looked up inside startView, endText in the whole layout.
        startText = startView.findViewById(R.id.startText);
        endText = findViewById(R.id.endText);

        ViewGroup opuView = findViewById(R.id.opu_view);

        // Each header toggles its own list; opening one closes the other lists and the date picker
        // through the set*Visible helpers.
        opuView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (opuListView.getVisibility() == View.VISIBLE) {
                    setOpuListVisible(false);
                } else {
                    setOpuListVisible(true);
                }
            }
        });

        ipcamView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ipcamListView.getVisibility() == View.VISIBLE) {
                    setIpcamListVisible(false);
                } else {
                    setIpcamListVisible(true);
                }
            }
        });

        sensorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sensorListView.getVisibility() == View.VISIBLE) {
                    setSensorListVisible(false);
                } else {
                    setSensorListVisible(true);
                }
            }
        });

        DateFieldClickListener dateFieldClickListener = new DateFieldClickListener();
        startView.setOnClickListener(dateFieldClickListener);
        endView.setOnClickListener(dateFieldClickListener);

        yearWheel = findViewById(R.id.yearView);
        monthWheel = findViewById(R.id.monthView);
        dayWheel = findViewById(R.id.dayView);

        // The adapter ranges must match the index mappings used below: year index into yearValues,
        // month index 0 to 11 as Calendar.MONTH, day index as day minus one.
        yearWheel.setViewAdapter(new NumericWheelAdapter(this, 2000, 2099));
        monthWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 12));
        // The first day range uses the current month's length; syncWheelsToCalendar rebuilds it
        // for the date being edited.
        dayWheel.setViewAdapter(new NumericWheelAdapter(this, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

        // add month observer to update day selection
        monthWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // The month wheel item index 0 to 11 matches the zero-based Calendar.MONTH. Adding
                // the difference keeps the year and pins a day past the month's end to its last
                // day, e.g. 31 January to February 2024 gives 29 February. The day wheel is rebuilt
                // because month lengths differ, e.g. February 2024 gives 29 entries and March 31.
                calendar.add(Calendar.MONTH, wheel.getCurrentItem() - calendar.get(Calendar.MONTH));
                dayWheel.setViewAdapter(new NumericWheelAdapter(OGStorageSearchActivity.this, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                if (editingStart) {
                    startText.setText(DateFormatter.formatDate(calendar.getTime()));
                } else {
                    endText.setText(DateFormatter.formatDate(calendar.getTime()));
                }
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }
        });

        dayWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // Day wheel index 0 is day 1, so index 14 sets the 15th.
                calendar.set(Calendar.DAY_OF_MONTH, wheel.getCurrentItem() + 1);
                if (editingStart) {
                    startText.setText(DateFormatter.formatDate(calendar.getTime()));
                } else {
                    endText.setText(DateFormatter.formatDate(calendar.getTime()));
                }
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }
        });

        yearWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // The wheel index is turned into a year through yearValues, e.g. index 25 gives
                // 2025.
                calendar.set(Calendar.YEAR, yearValues[wheel.getCurrentItem()]);
                if (editingStart) {
                    startText.setText(DateFormatter.formatDate(calendar.getTime()));
                } else {
                    endText.setText(DateFormatter.formatDate(calendar.getTime()));
                }
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }
        });

        // Cyclic wheels wrap around: scrolling from December (index 11) on to January (index 0)
        // makes the month listener add -11 months, landing on January of the same year.
        yearWheel.setCyclic(true);
        dayWheel.setCyclic(true);
        monthWheel.setCyclic(true);
    }

    @Override
    public void onBackPressed() {
        // Delegates only while the activity is not already finishing.
        if(!isFinishing()) {
            super.onBackPressed();
        }
    }

    /**
     * Removes in place the first entry whose uid is "0" and returns the same list, or null for
     * null input. With no match defaultOpu stays null; the loop would already have thrown on a
     * null element, so remove(null) then leaves the list unchanged.
     */
    private ArrayList<CameraInfo> removeDefaultOpu(ArrayList<CameraInfo> opus) {

        if (opus == null) {
            return null;
        }

        CameraInfo defaultOpu = null;
        for (CameraInfo opu : opus) {
            if ("0".equals(opu.getUid())) {
                defaultOpu = opu;
                break;
            }
        }
        opus.remove(defaultOpu);

        return opus;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // After an event came back from the query the form is left as it is, so the rerun started
        // in restoreSearch is not disturbed.
        if (returningFromResult) {
            return;
        }

        ArrayList<CameraInfo> opus = DeviceManager.getInstance().getOpuList();
        opus = removeDefaultOpu(opus);

        if (opus != null && opus.size() > 0) {
            searchLayout.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);

            setOpuListVisible(false);
            setIpcamListVisible(false);
            setSensorListVisible(false);
            setDatePickerVisible(false);

            // The saved range is shown in the text fields, but the wheels are synced to this fresh
            // calendar, i.e. today. Clicking a date field later reloads the calendar from that
            // field's text.
            calendar = Calendar.getInstance();

            SharedPreferences preferences = getSharedPreferences("date", MODE_PRIVATE);
            // With nothing saved yet, both fields default to the current time.
            long startTime = preferences.getLong("start", calendar.getTimeInMillis());
            String start = DateFormatter.formatDate(new Date(startTime));
            long endTime = preferences.getLong("end", calendar.getTimeInMillis());
            String end = DateFormatter.formatDate(new Date(endTime));

            startText.setText(start);
            endText.setText(end);
            syncWheelsToCalendar();
        } else {
            searchLayout.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        }

        // When hosted in a StorageTabActivity, the tab host is told this tab has resumed.
        Activity activity = getParent();
        if (activity != null && activity instanceof StorageTabActivity) {
            ((StorageTabActivity) activity).onTabResumed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        restoreSearch();
    }

    /**
     * Acts only after onActivityResult set returningFromResult. It reads the bundle saved under
     * "search.reload.bundle" from the intent that launched this activity and, if present, starts
     * OGQueryEventActivity again with request code 1, so its result comes back through
     * onActivityResult.
     */
    private void restoreSearch() {
        if (!returningFromResult) return;

        Intent intent = getIntent();
        Bundle reloadBundle = intent.getBundleExtra("search.reload.bundle");

        if (reloadBundle != null) {
            Intent intentToQuery = new Intent(this, OGQueryEventActivity.class);
            intentToQuery.putExtras(reloadBundle);

            this.reloadBundle = reloadBundle;
            startActivityForResult(intentToQuery, 1);
        }
    }
    
    class ActionBarClickListener implements ActionBar.OnActionBarListener {
        @Override
        public void onActionBarItemClick(int itemID) {
            // Item id -1 is the home item and closes the screen.
            if (itemID == -1) { // home item
                finish();
            } else {
                ActionBarItem item = actionBar.getItem(itemID);

                switch (item.getId()) {
                    case R.id.action_bar_check:
                        if (null != selectedOpu) {
                            performSearch();
                        }
                        break;
                }
            }
        }

    }

    /**
     * Both texts go through DateFormatter.parseDate; any exception, such as a parse failure, is
     * only printed and nothing is launched.
     */
    private void performSearch() {
        String start = startText.getText().toString();
        String end = endText.getText().toString();

        try {
            Date startDate = DateFormatter.parseDate(start);
            Date endDate = DateFormatter.parseDate(end);

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            // The start is moved to 00:00:00 and the end to 23:59:59 so the range covers whole
            // days; the same day in both fields gives a full one-day range.
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);

            startDate = startCalendar.getTime();

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);

            endDate = endCalendar.getTime();

            // Since the end is at the end of its day, only an end day earlier than the start day
            // is rejected.
            if (endDate.before(startDate)) {
                DialogUtils.showMessage(OGStorageSearchActivity.this, getString(R.string.end_greater_start), true);
            } else {
                // These values are read back by onResume to refill the date fields next time.
                SharedPreferences preferences = getSharedPreferences("date", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("start", startDate.getTime());
                editor.putLong("end", endDate.getTime());
                editor.putString("opuName", selectedOpu.getName());
                editor.putString("opuId", selectedOpu.getUid());
                editor.apply();

                // The event manager is cleared before the new query starts.
                EventManager.getInstance().clear();
                Intent intent = new Intent(this, OGQueryEventActivity.class);
                // Times are passed as decimal strings of epoch milliseconds.
                intent.putExtra("start", startDate.getTime() + "");
                intent.putExtra("end", endDate.getTime() + "");
                intent.putExtra("opuName", selectedOpu.getName());
                intent.putExtra("opuId", selectedOpu.getUid());
                intent.putExtra("ownerUid", selectedOpu.getOwnerUid());

                ArrayList<String> ipcamList = new ArrayList<String>();
                for (SelectableItem item : this.ipcamList) {
                    if (item.isSelected()) {
                        ipcamList.add(item.getUid());
                    }
                }

                // The camera and sensor extras are left out entirely when nothing is selected.
                if (!ipcamList.isEmpty()) {
                    intent.putStringArrayListExtra("ipcamUid", ipcamList);
                }

                ArrayList<String> sensorList = new ArrayList<String>();
                for (SelectableItem item : this.sensorList) {
                    if (item.isSelected()) {
                        sensorList.add(item.getUid());
                    }
                }

                if (!sensorList.isEmpty()) {
                    intent.putStringArrayListExtra("sensorUid", sensorList);
                }

                // The query extras are kept in reloadBundle and also attached under
                // "search.reload.bundle"; onActivityResult passes reloadBundle on to the replay
                // screen.
                reloadBundle = intent.getExtras();
                intent.putExtra("search.reload.bundle", reloadBundle);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening hides all three lists; both ways both date fields lose their red border.
     * DateFieldClickListener calls this first and then sets the border on the field being edited,
     * so that order matters.
     */
    private void setDatePickerVisible(boolean visible) {
        if (visible) {
            datePickerLayout.setVisibility(View.VISIBLE);

            setOpuListVisible(false);
            setIpcamListVisible(false);
            setSensorListVisible(false);
        } else {
            DialogUtils.hideView(datePickerLayout);
        }

        startView.setBackgroundResource(R.drawable.rectcorner);
        endView.setBackgroundResource(R.drawable.rectcorner);
    }

    /**
     * The open branch calls the other helpers only with false, and those branches only hide, so
     * the mutual calls stop after one level. The same holds for the OPU and sensor helpers.
     */
    private void setIpcamListVisible(boolean visible) {
        if (visible) {
            ipcamListView.setVisibility(View.VISIBLE);
            ipcamExpandView.setImageResource(R.drawable.expand_down_view);

            setOpuListVisible(false);
            setSensorListVisible(false);
            setDatePickerVisible(false);
        } else {
            DialogUtils.hideView(ipcamListView);
            ipcamExpandView.setImageResource(R.drawable.expand_right_view);
        }
    }

    private void setOpuListVisible(boolean visible) {
        if (visible) {
            opuListView.setVisibility(View.VISIBLE);
            opuExpandView.setImageResource(R.drawable.expand_down_view);

            setIpcamListVisible(false);
            setSensorListVisible(false);
            setDatePickerVisible(false);
        } else {
            DialogUtils.hideView(opuListView);
            opuExpandView.setImageResource(R.drawable.expand_right_view);
        }
    }

    private void setSensorListVisible(boolean visible) {
        if (visible) {
            sensorListView.setVisibility(View.VISIBLE);
            sensorExpandView.setImageResource(R.drawable.expand_down_view);

            setOpuListVisible(false);
            setIpcamListVisible(false);
            setDatePickerVisible(false);
        } else {
            DialogUtils.hideView(sensorListView);
            sensorExpandView.setImageResource(R.drawable.expand_right_view);
        }
    }

    /**
     * Returns without change for a null or empty uid. Otherwise it clears both lists and rebuilds
     * them from the device found by uid, hiding each section that ends up empty; adapters are only
     * replaced for non-empty lists.
     */
    private void loadOpuDevices(String opuUid) {
        if (opuUid == null || opuUid.isEmpty()) {
            return;
        }

        ipcamList.clear();
        sensorList.clear();

        CameraInfo opu = DeviceManager.getInstance().findDevice(opuUid);
        for (CameraInfo2 ipcam : opu.getCameras()) {
            // Each camera item takes the OPU's owner uid, not one of its own.
            SelectableItem item = new SelectableItem(ipcam.getUid(), ipcam.getName(), opu.getOwnerUid(), false);
            ipcamList.add(item);
        }

        if (ipcamList.isEmpty()) {
            ipcamView.setVisibility(View.GONE);
        } else {
            ipcamView.setVisibility(View.VISIBLE);

            ipcamAdapter = new ItemListAdapter(this, ipcamList);
            ipcamListView.setAdapter(ipcamAdapter);
            ipcamListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ipcamListView.setOnItemClickListener(new IpcamItemClickListener());
        }

        for (SensorInfo sensor : opu.getSensors()) {
            // Only sensors with no parent or with parent uid "0" are listed.
            if (sensor.getParentUid() == null || sensor.getParentUid().equals("0")) {
                SelectableItem item = new SelectableItem(sensor.getUid(), sensor.getName(), opu.getOwnerUid(), false);
                sensorList.add(item);
            }
        }

        if (sensorList.isEmpty()) {
            sensorView.setVisibility(View.GONE);
        } else {
            sensorView.setVisibility(View.VISIBLE);

            sensorAdapter = new ItemListAdapter(this, sensorList);
            sensorListView.setAdapter(sensorAdapter);
            sensorListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            sensorListView.setOnItemClickListener(new SensorItemClickListener());
        }
    }

    private class OpuItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        public OpuItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The guard also covers the simulated click from onCreate when the stored index
            // exceeds the list.
            if (position >= opuList.size()) {
                Log.e("OGStorageSearchActivity", "Position index is greater than array size!");
                return;
            }

            // All flags are cleared first so exactly one OPU is selected afterwards.
            for (int j = 0; j < opuList.size(); j++) {
                SelectableItem item = opuList.get(j);
                item.setSelected(false);
            }

            selectedOpu = opuList.get(position);
            selectedOpu.setSelected(true);
            opuAdapter.notifyDataSetChanged();
            opuText.setText(selectedOpu.getName());

            setOpuListVisible(false);

            // set opu selection index
            selectedOpuPosition = position;
            // Stored in AppConfig so the next onCreate reselects this OPU.
            AppConfig.selectedOpuIndex = position;

            // load devices for selected opu
            loadOpuDevices(selectedOpu.getUid());
        }
    }

    private class IpcamItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        public IpcamItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position >= ipcamList.size()) {
                Log.e("OGStorageSearchActivity", "IPcam clicked position is greater than array size!");
                return;
            }

            SelectableItem item = ipcamList.get(position);
            // Each click flips the item, so any number of cameras can be selected.
            item.setSelected(!item.isSelected());
            ipcamAdapter.notifyDataSetChanged();
        }
    }

    private class SensorItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        public SensorItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position >= sensorList.size()) {
                Log.e("OGStorageSearchActivity", "Sensor clicked position is greater than array size!");
                return;
            }

            SelectableItem item = sensorList.get(position);
            // Each click flips the item, so any number of sensors can be selected.
            item.setSelected(!item.isSelected());
            sensorAdapter.notifyDataSetChanged();
        }
    }


    class DateFieldClickListener implements android.view.View.OnClickListener {
        public void onClick(View view) {
            setDatePickerVisible(true);

            // The clicked field's text is parsed into calendar so the wheels start at that date;
            // on a parse failure calendar and borders stay unchanged while the picker is already
            // open.
            int resId = view.getId();
            switch (resId) {
                case R.id.start_view: {
                    editingStart = true;
                    try {
                        Date date = DateFormatter.parseDate(startText.getText().toString());
                        calendar.setTime(date);
                        syncWheelsToCalendar();

                        startView.setBackgroundResource(R.drawable.rectcorner_redborder);
                        endView.setBackgroundResource(R.drawable.rectcorner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case R.id.end_view: {
                    editingStart = false;
                    try {
                        Date date = DateFormatter.parseDate(endText.getText().toString());
                        calendar.setTime(date);
                        syncWheelsToCalendar();

                        startView.setBackgroundResource(R.drawable.rectcorner);
                        endView.setBackgroundResource(R.drawable.rectcorner_redborder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    public void syncWheelsToCalendar() {
        // Linear search for the year; a year outside 2000 to 2099 leaves the year wheel where it
        // was.
        for (int i = 0; i < yearValues.length; i++) {
            if (yearValues[i] == calendar.get(Calendar.YEAR)) {
                yearWheel.setCurrentItem(i);
                break;
            }
        }

        // Month wheel index equals Calendar.MONTH, 0 for January to 11 for December.
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        // The day adapter is rebuilt before the day is set so the index exists, e.g. 31 March
        // needs 31 entries and index 30.
        dayWheel.setViewAdapter(new NumericWheelAdapter(this, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 1 is handled; it carries the chosen record under
        // "event" and a "from" string.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    Bundle bundle = data.getExtras();
                    EventRecord event = (EventRecord) bundle.get("event");
                    String from = bundle.getString("from");
                    Intent intent = new Intent();
                    intent.putExtra("event", event);
                    intent.putExtra("from", from);
                    intent.setClass(this, OGReplayActivity.class);
                    // The replay activity is started through the parent tab host's
                    // startChildActivity with the clear-top flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("search.reload.bundle", reloadBundle);

                    StorageTabActivity activity = (StorageTabActivity) getParent();
                    activity.startChildActivity(intent);

                    // Set after the replay starts, so on coming back onStart reruns the query and
                    // onResume keeps the form.
                    returningFromResult = true;
                    break;
                }
            }
        } else {
            // Any result other than OK clears the flag, so the next onResume resets the form from
            // saved preferences.
            returningFromResult = false;
        }
    }
}
