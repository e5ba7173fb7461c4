/*
 * Binds a list of SelectableItems to CheckedTextView rows, showing each item's name and ticking
 * the row when the item reports itself selected. Bounds are checked in getItem and getItemId, and
 * getView relies on getItem.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.SelectableItem;

import java.util.ArrayList;

/**
 * Rows of selectable devices, each ticked when selected. A position outside the list gives an
 * empty row and the id -1.
 */
public class ItemListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<SelectableItem> items;

    public ItemListAdapter(Context context, ArrayList<SelectableItem> items) {
        this.context = context;
        // Kept by reference, so changes the caller makes to these item objects appear on the next
        // redraw.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position >= 0 && position < items.size() ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the root of selectable_item being a CheckedTextView. A recycled row
        // is reused as it is.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.selectable_item, parent, false));
        SelectableItem item = (SelectableItem) getItem(position);
        // Text and check state are both reset on every bind, so a recycled row never keeps another
        // item's tick. An out-of-range position yields a null item and therefore an empty,
        // unticked row.
        row.setText(item != null ? item.getName() : "");
        row.setChecked(item != null && item.isSelected());
        return row;
    }
}
