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

    public String getSensorUid() { return sensorUid; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    /** Seven '0'/'1' characters, Sunday first. */
    public String getRepeatDays() { return repeatDays; }
    public void setRepeatDays(String v) { repeatDays = v; }
    /** "1" = on, "0" = off. */
    public String getEnabled() { return enabled; }
    public void setEnabled(String v) { enabled = v; }
    /** Six dose times, each "HHmm" or "". */
    public String[] getTimes() { return times; }
    public void setTimes(String[] v) { times = v == null ? new String[6] : v.clone(); }
    /** "301" while the hub has not confirmed the schedule. */
    public String getState() { return state; }
    public void setState(String v) { state = v; }

    @Override
    public DispenserSchedule clone() {
        return new DispenserSchedule(sensorUid, name, repeatDays, enabled, times, state);
    }
}
