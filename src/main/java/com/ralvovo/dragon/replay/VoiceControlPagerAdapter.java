/*
 * Shows one voice-control page per OPU from DeviceManager's list, and each page's speak button
 * launches the platform speech recognizer. The hosting activity must pass the recognized text to
 * handleSpokenText. That method matches keywords and sends an arm, disarm or stop-siren command to
 * the OPU of the page currently shown. The pager is only known once it has built a page, so
 * commands given before that go to the first OPU.
 */
package com.ralvovo.dragon.replay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.R;
import com.ralvovo.model.CameraInfo;

import java.util.ArrayList;
import java.util.Locale;

import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventCommands;

/**
 * Voice control, one page per OPU. "Speak" starts the platform speech recognizer (request 0x78, whose
 * result the activity hands to handleSpokenText); the spoken command goes to the OPU on the current page.
 */
public class VoiceControlPagerAdapter extends PagerAdapter {
    /**
     * The activity's onActivityResult must compare against this code to route the recognizer's
     * result to handleSpokenText.
     */
    public static final int REQUEST_SPEECH = 0x78;
    private final Activity activity;
    private ArrayList<CameraInfo> opuList = new ArrayList<>();
    /**
     * Captured from the container in instantiateItem, so it is null until the first page is built.
     */
    private ViewPager pager;

    public VoiceControlPagerAdapter(Activity activity) {
        this.activity = activity;
        reload();
    }

    /** Reads the OPU list again (it is empty until the service has sent it). */
    public void reload() {
        ArrayList<CameraInfo> list = DeviceManager.getInstance().getOpuList();
        // A null list from DeviceManager becomes empty, so getCount gives zero pages and
        // handleSpokenText ignores any input.
        opuList = list != null ? list : new ArrayList<CameraInfo>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return opuList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        pager = (ViewPager) container;
        View page = LayoutInflater.from(activity).inflate(R.layout.voice_control_page, container, false);
        ((TextView) page.findViewById(R.id.voice_opu_name)).setText(opuList.get(position).getName());
        page.findViewById(R.id.voice_speak).setOnClickListener(v -> listen());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.voice_commands));
        try {
            // When no speech recognizer is installed, startActivityForResult throws
            // ActivityNotFoundException, which is reported as a short toast instead.
            activity.startActivityForResult(intent, REQUEST_SPEECH);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.voice_no_recognizer, Toast.LENGTH_SHORT).show();
        }
    }

    /** Sends the spoken command ("arm", "disarm", "stop siren") to the OPU of the current page. */
    public void handleSpokenText(String text) {
        if (opuList.isEmpty() || text == null) {
            return;
        }
        CameraInfo opu = opuList.get(pager != null ? pager.getCurrentItem() : 0);
        // Matching is by substring on the lowercased text, so "Arm the house" and "please ARM"
        // both match.
        String spoken = text.toLowerCase(Locale.ROOT);
        String reply;
        // disarm is tested before arm because "disarm" contains "arm". In the reverse order,
        // "disarm now" would send mode "1".
        if (spoken.contains("disarm")) {
            DeviceCommands.getInstance().setArmMode(opu.getUid(), "0");
            reply = activity.getString(R.string.voice_disarming, opu.getName());
        } else if (spoken.contains("arm")) {
            DeviceCommands.getInstance().setArmMode(opu.getUid(), "1");
            reply = activity.getString(R.string.voice_arming, opu.getName());
        } else if (spoken.contains("siren")) {
            EventCommands.getInstance().stopSiren(opu.getUid());
            reply = activity.getString(R.string.voice_stopping_siren, opu.getName());
        } else {
            // Unmatched text is echoed back as it was spoken, before lowercasing.
            reply = activity.getString(R.string.voice_not_understood, text);
        }
        Toast.makeText(activity, reply, Toast.LENGTH_SHORT).show();
    }
}
