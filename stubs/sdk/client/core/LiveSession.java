// Stand-in for the cloud SDK's direct (peer) session to a wireless camera; frames over it carry mode flag true.
package sdk.client.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LiveSession {
    private static LiveSession instance;
    private final Set<String> open = Collections.synchronizedSet(new HashSet<>());

    public static synchronized LiveSession getInstance() {
        if (instance == null) instance = new LiveSession();
        return instance;
    }

    public void open(String uid) {
        if (uid != null) open.add(uid);
    }

    public boolean isOpen(String uid) { return open.contains(uid); }
}
