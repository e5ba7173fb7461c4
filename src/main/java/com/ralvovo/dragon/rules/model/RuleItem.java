/*
 * Holds one rule and carries it between screens as a Parcelable, and to RuleListPresenter's cloud
 * maps through its getters. The threshold exists only as a JSON string: getValue and putValue
 * parse valueJson on every call, and putValue writes it back, so a value read earlier is only a
 * snapshot. Enums go into the parcel by ordinal, and screens index string arrays by the same
 * ordinals, so the enum order must stay fixed.
 */
package com.ralvovo.dragon.rules.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One trigger-condition rule: a sensor reading (trigger) fires while the system is in a mode
 * (condition), optionally only after it has lasted startAfter seconds. valueJson holds the
 * threshold: {"UNIT": "Celsius"|"Fahrenheit", "VALUE": whole number}.
 */
public class RuleItem implements Parcelable {
    /**
     * The order matters: rule_value_titles is indexed by this ordinal.
     */
    public enum SensorType { TEMP, HUMIDITY, LUX, DOOR, MOTION }

    /** The order is the order of the rows in the trigger list. */
    public enum TriggerType {
        /**
         * Each pair shares one SensorType, so switching between above and below keeps the chosen
         * sensor and value.
         */
        TEMPERATURE_ABOVE(SensorType.TEMP), TEMPERATURE_BELOW(SensorType.TEMP),
        HUMIDITY_ABOVE(SensorType.HUMIDITY), HUMIDITY_BELOW(SensorType.HUMIDITY),
        LUX_ABOVE(SensorType.LUX), LUX_BELOW(SensorType.LUX),
        DOOR_OPEN(SensorType.DOOR), MOTION_DETECTED(SensorType.MOTION);

        /**
         * Ties the trigger to the reading it watches; this decides which sensors are listed and
         * what threshold is required.
         */
        public final SensorType sensorType;

        TriggerType(SensorType sensorType) {
            this.sensorType = sensorType;
        }
    }

    /** The system mode in which the rule applies; the order is the order of the rows. */
    public enum ConditionType { ALWAYS, AWAY, HOME }

    /**
     * Null until the cloud assigns one; RuleListPresenter treats a null id as a new rule.
     */
    private String id;
    private String opuUid;
    private String sensorUid;
    private String sensorName;
    private TriggerType triggerType;
    private ConditionType conditionType;
    /**
     * In seconds; 0 means no delay and is left out of the summary text.
     */
    private int startAfter;
    /**
     * Starts as an empty JSON object; setValueJson turns null back into it.
     */
    private String valueJson = "{}";
    /**
     * New rules start enabled.
     */
    private boolean enabled = true;

    public RuleItem() {
    }

    /**
     * Copies every field. Strings and enums are immutable, so the copy can be edited without
     * touching the original; the editor relies on this to discard cancelled edits.
     */
    public RuleItem(RuleItem other) {
        id = other.id;
        opuUid = other.opuUid;
        sensorUid = other.sensorUid;
        sensorName = other.sensorName;
        triggerType = other.triggerType;
        conditionType = other.conditionType;
        startAfter = other.startAfter;
        valueJson = other.valueJson;
        enabled = other.enabled;
    }

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getOpuUid() { return opuUid; }
    public String getSensorUid() { return sensorUid; }
    public String getSensorName() { return sensorName; }

    /**
     * The three sensor fields are always set together; passing nulls clears the choice.
     */
    public void setSensor(String opuUid, String sensorUid, String sensorName) {
        this.opuUid = opuUid;
        this.sensorUid = sensorUid;
        this.sensorName = sensorName;
    }

    public TriggerType getTriggerType() { return triggerType; }
    public void setTriggerType(TriggerType v) { triggerType = v; }
    public ConditionType getConditionType() { return conditionType; }
    public void setConditionType(ConditionType v) { conditionType = v; }
    public int getStartAfter() { return startAfter; }
    public void setStartAfter(int seconds) { startAfter = seconds; }
    public String getValueJson() { return valueJson; }
    public void setValueJson(String v) { valueJson = v == null ? "{}" : v; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }

    /** The kind of reading the trigger watches, or null before a trigger is chosen. */
    public SensorType getSensorType() {
        return triggerType == null ? null : triggerType.sensorType;
    }

    /** A value of valueJson ("UNIT" String, "VALUE" Long), or null. */
    public Object getValue(String key) {
        return json().get(key);
    }

    /** Sets a value of valueJson; null removes it. */
    @SuppressWarnings("unchecked")
    public void putValue(String key, Object value) {
        JSONObject values = json();
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // Serialized back after every change: for example, putValue("VALUE", 30L) on "{}" leaves
        // {"VALUE":30}.
        valueJson = values.toJSONString();
    }

    private JSONObject json() {
        try {
            // Text that does not parse, or JSON that is not an object, yields an empty object, so
            // reads return null and the next put starts from scratch.
            return (JSONObject) new JSONParser().parse(valueJson);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "RuleItem{" + id + ", " + sensorUid + ", " + triggerType + ", " + conditionType + ", " + startAfter + ", " + valueJson + ", " + enabled + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(opuUid);
        out.writeString(sensorUid);
        out.writeString(sensorName);
        // -1 marks a missing enum, and createFromParcel maps any negative value back to null.
        out.writeInt(triggerType == null ? -1 : triggerType.ordinal());
        out.writeInt(conditionType == null ? -1 : conditionType.ordinal());
        out.writeInt(startAfter);
        out.writeString(valueJson);
        out.writeInt(enabled ? 1 : 0);
    }

    public static final Creator<RuleItem> CREATOR = new Creator<RuleItem>() {
        @Override
        public RuleItem createFromParcel(Parcel in) {
            RuleItem rule = new RuleItem();
            rule.id = in.readString();
            rule.opuUid = in.readString();
            rule.sensorUid = in.readString();
            rule.sensorName = in.readString();
            // Fields are read in exactly the order writeToParcel wrote them; reordering either
            // side shifts every field that follows.
            int trigger = in.readInt();
            int condition = in.readInt();
            rule.triggerType = trigger < 0 ? null : TriggerType.values()[trigger];
            rule.conditionType = condition < 0 ? null : ConditionType.values()[condition];
            rule.startAfter = in.readInt();
            rule.valueJson = in.readString();
            // Matches the 1 or 0 written for enabled.
            rule.enabled = in.readInt() == 1;
            return rule;
        }

        @Override
        public RuleItem[] newArray(int size) {
            return new RuleItem[size];
        }
    };
}
