package com.ralvovo.model;

/** Connection state of a device's relay link, as the stream service reports it. */
public class ConnectionStatus {
    private final String uid;
    private final boolean connected;

    public ConnectionStatus(String uid, boolean connected) { this.uid = uid; this.connected = connected; }

    @Override public String toString() { return uid + ":" + (connected ? "connected" : "disconnected"); }
}
