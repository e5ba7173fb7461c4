package com.ralvovo.dragon.service;

/** The media service's view of a screen that shows live video. */
public class ServiceClient {
    public interface Listener {
        /** The camera accepted the start of its media. */
        void onStartMedia(String agentUid);

        /** The media started but stopped delivering before the screen got it. */
        void onStartMediaTimeout(String agentUid);

        /** The camera went offline. */
        void onDeviceStatus(String agentUid);

        /** The camera refused the media start. */
        void onMediaEvent(String agentUid);
    }

    private ServiceClient() {
    }
}
