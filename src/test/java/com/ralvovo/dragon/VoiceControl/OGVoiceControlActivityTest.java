/*
 * Robolectric tests for the voice control screen, each opened the way the home screen's sidebar
 * launches it. setUp turns public access off and builds the home activity through the shared
 * helpers. open() then replays the sidebar click and builds the voice control activity from the
 * intent that home recorded, so every test needs the home fixture to exist first. The tests check
 * the layouts for the connected and disconnected states. They also check that a recognized phrase
 * changes the device's armMode value, while an unknown phrase only produces a toast.
 */
package com.ralvovo.dragon.VoiceControl;

import static com.ralvovo.dragon.OGFamilyAppActivityTest.clickSidebar;
import static com.ralvovo.dragon.OGFamilyAppActivityTest.home;
import static com.ralvovo.dragon.OGFamilyAppActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.model.AccessControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;
import sdk.client.core.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class OGVoiceControlActivityTest {
    private OGFamilyAppActivity home;

    @Before
    public void setUp() throws Exception {
        // Public access is static state that other tests in this suite turn on, so each test here
        // starts with it off.
        AccessControl.setPublicAccess(false);
        home = home();
    }

    /** Voice control as the home screen's sidebar item 10 opens it. */
    private ActivityController<OGVoiceControlActivity> open() {
        clickSidebar(home, 10);
        // getNextStartedActivity pops the intent the sidebar click recorded, and building from it
        // carries over whatever extras the home screen set.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(OGVoiceControlActivity.class, intent).create().start().resume();
    }

    @Test
    public void connectedShowsCommandPagerWithTitleAndBack() {
        OGVoiceControlActivity vc = open().visible().get();
        // idle() runs after the activity is visible so queued main-looper work settles before the
        // views are read; the next test shows that this work includes the connection coming up.
        idle();
        ViewPager pager = vc.findViewById(R.id.voiceControlPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, vc.findViewById(R.id.noVoiceControlService).getVisibility());
        // The pager is expected to hold two pages, with the first page titled Home; the
        // spoken-command test later targets the device behind that page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Home", ((TextView) vc.findViewById(R.id.voice_opu_name)).getText().toString());
        assertEquals("Voice control", ((TextView) vc.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(View.VISIBLE, vc.findViewById(R.id.actionbar_icon).getVisibility());
        // The action bar's home view acts as back, so clicking it finishes the activity.
        vc.findViewById(R.id.actionbar_home).performClick();
        assertTrue(vc.isFinishing());
    }

    @Test
    public void notConnectedShowsNoServiceUntilTheConnectionComes() {
        // With the connection forced off, the views are read before idle() to capture the state
        // before queued work restores the connection.
        AppConfig.setConnected(false);
        OGVoiceControlActivity vc = open().get();
        assertEquals(View.VISIBLE, vc.findViewById(R.id.noVoiceControlService).getVisibility());
        assertEquals(View.GONE, vc.findViewById(R.id.voiceControlPager).getVisibility());
        // Draining the looper brings the connection back, and the activity is expected to swap the
        // no-service message for the pager without being reopened.
        idle();
        assertTrue(AppConfig.isConnected());
        assertEquals(View.GONE, vc.findViewById(R.id.noVoiceControlService).getVisibility());
        assertEquals(View.VISIBLE, vc.findViewById(R.id.voiceControlPager).getVisibility());
    }

    @Test
    public void spokenCommandGoesToTheHubOfThePage() {
        OGVoiceControlActivity vc = open().visible().get();
        idle();
        vc.findViewById(R.id.voice_speak).performClick();
        // The speak button starts speech recognition for a result, and the test pins the request
        // code that the returned result must carry.
        ShadowActivity.IntentForResult speech = shadowOf(vc).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals(0x78, speech.requestCode);
        // A recognizer returns a ranked list of candidates; the expected outcome, armMode 1 and an
        // "Arming Home" toast, shows that the first phrase wins over the later "disarm".
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Arm the house", "disarm")));
        shadowOf(vc).receiveResult(speech.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("1", CloudState.get().value(DeviceManager.getInstance().findDevice("OPU1001"), "armMode"));
        assertEquals("Arming Home", ShadowToast.getTextOfLatestToast());
        // A second result reuses the same request; an unmatched phrase gives a "Not understood"
        // toast naming the phrase, and the device's armMode stays at 1.
        shadowOf(vc).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("open the garage"))));
        assertEquals("Not understood: open the garage", ShadowToast.getTextOfLatestToast());
        assertEquals("1", CloudState.get().value(DeviceManager.getInstance().findDevice("OPU1001"), "armMode"));
    }
}
