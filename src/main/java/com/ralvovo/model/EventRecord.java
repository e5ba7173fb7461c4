package com.ralvovo.model;

import java.io.Serializable;

/** One alarm event of an OPU (a row of the event list). */
public class EventRecord implements Serializable {
    private String eventId, opuId, opuName, triggerDevice, triggerType, triggerTime, readStatus = "0";

    public EventRecord() {}

    public EventRecord(String eventId, String opuId, String opuName, String triggerDevice, String triggerType, String triggerTime, String readStatus) {
        this.eventId = eventId; this.opuId = opuId; this.opuName = opuName; this.triggerDevice = triggerDevice;
        this.triggerType = triggerType; this.triggerTime = triggerTime; this.readStatus = readStatus;
    }

    public String getEventId() { return eventId; }
    public void setEventId(String v) { eventId = v; }
    public String getOpuId() { return opuId; }
    public void setOpuId(String v) { opuId = v; }
    public String getOpuName() { return opuName; }
    public void setOpuName(String v) { opuName = v; }
    public String getTriggerDevice() { return triggerDevice; }
    public void setTriggerDevice(String v) { triggerDevice = v; }
    public String getTriggerType() { return triggerType; }
    public void setTriggerType(String v) { triggerType = v; }
    public String getTriggerTime() { return triggerTime; }
    public void setTriggerTime(String v) { triggerTime = v; }
    /** "0" = unread, "1" = read. */
    public String getReadStatus() { return readStatus; }
    public void setReadStatus(String v) { readStatus = v; }

    @Override public boolean equals(Object o) { return o instanceof EventRecord && eventId != null && eventId.equals(((EventRecord) o).eventId); }
    @Override public int hashCode() { return eventId == null ? 0 : eventId.hashCode(); }
}
