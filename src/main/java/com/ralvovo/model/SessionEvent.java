package com.ralvovo.model;

/** A participant event of a shared-video session (someone joined or left). */
public class SessionEvent {
    private final String participantId;
    private final boolean joined;

    public SessionEvent(String participantId, boolean joined) { this.participantId = participantId; this.joined = joined; }

    public String getParticipantId() { return participantId; }
    public boolean isJoined() { return joined; }
}
