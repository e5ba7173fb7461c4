// Stand-in for the phone-camera streaming library: collects the settings of the next Streamer.
package media.stream.session;

import android.content.Context;
import media.stream.session.audio.AudioConfig;
import media.stream.session.video.VideoConfig;
import net.majorkernelpanic.streaming.gl.SurfaceView;

public class StreamerBuilder {
    private static StreamerBuilder instance;
    Streamer.Callback callback;
    SurfaceView surfaceView;
    Context context;
    int orientation, cameraId, encoder;
    AudioConfig audioConfig = new AudioConfig(8000, 16000);
    VideoConfig videoConfig = new VideoConfig(176, 144, 20, 500000);
    Streamer.PacketListener packetListener;

    public static synchronized StreamerBuilder getInstance() {
        if (instance == null) instance = new StreamerBuilder();
        return instance;
    }

    public StreamerBuilder setCallback(Streamer.Callback c) { callback = c; return this; }
    public StreamerBuilder setSurfaceView(SurfaceView v) { surfaceView = v; return this; }
    public StreamerBuilder setPreviewOrientation(int degrees) { orientation = degrees; return this; }
    public StreamerBuilder setContext(Context c) { context = c; return this; }
    public StreamerBuilder setCameraId(int id) { cameraId = id; return this; }
    public StreamerBuilder setAudioConfig(AudioConfig c) { audioConfig = c; return this; }
    public StreamerBuilder setEncoder(int e) { encoder = e; return this; }
    public StreamerBuilder setVideoConfig(VideoConfig c) { videoConfig = c; return this; }
    public StreamerBuilder setStreamCallback(Streamer.PacketListener l) { packetListener = l; return this; }

    public Streamer build() { return new Streamer(this); }
}
