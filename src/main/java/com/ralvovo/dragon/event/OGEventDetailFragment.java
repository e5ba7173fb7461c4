/*
 * Shows one event record and the per-camera items of that event, and opens history video playback
 * for a tapped item. onResume registers with both managers and fills the header at once when
 * AppConfig reports a connection; otherwise it waits for an IPDLIST message. showEventDetail reads
 * the record from the host activity's intent, requests its detail and marks it read. Messages
 * carrying this event's EVENT_ID do the rest: SNAPSHOT_LIST rebuilds the item list,
 * VIEW_SNAPSHOT_ACK redraws it, and DEL_EVENT_ACK may show a deleted notice. onStart must run
 * first, because the siren update uses the action bar that onStart builds.
 */
package com.ralvovo.dragon.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.replay.EventAdapter;
import com.ralvovo.model.AccountInfo;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.EventItem;
import com.ralvovo.model.EventRecord;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventCommands;
import sdk.client.core.EventManager;
import sdk.client.core.ActivationMessage;
import sdk.client.core.MessageParam;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows one event record taken from the "event" extra and lists its event items. It listens to
 * EventManager and DeviceManager between onResume() and onPause().
 */
@Deprecated
public class OGEventDetailFragment extends Fragment implements Observer {
    /**
     * Read from the "event" intent extra in showEventDetail and null until then; update compares
     * incoming EVENT_ID values against it, and the siren and video actions read its opu id.
     */
    private EventRecord mEvent;
    /**
     * Found in onStart; loadSnapshots gives it a new adapter on every SNAPSHOT_LIST.
     */
    private ListView mListView;
    /**
     * The list returned by EventManager.getEventItems, replaced on each loadSnapshots call and
     * handed to the new adapter.
     */
    private ArrayList<EventItem> mEvents;
    /**
     * Null until the first SNAPSHOT_LIST has been handled; VIEW_SNAPSHOT_ACK redraws it only once
     * it exists.
     */
    private EventAdapter mAdapter;
    /**
     * Set when onResume() runs before AppConfig is ready; a later IPDLIST message then runs
     * showEventDetail. Cleared again in onPause().
     */
    private boolean mPendingRefresh = false;
    /**
     * Built once in onStart; the null check there keeps later onStart calls from adding the siren
     * item again.
     */
    private ActionBar mActionBar;

