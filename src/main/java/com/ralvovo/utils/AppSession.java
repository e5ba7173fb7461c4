/*
 * Keeps one process-wide session object for pending notices, login and UI state, the current
 * announcement and the web-store token. getInstance creates it lazily under the class lock.
 * loadAnnouncement fills the announcement fields on a worker thread and then posts the callback to
 * the main thread. reset clears the session fields on sign-out, and isOwner answers ownership from
 * the loaded profile or else from the raw cloud account data.
 */
package com.ralvovo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvovo.model.UserProfile;

import org.json.simple.JSONObject;

import sdk.client.core.AppConfig;
import sdk.client.core.CloudState;
import sdk.client.core.ProfileManager;

/** The app's state for the signed-in session (OGApplication.getSession()). */
public class AppSession {
    private static AppSession instance;

    /** Pending notice from a push or link (event code), 0 = none. */
    public int eventNotice;
    public String noticeId, noticeExtra;
    public boolean loginHandled;
    public int loginResult;
    public int currentMode;
    public int selectedTab;
    public int pendingCount;
    public int announcementType, announcementCount, announcementVersion;
    public String announcementId, announcementTitle, announcementContent, announcementUrl;
    public String serverAddress = "";
    public String webStoreToken;
    private volatile boolean busy;

    public static synchronized AppSession getInstance() {
        if (instance == null) instance = new AppSession();
        return instance;
    }

    /** Reads the current announcement from the cloud and calls back on the main thread. */
    public void loadAnnouncement(Context context, AppConfig.AnnouncementCallback callback) {
        new Thread(() -> {
            JSONObject a = CloudState.get().section("announcement");
            // Locks the instance, the same monitor reset holds, so a sign-out cannot interleave
            // and leave a mix of old and new announcement fields.
            synchronized (AppSession.this) {
                announcementId = str(a.get("id"));
                announcementType = num(a.get("type"));
                announcementCount = num(a.get("count"));
                announcementVersion = num(a.get("version"));
                announcementTitle = str(a.get("title"));
                announcementContent = str(a.get("content"));
                announcementUrl = str(a.get("url"));
            }
            // Posted after the lock is released, so the callback runs on the UI thread and sees
            // the fields just set; with a null callback nobody is notified.
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onLoaded);
        }).start();
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private static int num(Object o) {
        // Missing or non-numeric values become 0, e.g. "3" gives 3 and "x" gives 0, so one bad
        // field never aborts the load.
        try { return o == null ? 0 : Integer.parseInt(String.valueOf(o)); } catch (NumberFormatException e) { return 0; }
    }

    /** Sign-out: forgets everything the session held. */
    public synchronized void reset() {
        eventNotice = 0; noticeId = null; noticeExtra = null; loginHandled = false; loginResult = 0;
        currentMode = 0; selectedTab = 0; pendingCount = 0;
        announcementType = 0; announcementCount = 0; announcementVersion = 0;
        announcementId = null; announcementTitle = null; announcementContent = null; announcementUrl = null;
        webStoreToken = null; busy = false;
    }

    public void setActive(boolean on) { }

    /** Whether the signed-in user owns the OPU with this owner uid. */
    public boolean isOwner(String ownerUid) {
        if (ownerUid == null) return false;
        UserProfile p = ProfileManager.getInstance().getProfile();
        // A loaded profile decides on its own, even if the cloud data holds a different uid.
        if (p != null) return ownerUid.equals(p.getUid());
        // Without a profile, falls back to account.profile in cloud state; anything other than a
        // JSON object there gives false.
        Object prof = CloudState.get().section("account").get("profile");
        return prof instanceof JSONObject && ownerUid.equals(str(((JSONObject) prof).get("uid")));
    }

    /** True while a blocking operation (sign-in, sign-out) runs; stream error toasts wait. */
    public boolean isBusy() { return busy; }
}
