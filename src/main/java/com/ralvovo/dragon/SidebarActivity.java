/*
 * Adds a sidebar overlay to the activity's content frame, fills it with a fixed item list and lets
 * subclasses react through the onSidebarItemClick hook. Visibility alone tracks open and closed:
 * toggleSidebar, the close button, an item tap and back all flip it. Back closes an open sidebar
 * instead of leaving the screen. Calling initSidebar again replaces the old sidebar and list.
 */
package com.ralvovo.dragon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.model.SidebarItem;

import java.util.ArrayList;

/**
 * A screen with a slide-in sidebar menu over its content. initSidebar() is called after
 * setContentView; a tap on an item closes the sidebar and calls onSidebarItemClick.
 */
public class SidebarActivity extends BaseActivity {
    private View sidebar;
    private final ArrayList<SidebarItem> sidebarItems = new ArrayList<>();

    /**
     * Pairs of item number and title string, shown in array order, not number order; the first
     * value goes to SidebarItem, so tapping About gives position 17 but item number 8.
     */
    private static final int[][] ITEMS = {
            {0, R.string.sidebar_current_opu}, {1, R.string.sidebar_devices}, {2, R.string.sidebar_users},
            {4, R.string.sidebar_history_log}, {5, R.string.sidebar_my_profile}, {6, R.string.sidebar_notifications},
            {7, R.string.sidebar_announcement}, {16, R.string.sidebar_rules}, {17, R.string.sidebar_add_device},
            {10, R.string.sidebar_voice_control}, {12, R.string.sidebar_echo}, {15, R.string.sidebar_google_assistant},
            {14, R.string.sidebar_dropbox}, {13, R.string.sidebar_device_update}, {18, R.string.sidebar_info},
            {9, R.string.sidebar_network_log}, {19, R.string.sidebar_network_test}, {8, R.string.sidebar_about}};

    /** Builds the sidebar over the content view set before; it starts closed. */
    protected void initSidebar() {
        ViewGroup content = findViewById(android.R.id.content);
        // A second call removes the earlier sidebar so two are never stacked in the content frame.
        if (sidebar != null) {
            ((ViewGroup) sidebar.getParent()).removeView(sidebar);
        }
        // Inflated without attaching so it can be added with its own size: 75% of the screen
        // width, e.g. 810 px on a 1080 px screen, at full height.
        sidebar = LayoutInflater.from(this).inflate(R.layout.sidebar, content, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.75f), ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(sidebar, lp);
        sidebar.setVisibility(View.GONE);
        // Cleared before refilling, so repeated calls do not duplicate rows.
        sidebarItems.clear();
        for (int[] item : ITEMS) {
            sidebarItems.add(new SidebarItem(item[0], item[1]));
        }
        ListView list = sidebar.findViewById(R.id.sidebar_list);
        list.setAdapter(new ArrayAdapter<SidebarItem>(this, R.layout.sidebar_item, sidebarItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one; the sidebar_item layout's root
                // must be a TextView for the cast.
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, parent, false));
                view.setText(getItem(position).titleRes);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sidebar closes before the hook runs, so a screen opened by the hook starts
                // with it already shut.
                sidebar.setVisibility(View.GONE);
                onSidebarItemClick(position, sidebarItems.get(position));
            }
        });
        sidebar.findViewById(R.id.sidebar_close).setOnClickListener(v -> sidebar.setVisibility(View.GONE));
    }

    /** Opens the sidebar when it is closed, and closes it when it is open. */
    protected void toggleSidebar() {
        if (sidebar != null) {
            boolean open = sidebar.getVisibility() == View.VISIBLE;
            sidebar.setVisibility(open ? View.GONE : View.VISIBLE);
            if (!open) {
                // Brought to the front on opening so it draws above content views added after it.
                sidebar.bringToFront();
            }
        }
    }

    protected boolean isSidebarOpen() {
        return sidebar != null && sidebar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        if (isSidebarOpen()) {
            sidebar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing here; position is the row index and the item carries its number from ITEMS.
     */
    protected void onSidebarItemClick(int position, SidebarItem item) {
    }
}
