/*
 * Takes the app from its launcher into the insta-video menu the way a user would, so each test
 * starts from the intents the app itself sends. menu() launches home, clicks the tile and builds
 * the menu activity from the intent that home started. row() and next() read the next started
 * intent, and next() also asserts its target class. Tests call menu() before row(). idle() runs
 * any main-looper work posted between steps.
 */
package com.ralvovo.dragon.instavideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.model.Tile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The way to the insta-video screens as the app offers it: home tile 8, then a row of the menu. */
final class FromHome {
    private FromHome() {}

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ActivityController<OGInstaVideoActivity> menu() throws Exception {
        // The flag is written with commit(), which is synchronous, so it is stored before
        // AppStart.launch() runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isNewInstall", false).commit();
        Activity home = AppStart.launch();
        // Drains every intent that home started during launch, so the next intent read later is
        // the one from the tile click.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        GridView grid = home.findViewById(R.id.grid_view);
        ListAdapter tiles = grid.getAdapter();
        // Builds each matching tile's view through the adapter and clicks it.
        for (int i = 0; i < tiles.getCount(); i++)
            if (((Tile) tiles.getItem(i)).id == 8) tiles.getView(i, null, grid).performClick();
        // next() asserts that the click started the menu activity and hands that intent on.
        // setup() takes the activity through create, start and resume.
        ActivityController<OGInstaVideoActivity> c = Robolectric.buildActivity(OGInstaVideoActivity.class, next(home, OGInstaVideoActivity.class)).setup();
        idle();
        return c;
    }

    /** Taps a row of the insta-video menu and returns the intent it started. */
    static Intent row(OGInstaVideoActivity menu, int position) {
        // The view is null and the position also serves as the row id.
        menu.getList().performItemClick(null, position, position);
        return shadowOf(menu).getNextStartedActivity();
    }

    static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }
}
