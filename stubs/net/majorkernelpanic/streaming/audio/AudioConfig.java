// Stand-in for the phone-camera streaming library: the audio settings of a session.
package net.majorkernelpanic.streaming.audio;

public class AudioConfig {
    public AudioConfig(int samplingRate, int bitRate) {
    }
}
