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

    /**
     * Saves one value in the cloud: 1 first name, 2 last name, 3 e-mail (a new address awaits verification),
     * 4 event e-mail label, 5 password. The cache is reloaded from the cloud and PROFILE notified.
     */
    @SuppressWarnings("unchecked")
    public void updateProfile(int editType, String value) {
        CloudState s = CloudState.get();
        JSONObject p = (JSONObject) s.section("account").get("profile");
        if (editType == 5) s.section("account").put("password", value);
        else {
            if (editType == 3 && !value.equals(p.get("email"))) p.put("emailVerified", false);
            p.put(editType == 1 ? "firstName" : editType == 2 ? "lastName" : editType == 3 ? "email" : "eventLabel", value);
        }
        synchronized (this) { profile = s.build(UserProfile.class, p); }
        send(new ActivationMessage("PROFILE"));
    }

    /** Drops the cache (and a load that was never delivered); the next getProfile() loads again. */
    public synchronized void clear() { profile = null; loading = false; }

    /** The account's web-store token (seed account.webStoreToken). */
    public String getWebStoreToken() { return CloudState.str(CloudState.get().section("account").get("webStoreToken")); }
}
