// Stand-in for the meeting service's conference client: the room the phone is in and its members.
package com.ralvovo.dragon.conference;

import java.util.ArrayList;
import java.util.List;

public class ConferenceManager {
    private static ConferenceManager instance;
    private String room;
    private final List<String> members = new ArrayList<>();

    public static synchronized ConferenceManager getInstance() {
        if (instance == null) instance = new ConferenceManager();
        return instance;
    }

    public synchronized void join(String room, String member) {
        this.room = room;
        if (!members.contains(member)) members.add(member);
    }

    /** Leaves the room; its member list goes with it. */
    public synchronized void leave() {
        room = null;
        members.clear();
    }

    public synchronized String getRoom() { return room; }

}
