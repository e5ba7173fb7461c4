package com.ralvovo.model;

/** The dose schedule of a pill dispenser sensor. */
public class DispenserSchedule implements Cloneable {
    public static final String STATE_PENDING = "301";
    private final String sensorUid;
    private String name = "", repeatDays = "0000000", enabled = "0", state = "";
    private String[] times = {"", "", "", "", "", ""};

    public DispenserSchedule(String sensorUid) { this.sensorUid = sensorUid; }

    public DispenserSchedule(String sensorUid, String name, String repeatDays, String enabled, String[] times, String state) {
        this(sensorUid);
        this.name = name; this.repeatDays = repeatDays; this.enabled = enabled; this.state = state;
        if (times != null) this.times = times.clone();
    }

    public String getName() { return name; }
    /** Seven '0'/'1' characters, Sunday first. */
    public String getRepeatDays() { return repeatDays; }
    /** "1" = on, "0" = off. */
    public String getEnabled() { return enabled; }
    /** Six dose times, each "HHmm" or "". */
    public String[] getTimes() { return times; }
    /** "301" while the hub has not confirmed the schedule. */
    public String getState() { return state; }

    @Override
    public DispenserSchedule clone() {
        return new DispenserSchedule(sensorUid, name, repeatDays, enabled, times, state);
    }
}
