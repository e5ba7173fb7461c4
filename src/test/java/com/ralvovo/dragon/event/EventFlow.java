package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.model.Tile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The way into the event screens as the app offers it: home, tile 1 "videogram", the storage tab. */
class EventFlow {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static ActivityController<StorageTabActivity> tabController;

    /** Another screen covers the tab while it runs (Robolectric leaves that to the test). */
    static void tabCovered(Runnable whileCovered) {
        tabController.pause().stop();
        whileCovered.run();
        tabController.restart().resume();
        idle();
    }

    static StorageTabActivity openStorageTab() throws Exception {
        Activity home = AppStart.launch();
        GridView grid = home.findViewById(R.id.grid_view);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Tile) adapter.getItem(i)).id == 1) adapter.getView(i, null, grid).performClick();
        }
        Intent intent = next(home);
        shadowOf(home).clearNextStartedActivities();
        assertEquals(StorageTabActivity.class.getName(), intent.getComponent().getClassName());
        tabController = Robolectric.buildActivity(StorageTabActivity.class, intent).setup();
        idle();
        return tabController.get();
    }

    /** Android hands a child's result to its group under the child's id. */
    static void childResult(Activity group, String child, int request, int result, Intent data) {
        ReflectionHelpers.callInstanceMethod(group, "dispatchActivityResult", ClassParameter.from(String.class, child),
                ClassParameter.from(int.class, request), ClassParameter.from(int.class, result),
                ClassParameter.from(Intent.class, data), ClassParameter.from(android.app.ComponentCaller.class, null),
                ClassParameter.from(String.class, "result"));
        idle();
    }

    static OGStorageSearchActivity search(StorageTabActivity tab) {
        return (OGStorageSearchActivity) tab.getLocalActivityManager().getActivity("search");
    }

    /** Types the dates into the search form as the wheels would, presses Check; the intent of the results. */
    static Intent searchFor(OGStorageSearchActivity search, String start, String end) {
        ((TextView) search.findViewById(R.id.startText)).setText(start);
        ((TextView) search.findViewById(R.id.endText)).setText(end);
        clickItem(search, 0);
        idle();
        return next(search);
    }

    /** The results of the home hub's events from 30 April to 2 May 2024. */
    static OGQueryEventActivity openResults() throws Exception {
        Intent intent = searchFor(search(openStorageTab()), "2024/04/30", "2024/05/02");
        OGQueryEventActivity qe = Robolectric.buildActivity(OGQueryEventActivity.class, intent).setup().get();
        idle();
        return qe;
    }

    /** Taps the event in that row of the results; the tab then shows it in its replay child. */
    static OGReplayActivity openEvent(int row) throws Exception {
        StorageTabActivity tab = openStorageTab();
        Intent query = searchFor(search(tab), "2024/04/30", "2024/05/02");
        OGQueryEventActivity qe = Robolectric.buildActivity(OGQueryEventActivity.class, query).setup().get();
        idle();
        ListView list = qe.findViewById(R.id.eventQueryListView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        tabCovered(() -> childResult(tab, "search", 1, Activity.RESULT_OK, shadowOf(qe).getResultIntent()));
        return (OGReplayActivity) tab.getLocalActivityManager().getActivity("replay");
    }

    static void clickItem(Activity a, int index) {
        ((ActionBar) a.findViewById(R.id.action_bar)).getItem(index).getView().performClick();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }
}
