// Stand-in for the phone-camera streaming library: the audio settings of a session.
package media.stream.session.audio;

public class AudioConfig {
    public AudioConfig(int samplingRate, int bitRate) {
    }
}
