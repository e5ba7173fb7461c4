/*
 * Builds display strings for a rule from its fields and resource arrays. Each part is added only
 * when its field is set, so an incomplete rule gives a shorter summary and an empty rule gives an
 * empty string.
 */
package com.ralvovo.dragon.rules.model;

import android.content.Context;

import com.ralvovo.dragon.R;

/** The texts a rule is shown with: its threshold value and its one-line summary. */
public final class RuleTextFormatter {
    private RuleTextFormatter() {
    }

    /** The threshold as typed (in the rule's unit), or "" when there is none. */
    public static CharSequence formatValue(RuleItem rule) {
        Object value = rule.getValue("VALUE");
        // A whole number stored as a Long prints without decimals, so 30L becomes "30".
        return value == null ? "" : String.valueOf(value);
    }

    /** e.g. "Kitchen: Temperature above 30 °C, Always, after 60 s". */
    public static CharSequence formatText(Context context, RuleItem rule) {
        StringBuilder text = new StringBuilder();
        if (rule.getSensorName() != null) {
            text.append(rule.getSensorName()).append(": ");
        }
        if (rule.getTriggerType() != null) {
            text.append(context.getResources().getStringArray(R.array.rule_trigger_types)[rule.getTriggerType().ordinal()]);
            CharSequence value = formatValue(rule);
            if (value.length() > 0) {
                int unit = unit(rule);
                // A unit of 0, for door and motion, appends the bare value; otherwise the unit
                // string formats it, for example rule_unit_percent with "45".
                text.append(' ').append(unit == 0 ? value : context.getString(unit, value));
            }
        }
        if (rule.getConditionType() != null) {
            text.append(", ").append(context.getResources().getStringArray(R.array.rule_condition_types)[rule.getConditionType().ordinal()]);
        }
        if (rule.getStartAfter() > 0) {
            text.append(", ").append(context.getString(R.string.rule_text_start_after, rule.getStartAfter()));
        }
        return text.toString();
    }

    private static int unit(RuleItem rule) {
        // Only reached after formatText has checked that a trigger exists, so the sensor type
        // switched on here is never null.
        switch (rule.getSensorType()) {
            case TEMP:
                // Any unit other than "Fahrenheit", including a missing one, is shown as Celsius.
                return "Fahrenheit".equals(rule.getValue("UNIT")) ? R.string.rule_unit_fahrenheit : R.string.rule_unit_celsius;
            case HUMIDITY:
                return R.string.rule_unit_percent;
            case LUX:
                return R.string.rule_unit_lux;
            default:
                return 0;
        }
    }
}
