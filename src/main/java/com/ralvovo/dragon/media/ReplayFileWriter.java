/*
 * Video and audio packets are collected into one list in arrival order. finish() takes that list
 * and leaves an empty one for further recording. The list is encoded on a new thread through
 * AVCodecWrapper. The listener, as it was when finish() was called, receives the path on that
 * worker thread, and only if the writer reports no failure.
 */
package com.ralvovo.dragon.media;

import android.app.Activity;

import com.ralvovo.natives.avcodec.AVCodecWrapper;

import java.util.ArrayList;

import sdk.client.core.VideoPacket;

/**
 * Records a live stream as it arrives (frames and audio packets) and, on finish, writes the clip
 * file on a worker thread; the saved listener gets the path when the file is complete.
 */
public class ReplayFileWriter {
    public interface OnSavedListener {
        void onSaved(String savedPath);
    }

    /**
     * A single list keeps audio and video interleaved in the order they arrived.
     */
    private final ArrayList<VideoPacket> frames = new ArrayList<>();
    private OnSavedListener listener;

    public ReplayFileWriter(Activity activity) {
    }

    public synchronized void reset() {
        frames.clear();
    }

    public void setOnSavedListener(OnSavedListener listener) {
        this.listener = listener;
    }

    public synchronized void addVideoFrame(VideoPacket packet) {
        frames.add(packet);
    }

    public synchronized void addAudioFrame(VideoPacket packet) {
        frames.add(packet);
    }

    /** frameType: 3 encoded frames, 1 raw frames. */
    public void finish(int width, int height, int frameType, String agentUid, String path) {
        ArrayList<VideoPacket> clip;
        // The list is copied and cleared under the lock. Packets that arrive during the write then
        // go into the next clip instead of the one being encoded.
        synchronized (this) {
            clip = new ArrayList<>(frames);
            frames.clear();
        }
        // The listener is read now, so a listener set later does not receive this clip.
        OnSavedListener l = listener;
        Thread t = new Thread(() -> {
            if (write(clip, width, height, frameType, path) && l != null) l.onSaved(path);
        }, "clip-writer");
        t.start();
    }

    private static boolean write(ArrayList<VideoPacket> clip, int width, int height, int frameType, String path) {
        long first = -1, last = 0;
        int count = 0;
        for (VideoPacket p : clip) {
            if (p.isAudio()) continue;
            if (first < 0) first = p.getTimestamp();
            last = p.getTimestamp();
            count++;
        }
        // The frame rate is derived from the video timestamps as (count − 1) × 1000 / span, with a
        // minimum of 1. For example, 11 frames spanning 2000 give 5. With at most one frame or a
        // zero span, it falls back to 5.
        int fps = count > 1 && last > first ? (int) Math.max(1, (count - 1) * 1000L / (last - first)) : 5;
        AVCodecWrapper codec = new AVCodecWrapper(width, height);
        codec.initWriter(true, width, height, fps, 12800, path, frameType, 0);
        // If the output file could not be opened, the method returns false and the listener is not
        // called.
        if (!codec.hasWriter()) return false;
        int n = 0;
        for (VideoPacket p : clip) {
            byte[] d = p.getData();
            int r;
            if (p.isAudio()) {
                // Audio times are taken relative to the first video frame. When the clip has no
                // video, first is −1 and the raw timestamp is used.
                r = codec.addAudioWriter(d, 0, d == null ? 0 : d.length, p.getTimestamp() - Math.max(first, 0));
            } else if (p.getType() == 100) {
                int[] px = p.getPixels();
                r = px == null ? 0 : codec.addVideoWriterI(px, 0, px.length, p.getWidth(), p.getHeight(), n++, p.getTimestamp() - first);
            } else {
                r = codec.addVideoWriterB(d, 0, d.length, width, height, n++, p.getTimestamp() - first);
            }
            // Once the writer reports BUFFER_FULL, the remaining packets are skipped, but the file
            // is still closed below.
            if (r == AVCodecWrapper.BUFFER_FULL) break;
        }
        codec.closeWriter();
        boolean ok = !codec.hasWriterFailedBefore();
        codec.destroyCodec();
        return ok;
    }
}
