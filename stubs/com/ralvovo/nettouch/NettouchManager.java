// Stand-in for the Nettouch meeting SDK: the phone's current meeting (on/off, with or without audio).
package com.ralvovo.nettouch;

import com.ralvovo.dragon.conference.ConferenceManager;

public class NettouchManager {
    private static NettouchManager instance;
    private String meetingId;
    private boolean audioOn;

    public static synchronized boolean hasInstance() { return instance != null; }

    public static synchronized NettouchManager getInstance() {
        if (instance == null) instance = new NettouchManager();
        return instance;
    }

    /** Joins a meeting through the conference service. */
    public synchronized void startMeeting(String meetingId, String member, boolean withAudio) {
        this.meetingId = meetingId;
        audioOn = withAudio;
        ConferenceManager.getInstance().join(meetingId, member);
    }

    public synchronized boolean isMeetingOn() { return meetingId != null; }

    public synchronized boolean isAudioOn() { return meetingId != null && audioOn; }

    public synchronized void quitMeeting() {
        meetingId = null;
        audioOn = false;
        synchronized (NettouchManager.class) { instance = null; }
    }
}
