/*
 * Shows the result of an event search for one opu and time range, with paging, multi-select
 * deletion and picking an event. onResume registers with both managers and, when connected, asks
 * for the first page; each OPU_EVENT_LIST reply makes refreshEventList rebuild the list from
 * EventManager. When scrolling stops with the last loaded row on screen, the next page is
 * requested, and the saved scroll position is restored after the rebuild. Edit mode and the
 * selection live in EventManager, where the edit action, checkboxes and delete dialog all read and
 * change them. Outside edit mode, tapping a row returns that record to the caller.
 */
package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.event.list.EventListAdapter;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.EventList;
import com.ralvovo.model.EventRecord;
import com.ralvovo.utils.StringUtils;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventCommands;
import sdk.client.core.EventManager;
import sdk.client.core.ActivationMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGQueryEventActivity extends BaseActivity implements Observer {
    /**
     * Rebuilt on each refreshEventList call; the edit-mode listeners are attached to whichever
     * adapter is current when edit mode is entered.
     */
    private EventListAdapter mAdapter;
    /**
     * Held from EventManager; getCount is the number of loaded rows and getTotalCount is the total
     * that paging and the selection counts compare against.
     */
    private EventList mEventList;

    /**
     * Search arguments from the intent; requestEventList sends no query unless start, end and opu
     * id are all non-empty.
     */
    private String mStartTime;
    private String mEndTime;
    private String mOpuName;
    private String mOpuId;
    private String mOwnerUid;
    private ArrayList<String> mIpcamUids;
    /**
     * Camera and sensor filters, passed unchanged to every queryEvents call, including the paging
     * ones.
     */
    private ArrayList<String> mSensorUids;

    /**
     * 0 while idle, 1 while the next part of the list is being requested.
     */
    int mLoadingState = 0;

    private TextView mNoResultText;
    private FrameLayout mDeleteLayout;
    private CheckBox mSelectAllCheckBox;
    private TextView mSelectedNumberText;
    private LinearLayout mSelectAllLayout;
    private ImageButton mDeleteButton;
    private ListView mListView;
    private ActionBar mActionBar;
    
    /** scroll related variables*/
    private int mFirstVisiblePosition;
    /**
     * Saved just before a page request and reapplied with setSelectionFromTop in refreshEventList,
     * so the rebuilt list stays where the user was; the top is the first child's pixel offset, or
     * 0 if no child exists.
     */
    private int mFirstVisibleTop;
    
    /**
     * Set by the select-all checkbox; it changes how the selected count is worked out and lets
     * deletion go ahead with no row checked.
     */
    private boolean mSelectAll = false;
    
    /**
     * Request event list from server.
     */
    private void requestEventList() {
        if((StringUtils.isNotEmpty(mStartTime)) &&
                (StringUtils.isNotEmpty(mEndTime)) && (StringUtils.isNotEmpty(mOpuId))) {
            // Always asks from position 1, the first page; the scroll listener sends the later
            // positions.
            EventCommands.getInstance().queryEvents(this.mOpuId, 1,
                    this.mStartTime, this.mEndTime, this.mIpcamUids,
                    this.mSensorUids);
        } else {
            timber.log.Timber.d("call for obtain event list is failed.");
        }
    }
    
    private void refreshEventList() {
        try {
            // All view work is posted through runOnUiThread, since update calls this method
            // directly.
            this.runOnUiThread(() -> {
                try {
                    mEventList = EventManager.getInstance().getEventList();

                    // A missing or empty list shows the no-result text in place of the list.
                    if ((mEventList != null) && (mEventList.getCount() > 0)) {
                        mNoResultText.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.GONE);
                        mNoResultText.setVisibility(View.VISIBLE);
                    }

                    // The delete panels are hidden on every rebuild.
                    mDeleteLayout.setVisibility(View.GONE);
                    mSelectAllLayout.setVisibility(View.INVISIBLE);

                    mAdapter = new EventListAdapter(OGQueryEventActivity.this,
                            mEventList.getEvents());
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    // A new ScrollListener is attached on each rebuild, so its last-visible
                    // counter starts at 0 until the next onScroll call.
                    mListView.setOnScrollListener(new ScrollListener());
                    // Back to 0, so the scroll listener may request the next page again.
                    mLoadingState = 0;

                    // Restores the position saved before the page request; before any paging both
                    // values are 0, the top of the list.
                    mListView.setSelectionFromTop(mFirstVisiblePosition, mFirstVisibleTop);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.event_query);

        this.mActionBar = this.findViewById(R.id.action_bar);

        // The edit action is added only without public access; item 0, which onResume enables or
        // disables, is this edit item when it exists.
        if(!AccessControl.isPublicAccess()) {
            this.mActionBar.addItem(ActionBarItem.ActionBarIcon.Edit,
                    R.id.action_bar_edit);
        }
        
        this.mActionBar.setTitle(this.getString(R.string.result));
        this.mActionBar.setOnActionBarListener(new QueryActionBarListener());

        this.mDeleteLayout = this.findViewById(R.id.deleteLayout);

        this.mSelectAllCheckBox = this.findViewById(R.id.select_all_event);
        this.mSelectAllCheckBox.setVisibility(View.INVISIBLE);
        this.mSelectedNumberText = this.findViewById(R.id.selected_event_number);
        this.mSelectAllLayout = this.findViewById(R.id.select_all_event_layout);
        this.mDeleteButton = this.findViewById(R.id.delQueryEventBtn);

        // get the search arguments
        this.mStartTime = this.getIntent().getStringExtra("start");
        this.mEndTime = this.getIntent().getStringExtra("end");
        this.mOpuName = this.getIntent().getStringExtra("opuName");
        this.mOpuId = this.getIntent().getStringExtra("opuId");
        this.mOwnerUid = this.getIntent().getStringExtra("ownerUid");
        this.mIpcamUids = this.getIntent().getStringArrayListExtra("ipcamUid");
        this.mSensorUids = this.getIntent().getStringArrayListExtra("sensorUid");

        // Missing extras are only logged; requestEventList later skips the query when start, end
        // or opu id is empty.
        if(mStartTime == null || mEndTime == null
                || mOpuName == null || mOpuId == null ||
                mOwnerUid == null) {
            timber.log.Timber.d("startTime: %s, endTime: %s, OpuName: %s, " +
                            "OpuUid: %s, OwnerUid: %s",
                    mStartTime, mEndTime, mOpuName, mOpuId, mOwnerUid);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the observers stops refreshes while paused, and edit mode is switched off in
        // the shared EventManager so it does not stay set after this screen is left.
        DeviceManager.getInstance().deleteObserver(this);
        EventManager.getInstance().deleteObserver(this);

        EventManager.getInstance().setEditMode(false);
    }

    @Override
    protected void onResume() {
        timber.log.Timber.d("onResume()");
        super.onResume();

        DeviceManager.getInstance().addObserver(this);
        EventManager.getInstance().addObserver(this);

        ((TextView) this.findViewById(R.id.opuName)).
                setText(this.mOpuName);

        // The list view and no-result text are looked up here, not in onCreate, so
        // refreshEventList relies on onResume having run, which adding the observers here also
        // ensures.
        this.mListView = this.findViewById(R.id.eventQueryListView);
        this.mEventList = EventManager.getInstance().getEventList();

        // The edit action is enabled only when the session owns the searched opu, per the ownerUid
        // extra.
        if(OGApplication.getInstance().getSession()
                .isOwner(this.mOwnerUid)) {
            this.mActionBar.setItemEnabled(
                    0, true);
        } else {
            this.mActionBar.setItemEnabled(
                    0, false);
        }

        this.mNoResultText = this.findViewById(R.id.noQueryResult);
        this.mListView.setOnItemClickListener(new QueryItemClickListener());
        this.mDeleteButton.setOnClickListener(new DeleteClickListener());

        // While offline nothing is requested, and any list already held is left as it is.
        if(AppConfig.isConnected()) {
            if(null != this.mEventList) {
                /* if empty, show the no-result text */
                if(this.mEventList.getCount() == 0) {
                    this.mNoResultText.setVisibility(View.VISIBLE);
                    this.mListView.setVisibility(View.GONE);
                }
            }

            // The request goes out even when a list is already held; the OPU_EVENT_LIST reply then
            // rebuilds the view.
            this.requestEventList();
        }

    } //End of onResume()

    /**
     * Requests the next page when scrolling stops with the last loaded row on screen.
     */
    class ScrollListener implements AbsListView.OnScrollListener {
        int mLastVisibleItem;

        private boolean hasMoreEvents() {
            // True while fewer rows are loaded than getTotalCount reports.
            return mEventList.getCount() < mEventList.getTotalCount();
        }

        private boolean isLastItemVisible() {
            // mLastVisibleItem is one past the last visible index, so it equals the loaded count
            // only when the last row shows: first 10, 10 visible and 20 loaded give 20 == 20.
            return mLastVisibleItem == mEventList.getCount();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging is off during edit mode.
            if(EventManager.getInstance().isEditMode()) {
                return;
            }

            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if(isLastItemVisible() && hasMoreEvents()) {
                    // mLoadingState blocks a second request until refreshEventList resets it to 0.
                    if(mLoadingState == 0) {
                        mLoadingState = 1;

                        View v = view.getChildAt(0);
                        mFirstVisiblePosition = view.getFirstVisiblePosition();
                        mFirstVisibleTop = (v == null) ? 0 : v.getTop();

                        DialogUtils.showMessage(OGQueryEventActivity.this,
                                OGQueryEventActivity.this.getString(R.string.please_wait), false);
                        // Asks from mLastVisibleItem + 1, the position after the loaded rows: with
                        // 20 rows loaded the request starts at 21, in line with the first page
                        // starting at 1. The opu id comes from the list, not from mOpuId.
                        EventCommands.getInstance().queryEvents(mEventList.getOpuId(),
                                mLastVisibleItem + 1,
                                mStartTime, mEndTime, mIpcamUids, mSensorUids);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Updated on every scroll callback and read by the idle handler above.
            mLastVisibleItem = firstVisibleItem + visibleItemCount;
        }
    }

    class QueryItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // While the delete panel is visible, a tap toggles the row's checkbox through
            // performClick instead of picking the event.
            if(
                    (mDeleteLayout != null) &&
                    (mDeleteLayout.getVisibility() == View.VISIBLE) ) {
                if(view != null) {
                    CheckBox cb = view.findViewById(R.id.eventCheckBox);

                    if(cb != null) {
                        cb.performClick();
                    }
                }

                return;
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            EventRecord er = (EventRecord) parent.getItemAtPosition(position);

            // The record goes back as a Serializable under "event", together with "from" set to
            // "event item", in the RESULT_OK intent.
            bundle.putSerializable("event", er);
            bundle.putString("from", "event item");
            intent.putExtras(bundle);
            OGQueryEventActivity.this.setResult(Activity.RESULT_OK, intent);
            OGQueryEventActivity.this.finish();
        }
    }


    /**
     * Reloads the list on service policy, event list and deletion messages.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            // A notification that is not an ActivationMessage, or a null event list, fails here or
            // below and is dropped in the catch.
            ActivationMessage msg = (ActivationMessage) data;
            String cmd = msg.getType();

            if(msg.getType().equals("SERVICE_POLICY")) {
                String opuUid = msg.getValue("AGENT_UID");

                // Only a policy change for the opu whose list is shown starts a new first-page
                // query.
                if(this.mEventList.getOpuId().equals(opuUid)) {
                    this.requestEventList();
                }
            } else if (cmd.equals("OPU_EVENT_LIST")) {
                timber.log.Timber.d("QueryEventAct Observer::update() " +
                        "--- got EVENT_LIST ---");
                this.refreshEventList();
            } else if(cmd.equals("DEL_EVENT_ACK")) {
                // Edit mode and selection are reset before the rebuild, so the list comes back
                // outside edit mode with nothing selected.
                EventManager.getInstance().setEditMode(false);
                EventManager.getInstance().clearSelection();
                this.refreshEventList();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSelectedCount(CameraInfo dev, TextView view, boolean all) {
        if(null != dev) {
            // With all set, shows the full total even for rows not yet loaded; otherwise it shows
            // EventManager's per-device count. Nothing changes when dev is null.
            int selectedNum = all?
                    mEventList.getTotalCount() : EventManager.getInstance().getSelectedCount(dev.getUid());
            view.setText(String.format(
                    this.getString(R.string.selected_event_number),
                    Integer.toString(selectedNum)));
        }
    }

    /**
     * Recounts after a row checkbox changes and ticks select-all only when every event counts as
     * selected.
     */
    private void updateSelectionState(CameraInfo dev, TextView view, CheckBox cb) {
        if(null != dev) {
            int selectedNum = EventManager.getInstance().getSelectedCount(dev.getUid());
            int count = mEventList.getTotalCount();

            if(mSelectAll) {
                ArrayList<EventRecord> events = EventManager.getInstance().getEvents(dev.getUid());

                if(events != null) {
                    // In select-all mode every event not loaded counts as selected, and only
                    // unchecked loaded rows are subtracted: a total of 50, 20 loaded and 18
                    // checked give 50 - (20 - 18) = 48.
                    selectedNum = count - (events.size() - selectedNum);
                } else {
                    // With no loaded list for the device, the whole total counts as selected.
                    selectedNum = count;
                }
            }

            if(count == selectedNum) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

            view.setText(String.format(
                    this.getString(R.string.selected_event_number),
                    Integer.toString(selectedNum)));
        }
    }

    class QueryActionBarListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int index) {
            // -1 closes the activity; any other index is mapped through its item id.
            if (index == -1) {
                OGQueryEventActivity.this.finish();
            } else {
                ActionBarItem item = mActionBar.getItem(index);
                int itemId = item.getId();

                switch (itemId) {
                    case R.id.action_bar_edit:
                        // Item 0's view is the edit icon, which is swapped between gray while
                        // editing and normal otherwise.
                        ImageView editMenuIcon = (ImageView) (OGQueryEventActivity.this).mActionBar.getItem(0).getView();

                        // Edit mode toggles only when a list has loaded and has rows.
                        if(mEventList != null && mEventList.getCount() > 0) {
                            // Edit mode is a flag in EventManager, so it is toggled first and then
                            // read back to pick the branch.
                            EventManager.getInstance().toggleEditMode();

                            if (EventManager.getInstance().isEditMode()) {
                                // dev is fixed here and captured by both listeners below, so they
                                // keep using the device found when edit mode was entered.
                                final CameraInfo dev = DeviceManager.getInstance().findDevice(mEventList.getOpuId());

                                OGQueryEventActivity.this.mDeleteLayout.setVisibility(View.VISIBLE);
                                OGQueryEventActivity.this.mSelectAllLayout.setVisibility(View.VISIBLE);
                                OGQueryEventActivity.this.mSelectAllCheckBox.setVisibility(View.VISIBLE);
                                // Select-all checks or unchecks every row in the adapter and shows
                                // the full total while checked.
                                OGQueryEventActivity.this.mSelectAllCheckBox.setOnClickListener((v) -> {
                                    CheckBox cb = (CheckBox) v;

                                    mSelectAll = cb.isChecked();
                                    mAdapter.setAllChecked(cb.isChecked());
                                    OGQueryEventActivity.this.updateSelectedCount(dev, OGQueryEventActivity.this.mSelectedNumberText,
                                            cb.isChecked());
                                });

                                // Each row checkbox change recounts through updateSelectionState.
                                OGQueryEventActivity.this.mAdapter.setCheckListener(() -> {
                                    OGQueryEventActivity.this.updateSelectionState(dev, OGQueryEventActivity.this.mSelectedNumberText,
                                            OGQueryEventActivity.this.mSelectAllCheckBox);
                                });

                                // The first count is shown only when the session owns this device.
                                if(dev != null && OGApplication.getInstance().getSession().isOwner(dev.getOwnerUid())) {
                                    OGQueryEventActivity.this.updateSelectionState(dev,
                                            OGQueryEventActivity.this.mSelectedNumberText,
                                            OGQueryEventActivity.this.mSelectAllCheckBox);
                                }

                                editMenuIcon.setImageResource(R.drawable.ic_menu_edit_gray);
                            } else {
                                // Leaving edit mode drops the selection in EventManager.
                                EventManager.getInstance().clearSelection();
                                editMenuIcon.setImageResource(R.drawable.ic_menu_edit);
                                OGQueryEventActivity.this.mDeleteLayout.setVisibility(View.GONE);
                                OGQueryEventActivity.this.mSelectAllLayout.setVisibility(View.INVISIBLE);
                            }

                            if(OGQueryEventActivity.this.mAdapter != null) {
                                // Redraws the rows after the mode change.
                                OGQueryEventActivity.this.mAdapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Asks for confirmation first; confirming sends EventManager's selectedEvents to
            // deleteEvents, and the DEL_EVENT_ACK that comes back triggers the rebuild in update.
            DialogUtils.createConfirmDialog(OGQueryEventActivity.this, R.string.app_name,
                    R.string.is_delete_events, R.string.delete,
                    R.string.cancel,
                    (dialog, which) -> {
                        // With select-all on, deletion goes ahead
                        // even when no single event is checked.
                        if(mSelectAll || (EventManager.getInstance().selectedEvents.size() >= 1)) {
                            EventCommands.getInstance().deleteEvents(EventManager.getInstance().selectedEvents, false);
                        } else {
                            DialogUtils.showMessage(OGQueryEventActivity.this,
                                    OGQueryEventActivity.this.getString(R.string.please_checked), false);
                        }
                    }, (dialog, which) -> {
                        // Cancel also clears the selection, while edit mode stays on.
                        dialog.dismiss();
                        EventManager.getInstance().clearSelection();
                    }).show();
        }
    }
} //End of OGQueryEventActivity
