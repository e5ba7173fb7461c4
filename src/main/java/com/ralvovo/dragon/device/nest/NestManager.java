/*
 * Lazily created, process-wide object wrapping the NestAPI singleton. It forwards credential,
 * revoke and structure-listener calls, and keeps an authorized flag in memory that only callers
 * set.
 */
package com.ralvovo.dragon.device.nest;

import android.content.Context;

import com.nestlabs.sdk.Callback;
import com.nestlabs.sdk.NestAPI;
import com.nestlabs.sdk.NestListener;

/**
 * The account's link to its Nest service: authorization state, token revoke and structure updates.
 */
public class NestManager {
    private static NestManager instance;

    private final NestAPI nestApi = NestAPI.getInstance();
    private boolean authorized;

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized NestManager getInstance() {
        if (instance == null) {
            instance = new NestManager();
        }
        return instance;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        // Only this setter changes the flag; clearCredentials and revokeToken leave it as it was.
        this.authorized = authorized;
    }

    public void clearCredentials() {
        nestApi.authWithToken(null);
    }

    public void revokeToken(Context context, Callback callback) {
        // The context argument is not passed on; only the callback reaches NestAPI.
        nestApi.revokeToken(callback);
    }

    public void addStructureListener(NestListener.StructureListener listener) {
        nestApi.addStructureListener(listener);
    }

    public void removeStructureListener(NestListener.StructureListener listener) {
        nestApi.removeStructureListener(listener);
    }
}
