/*
 * Shows a swipeable set of voice control pages once the device connection is up, and hands speech
 * recognizer results to the page adapter. While the screen is resumed it observes MessageCenter
 * and DeviceManager. Any notification from either re-checks the connection. If the screen opened
 * while disconnected, that check reloads the adapter and swaps the no-service text for the pager.
 */
package com.ralvovo.dragon.VoiceControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.dragon.replay.VoiceControlPagerAdapter;
import com.ralvovo.dragon.ui.CirclePageIndicator;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceManager;
import sdk.client.core.MessageCenter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@Deprecated
public class OGVoiceControlActivity extends BaseActivity implements Observer {
    private ViewPager viewPager;
    private VoiceControlPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private TextView noServiceText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a recognizer result with REQUEST_SPEECH and RESULT_OK is handled here. The code
        // must match the one the recognizer intent is started with. Every other result goes
        // straight to super.
        if (requestCode == VoiceControlPagerAdapter.REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            // The recognizer returns a list of candidate transcriptions, and only the entry at
            // index 0 is passed on.
            ArrayList< String > spokenTextArr = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = spokenTextArr.get(0);
            timber.log.Timber.d("spokenText: %s", spokenText);
            pagerAdapter.handleSpokenText(spokenText);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout, the action bar and the tab icon are set up here; the pager and its
        // adapter are built in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_control);

        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.voice_control));
        actionBar.setOnActionBarListener(new ActionBarListener(this));

        DialogUtils.setTabIcon(this, R.drawable.tab_voicecontrol);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both observers pairs with adding them in onResume, so update only runs while
        // the screen is in the foreground.
        MessageCenter.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessageCenter.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);

        noServiceText = findViewById(R.id.noVoiceControlService);

        viewPager = findViewById(R.id.voiceControlPager);
        // A new adapter is built and attached on every resume, and the page indicator follows the
        // pager but stays invisible.
        pagerAdapter = new VoiceControlPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator = findViewById(R.id.voiceControlPageIndicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setVisibility(View.INVISIBLE);

        if (AppConfig.isConnected()) {
            viewPager.setVisibility(View.VISIBLE);
            noServiceText.setVisibility(View.GONE);
        } else {
            viewPager.setVisibility(View.GONE);
            noServiceText.setVisibility(View.VISIBLE);
            timber.log.Timber.d("onResume() not connected yet, update list and ui later.");
            // pendingRefresh marks that the pager still has to be filled, and update is the only
            // place here that clears it.
            pendingRefresh = true;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The screen opened while disconnected fills in once the connection is up.
        runOnUiThread(() -> {
            // Without the flag, every notification would reload the adapter. Without the
            // connection check, the pager would appear before there is service.
            if (pendingRefresh && AppConfig.isConnected()) {
                pendingRefresh = false;
                pagerAdapter.reload();
                viewPager.setVisibility(View.VISIBLE);
                noServiceText.setVisibility(View.GONE);
            }
        });
    }
}
