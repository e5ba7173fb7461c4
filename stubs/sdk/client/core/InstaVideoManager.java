// Stand-in for the cloud SDK's list of phone cameras that friends share with the user ("insta videos").
package sdk.client.core;

import com.ralvovo.model.InstaVideo;
import java.util.ArrayList;
import org.json.simple.JSONObject;

public class InstaVideoManager extends CloudObservable {
    private static InstaVideoManager instance;
    private ArrayList<InstaVideo> videos;
    private CloudState source;

    public static synchronized InstaVideoManager getInstance() {
        if (instance == null) instance = new InstaVideoManager();
        return instance;
    }

    private synchronized ArrayList<InstaVideo> videos() {
        if (videos == null || source != CloudState.get()) {
            source = CloudState.get();
            videos = new ArrayList<>();
            for (Object o : source.list("instaVideos")) videos.add(source.build(InstaVideo.class, (JSONObject) o));
        }
        return videos;
    }

    public synchronized ArrayList<InstaVideo> getInstaVideos() { return new ArrayList<>(videos()); }

    synchronized InstaVideo find(String agentUid) {
        for (InstaVideo v : videos()) if (v.getAgentUid().equals(agentUid)) return v;
        return null;
    }

    /** A friend starts (enable) or ends sharing: the list changes and SHARE_NOTICE (ENABLE, OPU_UID, USER_UID) follows. */
    public void onShareNotice(String opuUid, String userUid, boolean enable, String agentUid, String sharer) {
        synchronized (this) {
            ArrayList<InstaVideo> l = videos();
            InstaVideo found = null;
            for (InstaVideo v : l) if (v.getOpuId().equals(opuUid) && v.getUserUid().equals(userUid)) found = v;
            if (enable && found == null && agentUid != null) {
                InstaVideo v = new InstaVideo(agentUid, opuUid, userUid, sharer, sharer);
                v.setOnline(true);
                l.add(v);
            } else if (!enable && found != null) {
                l.remove(found);
                found.setOnline(false);
            }
        }
        send("SHARE_NOTICE", "ENABLE", enable ? "1" : "0", "OPU_UID", opuUid, "USER_UID", userUid);
    }
}
