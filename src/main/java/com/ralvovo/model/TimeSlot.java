package com.ralvovo.model;

/** A dose time on the 12-hour clock: hour "1".."12", minute "00".."59", "AM"/"PM". */
public class TimeSlot {
    private final String hour, minute, amPm;

    public TimeSlot(String hour, String minute, String amPm) { this.hour = hour; this.minute = minute; this.amPm = amPm; }

    public String getHour() { return hour; }
    public String getMinute() { return minute; }
    public String getAmPm() { return amPm; }

    /** The 24-hour "HHmm" form the hub stores. */
    public String toHHmm() {
        int h = Integer.parseInt(hour) % 12 + ("PM".equals(amPm) ? 12 : 0);
        return String.format(java.util.Locale.US, "%02d%s", h, minute);
    }
}
