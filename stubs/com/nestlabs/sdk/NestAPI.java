// Stand-in for the Nest cloud service: holds the account's authorization token and structures,
// revokes the token and pushes structure updates to listeners on the main thread.
package com.nestlabs.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NestAPI {
    private static NestAPI instance;

    private final List<NestListener.StructureListener> structureListeners = new CopyOnWriteArrayList<>();
    private final ArrayList<Structure> structures = new ArrayList<>();
    private String accessToken;

    public static synchronized NestAPI getInstance() {
        if (instance == null) {
            instance = new NestAPI();
        }
        return instance;
    }

    /**
     * This stub stores the token unchecked; the SDK's authWithToken takes a NestToken and verifies
     * it with the service through an auth listener.
     */
    public synchronized void authWithToken(String token) {
        accessToken = token;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /**
     * This stub succeeds whenever a token was held and sends no revocation request to the service.
     */
    public synchronized void revokeToken(final Callback callback) {
        final String token = accessToken;
        accessToken = null;
        structures.clear();
        post(new Runnable() {
            public void run() {
                if (token == null) {
                    callback.onFailure(new NestException("No access token to revoke"));
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    public void addStructureListener(NestListener.StructureListener listener) {
        if (!structureListeners.contains(listener)) {
            structureListeners.add(listener);
        }
    }

    public void removeStructureListener(NestListener.StructureListener listener) {
        structureListeners.remove(listener);
    }

    public synchronized void setStructures(List<Structure> list) {
        structures.clear();
        structures.addAll(list);
        final ArrayList<Structure> copy = new ArrayList<>(structures);
        post(new Runnable() {
            public void run() {
                for (NestListener.StructureListener l : structureListeners) {
                    l.onUpdate(new ArrayList<>(copy));
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
