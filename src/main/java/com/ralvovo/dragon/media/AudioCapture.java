/*
 * One shared Recorder owns one AudioRecord and one reader thread, however many observers listen.
 * The first start() opens the microphone, and later calls only add their observer. Each stop()
 * removes one observer, and the microphone is released only when the last one leaves. Every block
 * that is read goes to all observers as a new short[] array.
 */
package com.ralvovo.dragon.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/** Captures the phone's microphone for talk: blocks of 16-bit mono samples go to the observers. */
public class AudioCapture {
    public static class Recorder extends Observable {
        private static Recorder instance;
        private AudioRecord record;
        private Thread thread;

        public static synchronized Recorder getInstance() {
            if (instance == null) instance = new Recorder();
            return instance;
        }

        /** Adds the observer and starts capturing at the rate, unless already capturing. */
        @SuppressLint("MissingPermission")
        public synchronized void start(Observer observer, int sampleRate) {
            addObserver(observer);
            // The observer is added before this check, so a caller that arrives while capture is
            // running simply joins the existing stream.
            if (record != null) return;
            int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The block is in samples. sampleRate / 10 is 100 ms, and min is in bytes, so it is
            // halved to become samples. At 8000 Hz a block is at least 800 samples, and the
            // recorder buffer is at least 1600 bytes.
            int block = Math.max(sampleRate / 10, min / 2);
            AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, block * 2));
            // On failure, record stays null, so the next start() tries again.
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return;
            }
            record = r;
            r.startRecording();
            thread = new Thread(() -> {
                short[] buf = new short[block];
                while (true) {
                    int n = r.read(buf, 0, buf.length);
                    synchronized (this) {
                        // stop() sets record to null. After its next read returns, this thread
                        // sees that the recorder is no longer its own and ends.
                        if (record != r) break;
                    }
                    if (n > 0) {
                        // Observable ignores notifyObservers unless setChanged has been called
                        // first.
                        setChanged();
                        // buf is reused for every read, so each notification gets its own copy
                        // trimmed to the n samples actually read.
                        notifyObservers(Arrays.copyOf(buf, n));
                    } else {
                        try {
                            // A short pause after a zero or error read keeps the loop from
                            // spinning.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }, "mic-capture");
            thread.setDaemon(true);
            thread.start();
        }

        /** Removes the observer; capture stops when none is left. */
        public synchronized void stop(Observer observer) {
            deleteObserver(observer);
            // Capture continues while any observer remains. Without a running recorder there is
            // nothing to stop.
            if (countObservers() > 0 || record == null) return;
            record.stop();
            record.release();
            record = null;
            thread = null;
        }
    }

    private AudioCapture() {
    }
}