    /**
     * Shows a dialog only when this event's id is among the deleted event ids. The format
     * arguments go in the order event id, deleted by, deleted at. OK dismisses the dialog and then
     * calls finish() on getActivity().
     */
    private void showDeletedDialog() {
        // Any exception from the account lookup or the dialog lands in the empty catch, so no
        // dialog appears and the screen stays open.
        try {
            AccountInfo accountInfo = EventManager.getInstance().getAccountInfo();

            if(accountInfo.getDeletedEventIds().contains(this.mEvent.getEventId())) {
                String msg = String.format(getString(
                        R.string.del_event_by), this.mEvent.getEventId(),
                        accountInfo.getDeletedBy(), accountInfo.getDeletedAt());

                DialogUtils.createAlertDialog(this.getActivity(), -1, msg, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Closes the host activity, since the event it shows is listed as
                                // deleted.
                                OGEventDetailFragment.this.getActivity().finish();
                            }
                        }
                ).show();
            }
        } catch(Exception e) {
            ;
        }
    }

    /**
     * Rebuilds the list and requests the snapshots that are still missing.
     */
    private void loadSnapshots() {
        // The adapter swap and list update go through runOnUiThread, because update calls this
        // method directly without posting it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mEvents = EventManager.getInstance().getEventItems();

                    // A fresh adapter is built on every call, so the rows come from the list just
                    // fetched and not from the old one.
                    mAdapter = new EventAdapter(getActivity(), mEvents, mEvent);
                    mAdapter.notifyDataSetChanged();
                    mListView.setAdapter(mAdapter);
                    for(EventItem e : mEvents) {
                        EventManager mgr = EventManager.getInstance();
                        String opuId = e.getOpuId();
                        String ipcamId = e.getIpcamId();
                        boolean hasSnapshot = mgr.hasSnapshot(e.getEventId(), ipcamId);

                        // One request goes out per item that has no snapshot for its eventId and
                        // ipcamId pair; items that already have one are skipped.
                        if(!hasSnapshot) {
                            // The key joins opu id and ipcam id with a dash, e.g. "A" and "B" give
                            // "A-B"; it is used only in the log line.
                            String key = opuId + "-" + ipcamId;
                            Log.i("EventDetailAct", "----- no snapshot for key:" +
                                    key + " mgr:" + mgr.getDebugInfo());
                            EventCommands.getInstance().requestSnapshot(e.getEventId(), ipcamId, 1, 1);
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Needs getView(), so it can run only after onCreateView; the record comes from the host
     * activity's intent, not from fragment arguments.
     */
    private void showEventDetail() {
        try {
            TextView event = this.getView().findViewById(R.id.eventDetail);
            TextView opu = this.getView().findViewById(R.id.opuDetail);
            TextView trigerDevice = this.getView().findViewById(R.id.trigerDeviceDetail);
            TextView trigerType = this.getView().findViewById(R.id.trigerTypeDetail);
            TextView trigerTime = this.getView().findViewById(R.id.trigerTimeDetail);

            Intent intent = this.getActivity().getIntent();

            // Replaces mEvent on every call, so each resume or deferred refresh reads the same
            // extra again.
            this.mEvent = (EventRecord) intent.getSerializableExtra("event");

            String from = intent.getStringExtra("flag");
            EventCommands.getInstance().requestEventDetail(null, this.mEvent.getEventId());

            if (null != this.mEvent) {
                event.setText(this.mEvent.getEventId());
                opu.setText(this.mEvent.getOpuName());
                trigerDevice.setText(this.mEvent.getTriggerDevice());
                // Each trigger type resource id becomes its string, and the strings are joined by
                // commas without spaces: ids giving "A" and "B" produce "A,B", and an empty list
                // leaves the field blank.
                ArrayList<Integer> types = DialogUtils.getTriggerTypeResIds(this.mEvent.getTriggerType());
                String etype = "";

                for(Integer type : types) {
                    if(etype.length() > 0) {
                        etype += ",";
                    }

                    etype += getString(type);
                }

                trigerType.setText(etype);
                trigerTime.setText(this.mEvent.getTriggerTime());

                // Only a read status equal to the string "0" sends markEventRead; equals is called
                // on the literal, so a null status is simply skipped.
                if ("0".equals(this.mEvent.getReadStatus())) {
                    EventCommands.getInstance().markEventRead(this.mEvent.getOpuId(), this.mEvent.getEventId());
                }

                // Uses mActionBar, which onStart has set up before onResume calls this method.
                this.updateSirenState(this.mEvent.getOpuId());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the pending flag and removing both observers stop messages from reaching this
     * fragment while it is paused; onResume adds them back.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.mPendingRefresh = false;
        EventManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        if(AppConfig.isConnected()) {
            this.showEventDetail();
        } else {
            this.mPendingRefresh = true;
        }
    }

    /**
     * Opens history video for the tapped row; the device is looked up by the event's opu id, not
     * by the item's.
     */
    class DetailItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this AdapterView has
         * been clicked.
         * <p/>
         * Implementers can call getItemAtPosition(position) if they need
         * to access the data associated with the selected item.
         *
         * @param parent   The AdapterView where the click happened.
         * @param view     The view within the AdapterView that was clicked (this
         *                 will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id       The row id of the item that was clicked.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EventItem item = (EventItem) ((EventAdapter) parent.getAdapter()).getItem(position);
                CameraInfo dev = DeviceManager.getInstance().findDevice(mEvent.getOpuId());
                // Passes the item's own snapshot flag, not the manager's eventId and ipcamId
                // lookup that loadSnapshots uses.
                boolean hasSnapshot = item.hasSnapshot();

                openHistoryVideo(item, dev, hasSnapshot);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs before onResume, so the action bar and list view exist before showEventDetail or
     * loadSnapshots touch them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.mActionBar == null) {
            this.mActionBar = this.getView().findViewById(R.id.action_bar);
            this.mActionBar.setTitle(this.getString(R.string.details));
            this.mActionBar.addItem(ActionBarItem.ActionBarIcon.StopSiren,
                    R.id.action_bar_siren);

            this.mActionBar.setOnActionBarListener(new DetailActionBarListener());
        }

        // The list view and its click listener are looked up again on every start; only the action
        // bar is created just once.
        this.mListView = this.getView().findViewById(R.id.eventDetailListView);
        this.mListView.setOnItemClickListener(new DetailItemClickListener());
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Every notification is cast to ActivationMessage; a failed cast, or a null mEvent
            // during the id checks, ends in the catch and the message is dropped.
            ActivationMessage msg = (ActivationMessage) data;
            String cmd = msg.getType();
            String eventId = null;

            // Stops at the first param keyed EVENT_ID; with none, eventId stays null and only
            // IPDLIST can still act.
            for(int i = 0; i < msg.getBody().getParams().size(); ++i) {
                MessageParam param = msg.getBody().getParams().get(i);

                if(param.getKey().equals("EVENT_ID")) {
                    eventId = param.getValue();
                    break;
                }
            }

            if (cmd.equals("IPDLIST")) {
                // The flag is cleared before posting, so only the first IPDLIST after a
                // disconnected resume fills the header.
                if(this.mPendingRefresh) {
                    this.mPendingRefresh = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showEventDetail();
                        }
                    });
                }
            } else if (cmd.equals("SNAPSHOT_LIST")) {
                // Messages for other events are ignored; loadSnapshots posts its own UI work, so
                // it is called directly here.
                if(eventId != null && eventId.equals(this.mEvent.getEventId())) {
                    Log.i("EventDetailAct", "Observer::update() --- got SNAPSHOT_LIST ---" + eventId);
                    loadSnapshots();

                }
            } else if(cmd.equals("DEL_EVENT_ACK")) {
                if(eventId != null && eventId.equals(this.mEvent.getEventId())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDeletedDialog();
                        }
                    });
                }
            } else if(cmd.equals("VIEW_SNAPSHOT_ACK")) {
                // Only redraws the current adapter; the item list is not fetched again.
                if(eventId != null && eventId.equals(this.mEvent.getEventId())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("EventDetailAct", "data notify adapter---->");

                            if(mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSirenState(String opuUid) {
        DeviceManager.getInstance().findDevice(opuUid);

        // Always enables action bar item 0, the only item onStart adds, which is the siren item.
        mActionBar.setItemEnabled(0, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, leaving it to the fragment to attach the view to container.
        return inflater.inflate(R.layout.event_detail, container, false);
    }

    class DetailActionBarListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int index) {
            // Index -1 calls finish() on getActivity(); other indices are resolved through the item's id.
            if (index == -1) {
                getActivity().finish();
            } else {
                // The clicked index is mapped back to the item's id, so the switch does not depend
                // on item order.
                ActionBarItem item = mActionBar.getItem(index);
                int itemId = item.getId();

                switch (itemId) {
                    case R.id.action_bar_siren:
                        // No siren command is sent before showEventDetail has set mEvent.
                        if (null != mEvent) {
                            EventCommands.getInstance().stopSiren(mEvent.getOpuId());
                        }
                        break;
                    default:
                        break;
                }


            }
        }
    }

    /**
     * Packs the event's trigger fields and the tapped camera's ids as extras for
     * OGHistoryVideoActivity; opu name and id come from dev, so a null device throws inside the
     * try and nothing opens.
     */
    private void openHistoryVideo(EventItem item, CameraInfo dev, boolean hasSnapshot) {
        try {
            Intent intent = new Intent();

            intent.putExtra("eventId", this.mEvent.getEventId());
            intent.putExtra("opuName", dev.getName());
            intent.putExtra("opuId", dev.getUid());
            intent.putExtra("ipcamId", item.getIpcamId());
            intent.putExtra("ipcamName", item.getIpcamName());
            intent.putExtra("trig_device", this.mEvent.getTriggerDevice());
            intent.putExtra("trig_type", this.mEvent.getTriggerType());
            intent.putExtra("trig_time", this.mEvent.getTriggerTime());
            intent.putExtra("hasSnapshot", hasSnapshot);

            intent.putExtra("recordingStatus", item.getRecordingStatus());
            intent.putExtra("hasMasterFragment", false);

            intent.setClass(this.getActivity(), OGHistoryVideoActivity.class);
            this.startActivity(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
