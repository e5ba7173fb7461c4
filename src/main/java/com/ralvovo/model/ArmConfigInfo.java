/*
 * Holds the entry and exit delay strings read from an ActivationMessage and formats them with the
 * arm_config_summary string. getDisplayText shows a missing delay as "0" and returns an empty
 * string when both are missing.
 */
package com.ralvovo.model;

import android.content.Context;

import com.ralvovo.dragon.R;

import sdk.client.core.ActivationMessage;

/** An OPU's arm settings from an ARM_CONFIG message: ENTRY_DELAY and EXIT_DELAY in seconds. */
public class ArmConfigInfo {
    private final String entryDelay, exitDelay;

    public ArmConfigInfo(String entryDelay, String exitDelay) { this.entryDelay = entryDelay; this.exitDelay = exitDelay; }

    public static ArmConfigInfo fromMessage(ActivationMessage message) {
        return new ArmConfigInfo(message.getValue("ENTRY_DELAY"), message.getValue("EXIT_DELAY"));
    }

    public String getDisplayText(Context context) {
        // With entry "30" and no exit, the summary gets 30 and 0. Only when both are null is the
        // result "".
        if (entryDelay == null && exitDelay == null) return "";
        return context.getString(R.string.arm_config_summary, entryDelay == null ? "0" : entryDelay, exitDelay == null ? "0" : exitDelay);
    }
}
