// Stand-in for the cloud/hub SDK: the signed-in user's profile cache; a read of an empty cache loads the
// profile from the cloud and notifies PROFILE.
package sdk.client.core;

import com.ralvovo.model.UserProfile;
import org.json.simple.JSONObject;

public class ProfileManager extends CloudObservable {
    private static ProfileManager instance;
    private UserProfile profile;
    private boolean loading;

    public static synchronized ProfileManager getInstance() {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    /** The cached profile; null until the load started by this call has notified PROFILE. */
    public synchronized UserProfile getProfile() {
        if (profile == null && !loading) {
            loading = true;
            handler().post(() -> {
                CloudState s = CloudState.get();
                synchronized (this) {
                    profile = s.build(UserProfile.class, (JSONObject) s.section("account").get("profile"));
                    loading = false;
                }
                deliver(new ActivationMessage("PROFILE"));
            });
        }
        return profile;
    }

    public synchronized void clear() { profile = null; }
}
