// Stand-in for the cloud SDK's sharing of the phone's camera with a hub's members (insta video sharing).
package sdk.client.core;

import com.ralvovo.model.SessionEvent;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ShareManager {
    private static ShareManager instance;
    private final java.util.Map<String, long[]> sent = new java.util.HashMap<>();
    private CloudState source;

    public static synchronized ShareManager getInstance() {
        if (instance == null) instance = new ShareManager();
        return instance;
    }

    /** Offers the phone's video in the hub's share session; each member who watches joins as a SessionEvent. */
    public void startShare(String sessionId) {
        if (sessionId == null) return;
        CloudState.get().section("share").put("session", sessionId);
        Object viewers = CloudState.get().section("shareViewers").get(sessionId);
        if (viewers instanceof JSONArray)
            for (Object v : (JSONArray) viewers) join(String.valueOf(v));
    }

    /** Bytes sent per viewer (video, audio) in this app start's share session. */
    private java.util.Map<String, long[]> sent() {
        if (source != CloudState.get()) { source = CloudState.get(); sent.clear(); }
        return sent;
    }

    /** A member starts watching the shared video (the viewer's side; seed viewers join on startShare). */
    public synchronized void join(String viewer) {
        if (getSharedSession() == null) return;
        sent().putIfAbsent(viewer, new long[2]);
        ServiceLocator.getInstance().sessionNotifier().send(new SessionEvent(viewer));
    }

    /** Sends an encoded packet to a viewer of the shared session; false when that viewer is not watching. */
    public synchronized boolean sendMedia(String viewer, boolean audio, byte[] data, int length) {
        long[] n = sent().get(viewer);
        if (n == null || data == null || length > data.length) return false;
        n[audio ? 1 : 0] += length;
        return true;
    }

    public synchronized long getSentBytes(String viewer, boolean audio) {
        long[] n = sent().get(viewer);
        return n == null ? 0 : n[audio ? 1 : 0];
    }

    public void stopShare(String sessionId) {
        JSONObject share = CloudState.get().section("share");
        if (sessionId == null || !sessionId.equals(share.get("session"))) return;
        share.remove("session");
        synchronized (this) { sent().clear(); }
        ServiceLocator.getInstance().sessionNotifier().send("SHARE_STOPPED", "SESSION_ID", sessionId);
    }

    public String getSharedSession() { return CloudState.str(CloudState.get().section("share").get("session")); }
}
