package com.ralvovo.dragon.media.recorder;

import android.graphics.Bitmap;

/** Takes decoded frames and received audio for a recording; told when the recorder fails. */
public interface FrameSink {
    void onVideoFrame(Bitmap frame, long timestamp);

    void onAudioFrame(byte[] audio, long timestamp);

    void onRecorderError();
}
