// Stand-in for the cloud SDK's event requests (query, detail, snapshots, read, delete, siren); replies come
// from EventManager as notifications.
package sdk.client.core;

import com.ralvovo.model.EventRecord;
import java.util.ArrayList;
import java.util.Collection;

public class EventCommands {
    private static EventCommands instance;

    public static synchronized EventCommands getInstance() {
        if (instance == null) instance = new EventCommands();
        return instance;
    }

    private EventManager manager() { return EventManager.getInstance(); }

    /** Events of a hub between two times (epoch ms), 20 a page from startPos (1-based); OPU_EVENT_LIST follows. */
    public void queryEvents(String opuId, int startPos, String startMs, String endMs, ArrayList<String> ipcams,
                            ArrayList<String> sensors) {
        manager().query(opuId, startPos, startMs, endMs, ipcams, sensors);
    }

    /** The per-camera items of an event; SNAPSHOT_LIST (EVENT_ID) follows. */
    public void requestEventDetail(String opuId, String eventId) { manager().detail(eventId); }

    /** A camera's snapshot of an event (key: event id, or hub id for the hub's latest); VIEW_SNAPSHOT_ACK follows. */
    public void requestSnapshot(String key, String ipcamId, int from, int count) { manager().snapshot(key, ipcamId); }

    public void markEventRead(String opuId, String eventId) { manager().markRead(eventId); }

    /** Silences the hub's siren; STOP_SIREN_ACK (OPU_UID, STATUS) follows. */
    public void stopSiren(String opuId) { manager().stopSiren(opuId); }

    /** Deletes the given events, or with all = true every event of the current query; DEL_EVENT_ACK per event. */
    public void deleteEvents(Collection<EventRecord> events, boolean all) { manager().delete(events, all); }
}
