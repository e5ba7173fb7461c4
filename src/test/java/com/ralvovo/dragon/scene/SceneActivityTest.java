/*
 * Drives the scene screen under Robolectric the way a user would. Each test reaches it from the
 * home grid by clicking the tile with id 13, then clicks rows, action-bar items and dialog
 * buttons, draining the main looper after each step so that posted work runs before the asserts.
 * Results are checked on screen (row counts, texts, visibility of the empty text) and in the
 * SceneManager singleton and CloudState for hub OPU1001. The tests expect that hub to start with
 * two scenes, listed as Away then Night. The same RecyclerView shows the scene list or, after a
 * scene is opened or added, the device rows of the editor.
 */
package com.ralvovo.dragon.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;
import sdk.client.core.SceneManager;

@RunWith(RobolectricTestRunner.class)
public class SceneActivityTest {
    private static final SceneManager SCENES = SceneManager.getInstance();

    /**
     * Runs every task queued on the main looper, so clicks that post work and dialogs that open
     * later have settled before the next assert.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Home, tile 13. */
    private static SceneActivity open() throws Exception {
        Activity home = AppStart.launch();
        GridView grid = home.findViewById(R.id.grid_view);
        ListAdapter adapter = grid.getAdapter();
        // Scans every tile for id 13 rather than using a fixed position; clicking the tile only
        // records the started intent on the home activity.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Tile) adapter.getItem(i)).id == 13) adapter.getView(i, null, grid).performClick();
        }
        // setup() drives the activity built from that intent through create, start and resume, so
        // its list is populated before idle() drains the rest.
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        // A RecyclerView has no child holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition only finds laid-out rows. Re-measuring on every call
        // means rows added or removed since the last call are laid out before lookup.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    private static View row(Activity a, int i, int id) {
        // Throws a NullPointerException when the position has no laid-out holder, for example past
        // the end of the adapter.
        return list(a).findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    /** -1 = back, 0 = new scene, 1 = save. */
    private static void bar(Activity a, int item) {
        // -1 clicks home, 0 clicks add, and any positive value clicks the check (save) item.
        a.findViewById(item < 0 ? R.id.actionbar_home : item == 0 ? R.id.action_bar_add : R.id.action_bar_check).performClick();
        idle();
    }

    private static void dialog(int button) {
        // Acts on the most recently shown AlertDialog, so it must follow the action that opened
        // that dialog; button is one of the AlertDialog.BUTTON_ constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * The power value CloudState holds for the sensor with this uid; null means nothing has set
     * it.
     */
    private static String power(String uid) { return CloudState.get().value(DeviceManager.getInstance().getSensorInfo(uid), "power"); }

    private static EditText name(Activity a) { return a.findViewById(R.id.editTextSceneName); }

    @Test
    public void listsTheHubsScenesAndBackCloses() throws Exception {
        SceneActivity a = open();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("Night", ((TextView) row(a, 1, R.id.textName)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.textEmpty).getVisibility());
        // From the scene list, home finishes the activity rather than going back to another view.
        bar(a, -1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void runSendsTheSceneToTheHub() throws Exception {
        SceneActivity a = open();
        // Running row 1 (Night) sets SEN3001 to 1 and SEN3002 to 0, and leaves SEN3003 without a
        // power value.
        row(a, 1, R.id.buttonRun).performClick();
        idle();
        assertEquals("1", power("SEN3001"));
        assertEquals("0", power("SEN3002"));
        assertNull(power("SEN3003"));
    }

    @Test
    public void removeAsksFirstAndShowsTheEmptyText() throws Exception {
        SceneActivity a = open();
        row(a, 0, R.id.buttonRemove).performClick();
        // The negative button cancels, so both scenes must remain on the hub.
        dialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, SCENES.getScenes("OPU1001").size());
        // Always removes row 0, because the list shifts up after each confirmed removal; two
        // removals empty it.
        for (int i = 0; i < 2; i++) {
            row(a, 0, R.id.buttonRemove).performClick();
            dialog(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertEquals(Collections.emptyList(), SCENES.getScenes("OPU1001"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textEmpty).getVisibility());
    }

    @Test
    public void openShowsTheNameAndDeviceRows() throws Exception {
        SceneActivity a = open();
        // Clicking a scene's name turns the screen into its editor: the name field appears and the
        // same list now holds eight device rows, with the scene's devices checked.
        row(a, 0, R.id.textName).performClick();
        idle();
        assertEquals("Away", name(a).getText().toString());
        assertEquals(8, list(a).getAdapter().getItemCount());
        CheckBox first = (CheckBox) row(a, 0, R.id.checkDevice);
        assertEquals("Back door", first.getText().toString());
        assertTrue(first.isChecked());
        assertFalse(((CheckBox) row(a, 2, R.id.checkDevice)).isChecked());
    }

    @Test
    public void newSceneIsSavedOnTheHub() throws Exception {
        SceneActivity a = open();
        bar(a, 0);
        // Add opens an editor with an empty name. Checking device row 2 and saving stores a scene
        // whose expected id is SC4, not SC3, with SEN3003 set to 0. The screen returns to the
        // list, which now has three rows.
        assertEquals("", name(a).getText().toString());
        name(a).setText("Evening");
        row(a, 2, R.id.checkDevice).performClick();
        bar(a, 1);
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals(Arrays.asList("SC1", "SC2", "SC4"), SCENES.getScenes("OPU1001"));
        assertEquals("Evening", SCENES.getName("SC4"));
        assertEquals(Collections.singletonMap("SEN3003", "0"), SCENES.getDevices("SC4"));
    }

    @Test
    public void saveRefusesBadInputWithOneMessage() throws Exception {
        SceneActivity a = open();
        bar(a, 0);
        // The name is replaced on each pass and the checks run in order. "  " counts as empty, and
        // "Twenty one characters" has 21 characters, one over the limit. Evening passes every name
        // rule but no device is checked. The first string also labels a failed assert.
        String[][] cases = {{"  ", "Please enter a scene name."},
                {"Bad<name>", "The scene name contains characters that are not allowed."},
                {"Twenty one characters", "The scene name may have at most 20 characters."},
                {"Evening", "Please select at least one device."}};
        for (String[] c : cases) {
            name(a).setText(c[0]);
            bar(a, 1);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused saves reached the hub.
        assertEquals(2, SCENES.getScenes("OPU1001").size());
    }

    @Test
    public void backAsksOnlyAfterChanges() throws Exception {
        SceneActivity a = open();
        row(a, 0, R.id.textName).performClick();
        idle();
        // Back from an unchanged editor closes it at once without a dialog; the name field is gone
        // because the list is shown again.
        a.onBackPressed();
        idle();
        assertNull(name(a));
        row(a, 0, R.id.textName).performClick();
        idle();
        name(a).setText("Away all day");
        a.onBackPressed();
        // After a rename, back asks first; the negative button discards the edit, so SC1 keeps the
        // name Away.
        dialog(AlertDialog.BUTTON_NEGATIVE);
        assertNull(name(a));
        assertEquals("Away", SCENES.getName("SC1"));
        row(a, 0, R.id.textName).performClick();
        idle();
        row(a, 1, R.id.checkDevice).performClick();
        a.onBackPressed();
        // After device row 1 is toggled, the positive button saves, leaving SC1 with only SEN3001
        // set to 1.
        dialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(name(a));
        assertEquals(Collections.singletonMap("SEN3001", "1"), SCENES.getDevices("SC1"));
    }
}
