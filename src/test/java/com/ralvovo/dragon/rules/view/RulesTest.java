/*
 * Robolectric tests that drive the rule screens through their views. The home sidebar opens the
 * rule list, and the list starts the rule editor for a result. The editor is a paged wizard whose
 * steps pick a trigger, a sensor, a mode and delay, and a value, then show a summary. Helpers lay
 * out RecyclerViews by hand so row views exist to click or read, and they idle the main looper
 * after each action so posted work lands before assertions. Rule data is read through the
 * RuleManager singleton, whose rule maps are checked after UI actions.
 */
package com.ralvovo.dragon.rules.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.model.SidebarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import sdk.client.core.RuleManager;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Runs the tasks queued on the main looper that are due now, so work posted by clicks, text
     * changes and results has happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home screen, sidebar item 16, then the rule list it starts. */
    static RuleListActivity openRules() throws Exception {
        Activity home = AppStart.launch();
        ListView list = home.findViewById(R.id.sidebar_list);
        // Clicks every adapter position whose SidebarItem id is 16; the next started intent must
        // then name the rule list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SidebarItem) list.getAdapter().getItem(i)).id == 16) list.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RuleListActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the list from the captured intent, so any extras the home screen put there reach
        // it; setup() takes it through create, start and resume.
        RuleListActivity a = Robolectric.buildActivity(RuleListActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static View row(Activity a, int listId, int position) {
        RecyclerView rv = a.findViewById(listId);
        // A RecyclerView creates view holders only for rows that fit its laid-out bounds, so it is
        // measured and given a 480 by 2000 box first; without that,
        // findViewHolderForAdapterPosition returns null and the next line throws.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(RuleListActivity a, int position) {
        return ((TextView) row(a, R.id.rule_list_view, position).findViewById(R.id.rule_item_string_textview)).getText().toString();
    }

    /** The editor the list starts for "+" (new) or for a row. */
    static RuleEditActivity editor(RuleListActivity list) {
        // The editor must be started for a result with request code 12345; a plain start would
        // leave nothing here and the lookup would fail on null.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(12345, started.requestCode);
        RuleEditActivity e = Robolectric.buildActivity(RuleEditActivity.class, started.intent).setup().get();
        idle();
        return e;
    }

    static View step(RuleEditActivity e) {
        // Finds the page fragment by the tag FragmentPagerAdapter gives it, "android:switcher:"
        // plus the pager id and the page position, using the editor's current step as that
        // position.
        Fragment f = e.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.rule_edit_view_pager + ":" + e.getCurrentStep());
        return f.getView();
    }

    static void pick(RuleEditActivity e, int listId, int position) {
        // Lays out the current step's list the same way row does, then clicks the row at the given
        // adapter position.
        View v = step(e).findViewById(listId);
        ((RecyclerView) v).measure(0, 0);
        v.layout(0, 0, 480, 2000);
        ((RecyclerView) v).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void next(RuleEditActivity e) {
        e.findViewById(R.id.rule_edit_step_next_text_view).performClick();
        idle();
    }

    static boolean nextEnabled(RuleEditActivity e) {
        return e.findViewById(R.id.rule_edit_step_next_text_view).isEnabled();
    }

    /**
     * Replaces the text in the value field and idles, so the editor's reaction to it, such as
     * enabling Next or trimming the input, is visible to the caller.
     */
    static void type(RuleEditActivity e, String text) {
        ((EditText) step(e).findViewById(R.id.rule_edit_option_content)).setText(text);
        idle();
    }

    static String typed(RuleEditActivity e) {
        return ((EditText) step(e).findViewById(R.id.rule_edit_option_content)).getText().toString();
    }

    @Test
    public void listShowsTheCloudRulesAndTheEmptyViewWhenThereAreNone() throws Exception {
        // Starts with the two cloud rules. Removing row 0 twice deletes both, because the second
        // rule moves up to position 0 after the first removal, and the empty view then shows.
        RuleListActivity a = openRules();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rule_list_view)).getAdapter().getItemCount());
        assertEquals("Kitchen: Temperature above 30 °C, Always", rowText(a, 0));
        assertEquals("Back door: Door opened, In Away mode, after 60 s", rowText(a, 1));
        assertEquals(View.GONE, a.findViewById(R.id.no_rule_data_view).getVisibility());
        // Some dialog was shown by now, or this would fail on null, and it is no longer showing
        // once the list is open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        row(a, R.id.rule_list_view, 0).findViewById(R.id.rule_item_remove).performClick();
        idle();
        row(a, R.id.rule_list_view, 0).findViewById(R.id.rule_item_remove).performClick();
        idle();
        assertEquals(0, RuleManager.getInstance().getRules().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_rule_data_view).getVisibility());
    }

    @Test
    public void addWarnsOnceTheCloudLimitIsReached() throws Exception {
        RuleListActivity a = openRules();
        // Saving a third rule makes add warn instead of opening the editor; the loop drains every
        // started intent and checks that none of them is the editor.
        Map<String, String> third = new HashMap<>();
        third.put("trigger", "MOTION_DETECTED");
        RuleManager.getInstance().saveRule(third);
        idle();
        a.findViewById(R.id.action_bar_add).performClick();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNotEquals(RuleEditActivity.class.getName(), i.getComponent().getClassName());
        }
        assertEquals(a.getString(R.string.rule_exceed_rule_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aRowOpensItsRuleAndTheSwitchEnablesItInTheCloud() throws Exception {
        RuleListActivity a = openRules();
        row(a, R.id.rule_list_view, 1).performClick();
        // Row 1 is the second cloud rule, and its RuleItem in the KEY_RULE_ITEM extra carries id
        // R2.
        assertEquals("R2", editor(a).getIntent().<RuleItem>getParcelableExtra("KEY_RULE_ITEM").getId());

        ((Switch) row(a, R.id.rule_list_view, 1).findViewById(R.id.rule_item_status_switch)).setChecked(true);
        // The switch writes enabled as the string "true" into the second rule map, and after idle
        // the row still shows it checked.
        idle();
        assertEquals("true", RuleManager.getInstance().getRules().get(1).get("enabled"));
        assertTrue(((Switch) row(a, R.id.rule_list_view, 1).findViewById(R.id.rule_item_status_switch)).isChecked());
    }

    @Test
    public void theWizardBuildsANewRuleWhichTheListSavesAndScrollsTo() throws Exception {
        RuleListActivity a = openRules();
        a.findViewById(R.id.action_bar_add).performClick();
        RuleEditActivity e = editor(a);
        // A new rule arrives as a RuleItem with no id. Next stays disabled on a step until that
        // step's choice is made.
        assertNull(e.getIntent().<RuleItem>getParcelableExtra("KEY_RULE_ITEM").getId());
        assertFalse(nextEnabled(e));
        pick(e, R.id.rule_edit_list_view, 3); // Humidity below
        assertTrue(nextEnabled(e));
        next(e);
        assertEquals(1, e.getCurrentStep());
        assertFalse(nextEnabled(e));
        pick(e, R.id.rule_edit_list_view, 1); // Kitchen (after Bedroom)
        next(e);
        pick(e, R.id.rule_edit_list_view, 2); // Home mode
        ((TextView) step(e).findViewById(R.id.rule_edit_last_start_after_radio_60)).performClick();
        // Step 2 takes both a mode row and a start-after delay; the 60 radio gives the "after 60
        // s" in the summary.
        next(e);
        assertEquals(3, e.getCurrentStep());
        assertFalse(nextEnabled(e));
        type(e, "30");
        assertTrue(nextEnabled(e));
        next(e);
        // Step 4 is a summary built from the choices: sensor name, trigger with value and unit,
        // mode, and delay. Its switch sets whether the saved rule is enabled.
        assertEquals("Kitchen: Humidity below 30%, In Home mode, after 60 s",
                ((TextView) step(e).findViewById(R.id.rule_item_string_textview)).getText().toString());
        ((Switch) step(e).findViewById(R.id.rule_item_status_switch)).setChecked(false);
        // Next on the summary finishes with RESULT_OK. The result intent is handed to the list by
        // hand, because the two activities were built separately and nothing delivers it
        // otherwise.
        next(e);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());

        RecyclerView list = a.findViewById(R.id.rule_list_view);
        // With room for only one row, a last visible position of 2 shows the list scrolled to the
        // new third row rather than merely fitting it.
        list.getLayoutParams().height = 40; // room for one row
        list.requestLayout();
        shadowOf(a).receiveResult(new Intent(a, RuleEditActivity.class), Activity.RESULT_OK, shadowOf(e).getResultIntent());
        // Advances the clock by 100 ms so delayed posts such as the scroll also run, which idle()
        // alone would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        Map<String, String> saved = RuleManager.getInstance().getRules().get(2);
        assertEquals("HUMIDITY_BELOW", saved.get("trigger"));
        // SEN3004 is the uid behind the Kitchen entry. Enabled is "false" because the switch was
        // turned off in the summary.
        assertEquals("SEN3004", saved.get("sensorUid"));
        assertEquals("false", saved.get("enabled"));
        assertEquals("Kitchen: Humidity below 30%, In Home mode, after 60 s", rowText(a, 2));
    }

    @Test
    public void actionBarBackCancelsAndTheListStaysUnchanged() throws Exception {
        RuleListActivity a = openRules();
        row(a, R.id.rule_list_view, 0).performClick();
        RuleEditActivity e = editor(a);
        pick(e, R.id.rule_edit_list_view, 7); // Motion detected: the sensor is dropped
        // The action-bar home button cancels even after the draft changed, and the cloud rule and
        // its row keep the temperature trigger.
        e.findViewById(R.id.actionbar_home).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        shadowOf(a).receiveResult(new Intent(a, RuleEditActivity.class), Activity.RESULT_CANCELED, shadowOf(e).getResultIntent());
        idle();
        assertEquals("TEMPERATURE_ABOVE", RuleManager.getInstance().getRules().get(0).get("trigger"));
        assertEquals("Kitchen: Temperature above 30 °C, Always", rowText(a, 0));
    }

    @Test
    public void backStepsBackAndFromTheFirstStepLeaves() throws Exception {
        RuleListActivity a = openRules();
        row(a, R.id.rule_list_view, 1).performClick();
        RuleEditActivity e = editor(a);
        assertTrue(nextEnabled(e));
        // getChildAt counts attached children, which match adapter positions here because the list
        // is at its top. The existing rule's trigger is preselected, so Next is enabled at once.
        assertTrue(((Checkable) ((RecyclerView) step(e).findViewById(R.id.rule_edit_list_view)).getChildAt(6)).isChecked()); // Door opened
        next(e);
        next(e);
        assertEquals(2, e.getCurrentStep());
        // The start-after radio is restored from the rule's 60 s delay.
        assertTrue(((Checkable) step(e).findViewById(R.id.rule_edit_last_start_after_radio_60)).isChecked());
        // Past the first step, back moves one step back. The back label reads Back there and
        // Cancel on step 0, where one more back finishes the editor.
        e.onBackPressed();
        idle();
        assertEquals(1, e.getCurrentStep());
        assertEquals("Back", ((TextView) e.findViewById(R.id.rule_edit_step_back_text_view)).getText().toString());
        e.onBackPressed();
        idle();
        assertEquals("Cancel", ((TextView) e.findViewById(R.id.rule_edit_step_back_text_view)).getText().toString());
        e.onBackPressed();
        assertTrue(e.isFinishing());
    }

    @Test
    public void temperatureValueFollowsTheChosenUnit() throws Exception {
        RuleListActivity a = openRules();
        row(a, R.id.rule_list_view, 0).performClick();
        RuleEditActivity e = editor(a);
        next(e);
        next(e);
        next(e);
        // Temperature triggers show the unit chooser on the value step, with the rule's 30 already
        // filled in.
        assertEquals(View.VISIBLE, step(e).findViewById(R.id.rule_edit_unit_layout).getVisibility());
        assertEquals("30", typed(e));
        pick(e, R.id.rule_edit_option_list, 1); // Fahrenheit
        // Switching to Fahrenheit converts the value, 30 × 9 / 5 + 32 = 86, and the summary then
        // uses °F.
        assertEquals("86", typed(e));
        assertTrue(nextEnabled(e));
        next(e);
        assertEquals("Kitchen: Temperature above 86 °F, Always",
                ((TextView) step(e).findViewById(R.id.rule_item_string_textview)).getText().toString());
    }

    @Test
    public void valuesMustBeWholeNumbersAndHumidityAPercentage() throws Exception {
        RuleListActivity a = openRules();
        a.findViewById(R.id.action_bar_add).performClick();
        RuleEditActivity e = editor(a);
        pick(e, R.id.rule_edit_list_view, 2); // Humidity above
        next(e);
        pick(e, R.id.rule_edit_list_view, 1);
        next(e);
        pick(e, R.id.rule_edit_list_view, 0);
        next(e);
        // Humidity has no unit chooser.
        assertEquals(View.GONE, step(e).findViewById(R.id.rule_edit_unit_layout).getVisibility());
        type(e, "150");
        // Next stays disabled for 150, which is beyond a percentage, and for 4.5, which is not a
        // whole number.
        assertFalse(nextEnabled(e));
        type(e, "4.5");
        assertFalse(nextEnabled(e));
        type(e, "1234567");
        // The field keeps at most five characters, so 1234567 is cut to 12345 rather than
        // rejected.
        assertEquals("12345", typed(e));
        type(e, "45");
        assertTrue(nextEnabled(e));
    }

    @Test
    public void aDoorRuleListsTheDoorSensorsAndNeedsNoValue() throws Exception {
        RuleListActivity a = openRules();
        a.findViewById(R.id.action_bar_add).performClick();
        RuleEditActivity e = editor(a);
        pick(e, R.id.rule_edit_list_view, 6); // Door opened
        next(e);
        // For Door opened the sensor step lists two door sensors; index 1 is Cabin door.
        assertEquals(2, ((RecyclerView) step(e).findViewById(R.id.rule_edit_list_view)).getAdapter().getItemCount());
        pick(e, R.id.rule_edit_list_view, 1);
        next(e);
        pick(e, R.id.rule_edit_list_view, 0);
        next(e);
        // Door triggers hide the value input and enable Next without a value. Mode row 0 reads as
        // Always in the summary.
        assertEquals(View.GONE, step(e).findViewById(R.id.rule_edit_option_layout).getVisibility());
        assertTrue(nextEnabled(e));
        next(e);
        assertEquals("Cabin door: Door opened, Always",
                ((TextView) step(e).findViewById(R.id.rule_item_string_textview)).getText().toString());
    }
}
