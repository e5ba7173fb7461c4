package com.ralvovo.dragon.actionbar;

import android.app.Activity;

/** The default action bar listener: back/home (-1) finishes the activity. */
public class ActionBarListener implements ActionBar.OnActionBarListener {
    private final Activity activity;

    public ActionBarListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionBarItemClick(int index) {
        if (index == -1) {
            activity.finish();
        }
    }
}
