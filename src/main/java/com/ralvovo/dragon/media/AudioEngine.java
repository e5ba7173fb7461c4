/*
 * One shared Player owns a streaming AudioTrack. init() builds it for a sample rate, start()
 * begins playback, write() queues PCM bytes only while playing, and stop() releases the track. All
 * methods lock the same Player, so calls from different threads do not overlap.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/** Plays a camera's sound: 16-bit mono PCM at the camera's sample rate. */
public class AudioEngine {
    public static class Player {
        private static Player instance;
        private AudioTrack track;

        public static synchronized Player getInstance() {
            if (instance == null) instance = new Player();
            return instance;
        }

        /** Builds the output for the rate, replacing the previous one. */
        public synchronized void init(Context context, int sampleRate) {
            // Releases any earlier track before building the new one.
            stop();
            int min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least sampleRate / 2 bytes, which is 250 ms of 16-bit mono. At 8000
            // Hz that is 4000 bytes, or 2000 samples.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, sampleRate / 2), AudioTrack.MODE_STREAM);
        }

        public synchronized void start() {
            // Does nothing until init() has built a track that initialised correctly.
            if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) track.play();
        }

        public synchronized boolean isPlaying() {
            return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }

        /** Queues the samples while playing; dropped otherwise. */
        public synchronized void write(byte[] data) {
            // In stream mode the write may block until the data is queued, and the Player lock is
            // held during that time.
            if (data != null && isPlaying()) track.write(data, 0, data.length);
        }

        public synchronized void stop() {
            if (track == null) return;
            // Only a playing track is stopped, but the track is always released and forgotten.
            if (isPlaying()) track.stop();
            track.release();
            track = null;
        }
    }

    private AudioEngine() {
    }
}
