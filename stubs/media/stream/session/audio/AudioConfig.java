// Stand-in for the phone-camera streaming library: the audio settings of a session.
package media.stream.session.audio;

public class AudioConfig {
    public final int samplingRate;
    public final int bitRate;

    public AudioConfig(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
