package com.ralvovo.model;

/** One camera's part of an event: its clip and snapshot. */
public class EventItem {
    private String eventId, opuId, ipcamId, ipcamName, recordingStatus = "";
    private boolean snapshot;

    public EventItem() {}

    public EventItem(String eventId, String opuId, String ipcamId, String ipcamName, boolean snapshot, String recordingStatus) {
        this.eventId = eventId; this.opuId = opuId; this.ipcamId = ipcamId; this.ipcamName = ipcamName;
        this.snapshot = snapshot; this.recordingStatus = recordingStatus;
    }

    public String getEventId() { return eventId; }
    public void setEventId(String v) { eventId = v; }
    public String getOpuId() { return opuId; }
    public void setOpuId(String v) { opuId = v; }
    public String getIpcamId() { return ipcamId; }
    public void setIpcamId(String v) { ipcamId = v; }
    public String getIpcamName() { return ipcamName; }
    public void setIpcamName(String v) { ipcamName = v; }
    public boolean hasSnapshot() { return snapshot; }
    public void setSnapshot(boolean v) { snapshot = v; }
    public String getRecordingStatus() { return recordingStatus; }
    public void setRecordingStatus(String v) { recordingStatus = v; }
}
