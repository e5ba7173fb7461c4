package com.ralvovo.model;

/** A participant event of a shared-video session (someone joined or left). */
public class SessionEvent {
    private final String participantId;

    public SessionEvent(String participantId) { this.participantId = participantId; }

    public String getParticipantId() { return participantId; }
}
