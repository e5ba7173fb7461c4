// Stand-in for the phone-camera streaming library: the video encoder settings of a session.
package net.majorkernelpanic.streaming.video;

public class VideoConfig {
    public final int frameRate, bitRate;

    public VideoConfig(int width, int height, int frameRate, int bitRate) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }
}
