// Stand-in for the cloud SDK's event store: event lists of hubs, per-camera items and snapshots of an event,
// recorded clips, edit-mode selection and deletions. Replies arrive on the main looper.
package sdk.client.core;

import com.ralvovo.model.AccountInfo;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.EventItem;
import com.ralvovo.model.EventList;
import com.ralvovo.model.EventRecord;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class EventManager extends CloudObservable {
    static final int PAGE = 20;
    private static EventManager instance;
    /** Length of the clip being played, ms (set when playback starts). */
    public int aveTime;
    public final ArrayList<EventRecord> selectedEvents = new ArrayList<>();
    private EventList eventList;
    private ArrayList<EventItem> items = new ArrayList<>();
    private String detailEventId;
    private final Map<String, byte[]> snapshots = new HashMap<>();
    private AccountInfo accountInfo = new AccountInfo();
    private boolean editMode;
    private String[] lastQuery;
    private ArrayList<String> lastIpcams, lastSensors;

    public static synchronized EventManager getInstance() {
        if (instance == null) instance = new EventManager();
        return instance;
    }

    private static JSONArray events() { return CloudState.get().list("events"); }

    private static String s(JSONObject o, String k) { return CloudState.str(o.get(k)); }

    static long time(String t) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(t).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject event(String eventId) {
        for (Object o : events()) if (((JSONObject) o).get("id").equals(eventId)) return (JSONObject) o;
        return null;
    }

    private static JSONArray itemsOf(JSONObject e) {
        Object o = e.get("items");
        return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
    }

    private static JSONObject item(JSONObject e, String ipcamId) {
        if (e != null) for (Object o : itemsOf(e)) if (((JSONObject) o).get("ipcam").equals(ipcamId)) return (JSONObject) o;
        return null;
    }

    private static EventRecord record(JSONObject e) {
        String opu = s(e, "opu");
        CameraInfo hub = CloudState.get().opu(opu);
        return new EventRecord(s(e, "id"), opu, hub != null ? hub.getName() : opu, s(e, "device"), s(e, "type"),
                s(e, "time"), s(e, "read") == null ? "0" : s(e, "read"));
    }

    // ---- queries -------------------------------------------------------------------------------------

    synchronized void query(String opuId, int startPos, String startMs, String endMs, ArrayList<String> ipcams,
                            ArrayList<String> sensors) {
        long from = parse(startMs, 0), to = parse(endMs, Long.MAX_VALUE);
        ArrayList<JSONObject> hits = new ArrayList<>();
        for (Object o : events()) {
            JSONObject e = (JSONObject) o;
            long t = time(s(e, "time"));
            if (!opuId.equals(s(e, "opu")) || t < from || t > to || !matches(e, ipcams, sensors)) continue;
            hits.add(e);
        }
        hits.sort((a, b) -> Long.compare(time(s(b, "time")), time(s(a, "time"))));
        ArrayList<EventRecord> page = new ArrayList<>();
        for (int i = Math.max(0, startPos - 1); i < hits.size() && page.size() < PAGE; i++) page.add(record(hits.get(i)));
        if (startPos <= 1 || eventList == null || !opuId.equals(eventList.getOpuId())) {
            eventList = new EventList(opuId, hits.size());
            eventList.getEvents().addAll(page);
        } else {
            eventList.getEvents().addAll(page);
            eventList.setTotalCount(hits.size());
        }
        lastQuery = new String[]{opuId, startMs, endMs};
        lastIpcams = ipcams;
        lastSensors = sensors;
        send("OPU_EVENT_LIST", "OPU_UID", opuId, "COUNT", "" + eventList.getCount(), "TOTAL", "" + hits.size());
    }

    private static long parse(String v, long def) {
        try {
            return Long.parseLong(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Without device filters every event matches; otherwise its trigger device or one of its cameras must be chosen. */
    private static boolean matches(JSONObject e, ArrayList<String> ipcams, ArrayList<String> sensors) {
        boolean noCams = ipcams == null || ipcams.isEmpty(), noSensors = sensors == null || sensors.isEmpty();
        if (noCams && noSensors) return true;
        String dev = s(e, "deviceUid");
        if (!noSensors && sensors.contains(dev)) return true;
        if (!noCams) {
            if (ipcams.contains(dev)) return true;
            for (Object o : itemsOf(e)) if (ipcams.contains(s((JSONObject) o, "ipcam"))) return true;
        }
        return false;
    }

    public synchronized EventList getEventList() { return eventList; }

    /** The loaded events of a hub. */
    public synchronized ArrayList<EventRecord> getEvents(String opuUid) {
        ArrayList<EventRecord> l = new ArrayList<>();
        if (eventList != null) for (EventRecord r : eventList.getEvents()) if (opuUid.equals(r.getOpuId())) l.add(r);
        return l;
    }

    // ---- detail and snapshots ------------------------------------------------------------------------

    synchronized void detail(String eventId) {
        JSONObject e = event(eventId);
        items = new ArrayList<>();
        detailEventId = eventId;
        if (e != null) {
            for (Object o : itemsOf(e)) {
                JSONObject i = (JSONObject) o;
                String cam = s(i, "ipcam");
                items.add(new EventItem(eventId, s(e, "opu"), cam, s(i, "name"), i.get("snapshot") != null,
                        s(i, "recording") == null ? "200" : s(i, "recording")));
            }
        }
        send("SNAPSHOT_LIST", "EVENT_ID", eventId, "OPU_UID", e == null ? "" : s(e, "opu"), "COUNT", "" + items.size());
    }

    public synchronized ArrayList<EventItem> getEventItems() { return new ArrayList<>(items); }

    /** Key: event id (or hub id) and camera id. */
    public synchronized boolean hasSnapshot(String key, String ipcamId) { return snapshots.containsKey(key + "-" + ipcamId); }

    /** The JPEG of the snapshot, or null before it has arrived. */
    public synchronized byte[] getSnapshot(String key, String ipcamId) { return snapshots.get(key + "-" + ipcamId); }

    public synchronized String getDebugInfo() { return "snapshots=" + snapshots.keySet() + " detail=" + detailEventId; }

    synchronized void snapshot(String key, String ipcamId) {
        JSONObject e = event(key);
        if (e == null) {
            // A hub id: the event on screen if it is that hub's, else the hub's newest event with this camera.
            JSONObject d = detailEventId == null ? null : event(detailEventId);
            if (d != null && key != null && key.equals(s(d, "opu")) && item(d, ipcamId) != null) e = d;
            else for (Object o : events()) {
                JSONObject c = (JSONObject) o;
                if (key != null && key.equals(s(c, "opu")) && item(c, ipcamId) != null
                        && (e == null || time(s(c, "time")) > time(s(e, "time")))) e = c;
            }
        }
        JSONObject i = item(e, ipcamId);
        String status = "404";
        if (i != null && i.get("snapshot") != null) {
            String label = (s(i, "name") == null ? ipcamId : s(i, "name")) + "  " + s(e, "time");
            byte[] jpeg = LiveStream.frame(ipcamId, VideoPacket.JPEG, 320, 240, 0, (int) (time(s(e, "time")) / 1000 % 320),
                    false, label, new int[]{0, 0}, "decoding").getData();
            snapshots.put(s(e, "id") + "-" + ipcamId, jpeg);
            snapshots.put(s(e, "opu") + "-" + ipcamId, jpeg);
            status = "200";
        }
        send("VIEW_SNAPSHOT_ACK", "EVENT_ID", e == null ? key : s(e, "id"), "AGENT_UID", ipcamId, "STATUS", status);
    }

    /** The recorded clip of an event's camera (ms, fps, frame, status), or null. */
    synchronized JSONObject clip(String eventId, String ipcamId) {
        JSONObject i = item(event(eventId), ipcamId);
        Object c = i == null ? null : i.get("clip");
        return c instanceof JSONObject ? (JSONObject) c : null;
    }

    // ---- read, siren, delete -------------------------------------------------------------------------

    synchronized void markRead(String eventId) {
        JSONObject e = event(eventId);
        if (e != null) e.put("read", "1");
        if (eventList != null) for (EventRecord r : eventList.getEvents()) if (r.getEventId().equals(eventId)) r.setReadStatus("1");
    }

    void stopSiren(String opuId) {
        boolean was = CloudState.get().list("sirens").remove(opuId);
        send("STOP_SIREN_ACK", "OPU_UID", opuId, "STATUS", was ? "200" : "304");
    }

    synchronized void delete(Collection<EventRecord> list, boolean all) {
        ArrayList<String> ids = new ArrayList<>();
        if (all && lastQuery != null) {
            long from = parse(lastQuery[1], 0), to = parse(lastQuery[2], Long.MAX_VALUE);
            for (Object o : events()) {
                JSONObject e = (JSONObject) o;
                long t = time(s(e, "time"));
                if (lastQuery[0].equals(s(e, "opu")) && t >= from && t <= to && matches(e, lastIpcams, lastSensors)) ids.add(s(e, "id"));
            }
        } else if (list != null) {
            for (EventRecord r : list) ids.add(r.getEventId());
        }
        for (Iterator<Object> it = events().iterator(); it.hasNext(); ) if (ids.contains(((JSONObject) it.next()).get("id"))) it.remove();
        if (eventList != null) {
            int before = eventList.getCount();
            eventList.getEvents().removeIf(r -> ids.contains(r.getEventId()));
            eventList.setTotalCount(Math.max(0, eventList.getTotalCount() - (before - eventList.getCount())));
        }
        selectedEvents.removeIf(r -> ids.contains(r.getEventId()));
        accountInfo = new AccountInfo(ids, me(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        for (String id : ids) send("DEL_EVENT_ACK", "EVENT_ID", id, "STATUS", "200");
    }

    /** The signed-in user's name (profile first and last name, else the user name). */
    private static String me() {
        JSONObject a = CloudState.get().section("account");
        Object p = a.get("profile");
        if (p instanceof JSONObject) {
            String f = s((JSONObject) p, "firstName"), l = s((JSONObject) p, "lastName");
            String n = ((f == null ? "" : f) + " " + (l == null ? "" : l)).trim();
            if (!n.isEmpty()) return n;
        }
        return s(a, "userName") == null ? "" : s(a, "userName");
    }

    /** Who deleted which events last, and when. */
    public synchronized AccountInfo getAccountInfo() { return accountInfo; }

    // ---- edit mode and selection ---------------------------------------------------------------------

    public synchronized boolean isEditMode() { return editMode; }

    public synchronized void setEditMode(boolean on) { editMode = on; }

    public synchronized void toggleEditMode() { editMode = !editMode; }

    public synchronized boolean isSelected(EventRecord r) { return indexOf(r) >= 0; }

    public synchronized void select(EventRecord r) { if (indexOf(r) < 0) selectedEvents.add(r); }

    public synchronized void unselect(EventRecord r) {
        int i = indexOf(r);
        if (i >= 0) selectedEvents.remove(i);
    }

    private int indexOf(EventRecord r) {
        for (int i = 0; i < selectedEvents.size(); i++) if (selectedEvents.get(i).getEventId().equals(r.getEventId())) return i;
        return -1;
    }

    public synchronized void clearSelection() { selectedEvents.clear(); }

    public synchronized int getSelectedCount(String opuUid) {
        int n = 0;
        for (EventRecord r : selectedEvents) if (opuUid.equals(r.getOpuId())) n++;
        return n;
    }

    // ---- session -------------------------------------------------------------------------------------

    public synchronized void resetUnread() { }

    /** Forgets everything loaded for the signed-in user (lists, items, snapshots, selection). */
    public synchronized void clear() {
        eventList = null;
        items = new ArrayList<>();
        detailEventId = null;
        snapshots.clear();
        selectedEvents.clear();
        editMode = false;
        accountInfo = new AccountInfo();
        aveTime = 0;
    }
}
