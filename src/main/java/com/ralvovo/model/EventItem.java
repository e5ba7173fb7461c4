/*
 * Holds one camera's share in an event: the event id, OPU id, camera id and name, whether a
 * snapshot exists, and the recording status. No setters exist, so all values stay as the
 * constructor set them, and a null recordingStatus replaces the "" default.
 */
package com.ralvovo.model;

/** One camera's part of an event: its clip and snapshot. */
public class EventItem {
    private String eventId, opuId, ipcamId, ipcamName, recordingStatus = "";
    private boolean snapshot;

    public EventItem(String eventId, String opuId, String ipcamId, String ipcamName, boolean snapshot, String recordingStatus) {
        this.eventId = eventId; this.opuId = opuId; this.ipcamId = ipcamId; this.ipcamName = ipcamName;
        this.snapshot = snapshot; this.recordingStatus = recordingStatus;
    }

    public String getEventId() { return eventId; }
    public String getOpuId() { return opuId; }
    public String getIpcamId() { return ipcamId; }
    public String getIpcamName() { return ipcamName; }
    public boolean hasSnapshot() { return snapshot; }
    public String getRecordingStatus() { return recordingStatus; }
}
