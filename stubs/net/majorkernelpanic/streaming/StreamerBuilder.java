// Stand-in for the phone-camera streaming library: collects the settings of the next Streamer.
package net.majorkernelpanic.streaming;

import android.content.Context;
import net.majorkernelpanic.streaming.audio.AudioConfig;
import net.majorkernelpanic.streaming.video.VideoConfig;
import net.majorkernelpanic.streaming.gl.SurfaceView;

public class StreamerBuilder {
    private static StreamerBuilder instance;
    Streamer.Callback callback;
    SurfaceView surfaceView;
    int orientation, cameraId;
    VideoConfig videoConfig = new VideoConfig(176, 144, 20, 500000);
    Streamer.PacketListener packetListener;

    public static synchronized StreamerBuilder getInstance() {
        if (instance == null) instance = new StreamerBuilder();
        return instance;
    }

    public StreamerBuilder setCallback(Streamer.Callback c) { callback = c; return this; }
    public StreamerBuilder setSurfaceView(SurfaceView v) { surfaceView = v; return this; }
    public StreamerBuilder setPreviewOrientation(int degrees) { orientation = degrees; return this; }
    /**
     * setContext, setAudioConfig and setEncoder ignore their arguments in this stub, so no audio
     * is streamed and the encoder choice has no effect.
     */
    public StreamerBuilder setContext(Context c) { return this; }
    public StreamerBuilder setCameraId(int id) { cameraId = id; return this; }
    public StreamerBuilder setAudioConfig(AudioConfig c) { return this; }
    public StreamerBuilder setEncoder(int e) { return this; }
    public StreamerBuilder setVideoConfig(VideoConfig c) { videoConfig = c; return this; }
    public StreamerBuilder setStreamCallback(Streamer.PacketListener l) { packetListener = l; return this; }

    public Streamer build() { return new Streamer(this); }
}
