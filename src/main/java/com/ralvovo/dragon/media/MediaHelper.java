package com.ralvovo.dragon.media;

import com.ralvovo.model.CameraInfo2;

import sdk.client.core.DeviceManager;
import sdk.client.core.ServiceLocator;

/** App-wide media: releaseAll stops every live stream and clip and closes the audio and video channels. */
public final class MediaHelper {
    private MediaHelper() {
    }

    public static void releaseAll() {
        ServiceLocator locator = ServiceLocator.getInstance();
        for (CameraInfo2 camera : DeviceManager.getInstance().getDevices()) {
            if (locator.isMediaStarted(camera.getAgentUid())) {
                locator.stopMedia(camera.getAgentUid());
            }
        }
        if (locator.getStreamController().isStreaming()) {
            locator.getStreamController().stopStream();
        }
        locator.getAudioChannel().closeAll();
        locator.getVideoChannel().closeAll();
    }
}
