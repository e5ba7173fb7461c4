/*
 * Holds one serializable event row whose identity is its eventId. equals and hashCode use only
 * that field, so two records with the same id match in sets and lists even when their readStatus
 * differs. Only eventId and readStatus can change after construction.
 */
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
    public String getOpuName() { return opuName; }
    public String getTriggerDevice() { return triggerDevice; }
    public String getTriggerType() { return triggerType; }
    public String getTriggerTime() { return triggerTime; }
    /** "0" = unread, "1" = read. */
    public String getReadStatus() { return readStatus; }
    public void setReadStatus(String v) { readStatus = v; }

    /**
     * Matches by eventId alone; for example, a read record and an unread record with id "42" are
     * equal.
     */
    @Override public boolean equals(Object o) { return o instanceof EventRecord && eventId != null && eventId.equals(((EventRecord) o).eventId); }
    @Override public int hashCode() { return eventId == null ? 0 : eventId.hashCode(); }
}
