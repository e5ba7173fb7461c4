package com.ralvovo.model;

/** A dose time on the 12-hour clock: hour "1".."12", minute "00".."59", "AM"/"PM". */
public class TimeSlot {
    private final String hour, minute, amPm;

    public TimeSlot(String hour, String minute, String amPm) { this.hour = hour; this.minute = minute; this.amPm = amPm; }

    public String getHour() { return hour; }
    public String getMinute() { return minute; }
    public String getAmPm() { return amPm; }
}
