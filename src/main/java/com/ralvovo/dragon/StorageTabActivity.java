package com.ralvovo.dragon;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvovo.dragon.event.OGReplayActivity;
import com.ralvovo.dragon.event.OGStorageSearchActivity;

/**
 * The storage tab: runs the event search as its child activity and shows a chosen event in its
 * place. Leaving the event brings the search back with the last query's "search.reload.bundle".
 */
@SuppressWarnings("deprecation")
public class StorageTabActivity extends ActivityGroup {
    private static final String SEARCH = "search", REPLAY = "replay";
    private FrameLayout content;
    private Intent replayIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_tab);
        content = findViewById(R.id.storage_tab_content);
        showChild(SEARCH, new Intent(this, OGStorageSearchActivity.class));
    }

    /** Shows the activity of the intent in the tab, in place of the search. */
    public void startChildActivity(Intent intent) {
        replayIntent = intent;
        showChild(REPLAY, intent);
    }

    /** The search child is in front again. */
    public void onTabResumed() {
        replayIntent = null;
    }

    private void showChild(String id, Intent intent) {
        View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showSearch() {
        Intent intent = new Intent(this, OGStorageSearchActivity.class);
        intent.putExtra("search.reload.bundle", replayIntent.getBundleExtra("search.reload.bundle"));
        Activity search = getLocalActivityManager().getActivity(SEARCH);
        if (search != null) {
            search.setIntent(intent);
        }
        replayIntent = null;
        getLocalActivityManager().destroyActivity(REPLAY, true);
        showChild(SEARCH, intent);
    }

    @Override
    public void finishFromChild(Activity child) {
        if (child instanceof OGReplayActivity && replayIntent != null) {
            showSearch();
        } else {
            finish();
        }
    }
}
