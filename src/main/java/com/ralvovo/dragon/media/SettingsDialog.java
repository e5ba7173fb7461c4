/*
 * Each entry's click dismisses the dialog and then asks the activity to show the matching panel,
 * but only if setAgentUid has supplied a camera id. The capability setters store flags, and show()
 * reads those flags to hide the entries the camera lacks. The setters must therefore be called
 * before show() for the menu to match the camera.
 */
package com.ralvovo.dragon.media;

import android.app.Dialog;
import android.view.View;

import com.ralvovo.dragon.R;

/**
 * The camera settings menu of the live view. Each entry the camera supports opens its panel on
 * the screen: WDR, motion sensitivity (pir), sound sensitivity, impact, and always the resolution.
 */
public class SettingsDialog extends Dialog {
    private String agentUid;
    /**
     * Each flag decides whether its entry is visible. They are all false until set, so those
     * entries start hidden.
     */
    private boolean wdr, impact, pir, soundDetect;

    public SettingsDialog(OGVideoActivity activity) {
        super(activity);
        setContentView(R.layout.video_settings_dialog);
        setTitle(R.string.video_settings);
        bind(R.id.settings_wdr, () -> activity.setWdrPanelVisible(true));
        bind(R.id.settings_motion, () -> activity.setSensitivityPanelVisible(true));
        bind(R.id.settings_sound, () -> activity.setSoundSensitivityPanelVisible(true));
        bind(R.id.settings_impact, () -> activity.setImpactPanelVisible(true));
        bind(R.id.settings_resolution, () -> activity.setResolutionPanelVisible(true));
    }

    private void bind(int id, Runnable open) {
        findViewById(id).setOnClickListener(v -> {
            // The dialog closes even when no agentUid is set. In that case no panel opens.
            dismiss();
            if (agentUid != null) open.run();
        });
    }

    public void setAgentUid(String agentUid) { this.agentUid = agentUid; }

    public void setPtz(boolean on) { }

    public void setPan(boolean on) { }

    public void setLightMode(boolean on) { }

    public void setWdr(boolean on) { wdr = on; }

    public void setImpact(boolean on) { impact = on; }

    public void setSwitchCam(boolean on) { }

    public void setPir(boolean on) { pir = on; }

    public void setSoundDetect(boolean on) { soundDetect = on; }

    public void setIr(boolean on) { }

    @Override
    public void show() {
        // Visibility is worked out again on every show(), so a changed flag takes effect the next
        // time the dialog opens. The resolution entry is left as the layout defines it.
        findViewById(R.id.settings_wdr).setVisibility(wdr ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_motion).setVisibility(pir ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_sound).setVisibility(soundDetect ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_impact).setVisibility(impact ? View.VISIBLE : View.GONE);
        super.show();
    }
}
