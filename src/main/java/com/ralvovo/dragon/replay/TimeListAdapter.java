/*
 * Renders a list of TimeSlots, shared with the caller through the constructor and getItems, as
 * hour, minute and AM/PM text. A row is marked through setSelected. removeSelected deletes that
 * slot and clears the mark, addItem appends a slot, and both redraw the list.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.TimeSlot;

import java.util.ArrayList;

/**
 * Rows of dose times ("h:mm AM"). Each row's time_title_relativelayout carries its position as
 * tag; one row can be selected for replacement.
 */
public class TimeListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<TimeSlot> items;
    /**
     * -1 means no selection. setSelected stores any value without checking it and does not redraw.
     */
    private int selected = -1;

    public TimeListAdapter(Context context, ArrayList<TimeSlot> items) {
        this.context = context;
        this.items = items;
    }

    public ArrayList<TimeSlot> getItems() {
        return items;
    }

    public void setSelected(int position) {
        selected = position;
    }

    public void removeSelected() {
        // An out-of-range selection removes nothing, but the mark is still cleared and the list
        // redrawn, so a stale index is never reused.
        if (selected >= 0 && selected < items.size()) items.remove(selected);
        selected = -1;
        notifyDataSetChanged();
    }

    public void addItem(TimeSlot slot) {
        items.add(slot);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.time_list_item, parent, false);
        TimeSlot t = items.get(position);
        // The tag is reset on every bind because a recycled row would otherwise still carry the
        // position of the row it showed before.
        row.findViewById(R.id.time_title_relativelayout).setTag(position);
        ((TextView) row.findViewById(R.id.time_title_text)).setText(t.getHour() + ":" + t.getMinute() + " " + t.getAmPm());
        return row;
    }
}
