/*
 * Binds a list of event records to rows that show the trigger time, a shortened trigger-reason
 * label, an unread marker and, in edit mode, a selection checkbox. The adapter keeps no selection
 * state of its own. Selection lives in the EventManager singleton: getView reads it for each row,
 * and both the per-row click listener and setAllChecked write to it. A checkbox is offered only
 * for events whose camera DeviceManager finds and whose owner uid passes the session's isOwner
 * check. After each row click the optional ListCheckListener is told, so the screen can react to
 * the new selection.
 */
package com.ralvovo.dragon.event.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.model.EventRecord;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.EventList;

import sdk.client.core.DeviceManager;
import sdk.client.core.EventManager;

import java.util.ArrayList;

/**
 * Adapter class to control what is shown in the ListView for EventRecord list.
 *
 */
@Deprecated
public class EventListAdapter extends BaseAdapter {
    /**
     * Shared by reference with the caller. A null list makes getCount return 0, but getItem and
     * getView index it directly.
     */
    private ArrayList<EventRecord> records;
    private LayoutInflater inflater;

    private Context context;
    private EventList.ListCheckListener checkListener;

    public EventListAdapter(Context c, ArrayList<EventRecord> records) {
        context = c;
        this.records = records;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View resultView;
        // Rows are recycled. A new row is inflated, and its child views cached in a ViewHolder
        // tag, only when no convertView is offered. Otherwise the cached holder is reused and
        // every field is rebound below.
        if (convertView == null) {
            holder = new ViewHolder();
            resultView = inflater.inflate(R.layout.event_list, parent, false);

            holder.typeText = resultView.findViewById(R.id.sensorType);
            holder.timeText = resultView.findViewById(R.id.trigerTime);
            holder.statusImage = resultView.findViewById(R.id.redStatusImage);
            holder.checkBox = resultView.findViewById(R.id.eventCheckBox);

            resultView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
            resultView = convertView;
        }

        EventRecord er = records.get(position);
        holder.timeText.setText(er.getTriggerTime());

        ArrayList<Integer> reasonTexts = DialogUtils.getTriggerTypeResIds(er.getTriggerType());

        // Only the first reason is spelled out and any further reasons collapse to an ellipsis.
        // Reasons [A, B, C] give "A...": the second pass sees a non-empty builder, appends "..."
        // and breaks.
        StringBuilder stringBuilder = new StringBuilder();
        for (Integer reasonId: reasonTexts) {
            if(stringBuilder.length() > 0) {
                stringBuilder.append("...");
                break;
            }
            else {
                stringBuilder.append(context.getString(reasonId));
            }
        }
        holder.typeText.setText(stringBuilder.toString());

        // A read status of "1" hides the red marker; null or any other value shows it.
        if(er.getReadStatus() != null && er.getReadStatus().equals("1")) {
            holder.statusImage.setVisibility(View.INVISIBLE);

        } else {
            holder.statusImage.setVisibility(View.VISIBLE);
        }

        if(EventManager.getInstance().isEditMode()) {
            boolean isChecked = EventManager.getInstance().isSelected(er);
            holder.checkBox.setChecked(isChecked);
            holder.checkBox.setVisibility(View.VISIBLE);
            // A new listener is set on each bind because a recycled checkbox would otherwise keep
            // the previous row's record.
            holder.checkBox.setOnClickListener(new ItemCheckListener(er));

            CameraInfo camInfo = DeviceManager.getInstance().findDevice(er.getOpuId());
            if(camInfo == null || !OGApplication.getInstance().getSession().isOwner(camInfo.getOwnerUid())) {
                // hide the checkbox unless the camera is known and passes the account check
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        } else {
            // GONE rather than INVISIBLE outside edit mode, so the checkbox takes no space in the
            // row.
            holder.checkBox.setVisibility(View.GONE);
        }

        return resultView;
    }

    /**
     * Selects or clears every record in the manager, then redraws. When clearing, each record is
     * unselected whatever its camera.
     */
    public void setAllChecked(boolean isChecked) {
        for(int i=0; i<getCount(); i++) {
            // Only events whose checkbox shows (known camera that passes the account check) are
            // selected.
            CameraInfo camInfo = DeviceManager.getInstance().findDevice(records.get(i).getOpuId());
            if(isChecked && camInfo != null && OGApplication.getInstance().getSession().isOwner(camInfo.getOwnerUid())) {
                EventManager.getInstance().select(records.get(i));
            } else {
                EventManager.getInstance().unselect(records.get(i));
            }
        }
        notifyDataSetChanged();
    }

    public void setCheckListener(EventList.ListCheckListener listener) {
        checkListener = listener;
    }

    private class ItemCheckListener implements View.OnClickListener {
        private EventRecord item;

        ItemCheckListener(EventRecord item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            boolean isChecked = ((CheckBox)v).isChecked();
            if(isChecked) {
                EventManager.getInstance().select(item);
            } else {
                EventManager.getInstance().unselect(item);
            }
            if(checkListener != null) {
                checkListener.onCheckChanged();
            }
        }
    }

    final class ViewHolder {
        TextView typeText;
        ImageView statusImage;
        TextView timeText;
        CheckBox checkBox;
    }
}
