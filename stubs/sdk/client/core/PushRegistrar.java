// Stand-in for the cloud/hub SDK: push-notification registration; the token is kept in the app's prefs.
package sdk.client.core;

import android.content.Context;
import java.util.UUID;

public class PushRegistrar {
    private static PushRegistrar instance;

    public static synchronized PushRegistrar getInstance() {
        if (instance == null) instance = new PushRegistrar();
        return instance;
    }

    /** Registers the device with the push service and saves the token it is given. */
    public void register(Context context) {
        context.getSharedPreferences("push", 0).edit().putString("regId", UUID.randomUUID().toString()).apply();
    }

    /** The saved registration token, "" when there is none. */
    public String getRegistrationId(Context context) {
        return context.getSharedPreferences("push", 0).getString("regId", "");
    }
}
