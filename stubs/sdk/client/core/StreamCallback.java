// Stand-in for the cloud SDK's stream event callback (errors, speed, stops, state).
package sdk.client.core;

public interface StreamCallback {
    void onError(String uid, int code);

    void onSpeed(long bytesPerSecond);

    void onVideoStopped(String uid, String code);

    void onAudioStopped(String uid, String reason);

    void onStarted();

    void onStateChanged(int state);
}
