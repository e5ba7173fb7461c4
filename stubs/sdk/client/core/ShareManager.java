// Stand-in for the cloud SDK's sharing of the phone's camera with a hub's members (insta video sharing).
package sdk.client.core;

import com.ralvovo.model.SessionEvent;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ShareManager {
    private static ShareManager instance;

    public static synchronized ShareManager getInstance() {
        if (instance == null) instance = new ShareManager();
        return instance;
    }

    /** Offers the phone's video in the hub's share session; each member who watches joins as a SessionEvent. */
    public void startShare(String sessionId) {
        if (sessionId == null) return;
        CloudState.get().section("share").put("session", sessionId);
        CloudObservable n = ServiceLocator.getInstance().sessionNotifier();
        Object viewers = CloudState.get().section("shareViewers").get(sessionId);
        if (viewers instanceof JSONArray)
            for (Object v : (JSONArray) viewers) n.send(new SessionEvent(String.valueOf(v), true));
    }

    public void stopShare(String sessionId) {
        JSONObject share = CloudState.get().section("share");
        if (sessionId == null || !sessionId.equals(share.get("session"))) return;
        share.remove("session");
        ServiceLocator.getInstance().sessionNotifier().send("SHARE_STOPPED", "SESSION_ID", sessionId);
    }

    public String getSharedSession() { return CloudState.str(CloudState.get().section("share").get("session")); }
}
