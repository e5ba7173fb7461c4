/*
 * Lists the EventItems of one event, binding each item's camera name. When EventManager already
 * holds a JPEG for that event and camera, the row shows the decoded snapshot; otherwise it shows a
 * placeholder. The snapshot is looked up again on every getView, so a later redraw picks up
 * snapshots that arrived after the first bind.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.model.EventItem;
import com.ralvovo.model.EventRecord;

import sdk.client.core.EventManager;

import java.util.ArrayList;

/**
 * The per-camera items of one event: the camera name and the snapshot once it has arrived.
 */
public class EventAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<EventItem> items;
    /**
     * May be null, in which case each item's own event id keys the snapshot lookup.
     */
    private final EventRecord event;

    public EventAdapter(Context context, ArrayList<EventItem> items, EventRecord event) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<EventItem>();
        this.event = event;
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
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.event_detail_item, parent, false);
        EventItem item = items.get(position);
        ((TextView) view.findViewById(R.id.eventItemName)).setText(item.getIpcamName());
        ImageView image = view.findViewById(R.id.eventItemSnapshot);
        // The adapter's event id takes precedence over the item's, so all rows of one event share
        // a key and differ only by camera id.
        String key = event != null ? event.getEventId() : item.getEventId();
        byte[] jpeg = EventManager.getInstance().getSnapshot(key, item.getIpcamId());
        if (jpeg != null) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        } else {
            image.setImageResource(R.drawable.snapshot_placeholder);
        }
        return view;
    }
}
