// Stand-in for the cloud SDK's decoder frame listener.
package sdk.client.core;

public interface FrameListener {
    void onVideoPacket(VideoPacket packet);

    void onAudioPacket(VideoPacket packet);

    void onProgress(long time);
}
