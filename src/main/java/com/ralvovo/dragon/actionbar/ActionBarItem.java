package com.ralvovo.dragon.actionbar;

import android.view.View;

/** One button on the right of the ActionBar: the resource id it was added with, and its view. */
public class ActionBarItem {
    public enum ActionBarIcon { Add, Check, Edit, Share, Siren, StopSiren, SwitchCamera }

    private final int id;
    private final View view;

    public ActionBarItem(int id, View view) {
        this.id = id;
        this.view = view;
    }

    public int getId() {
        return id;
    }

    public View getView() {
        return view;
    }
}
