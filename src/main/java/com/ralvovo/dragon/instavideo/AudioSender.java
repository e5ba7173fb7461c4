/*
 * Capture runs on one daemon thread. start() creates that thread only if none exists, and stop()
 * interrupts and forgets it. The thread's loop reads one frame at a time and passes it to
 * ShareManager.sendMedia for each participant id. setParticipants may be called from another
 * thread. It always swaps in a fresh copy and never changes the old list, so a send loop already
 * running finishes over the list it started with.
 */
package com.ralvovo.dragon.instavideo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import sdk.client.core.ShareManager;

import java.util.ArrayList;

/** Records the microphone (16-bit mono PCM, 20 ms frames) and sends each frame to the viewers. */
public class AudioSender implements Runnable {
	private static final String logTag = AudioSender.class.getSimpleName();

	private final int sampleRate;
	private volatile ArrayList<String> participants = new ArrayList<String>();
	private volatile Thread thread;

	public AudioSender(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setParticipants(ArrayList<String> ids) {
		// A null argument becomes an empty list, so the send loop never sees null.
		participants = ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
	}

	public synchronized void start() {
		// If a thread is already running, a second start() does nothing.
		if (thread != null) return;
		thread = new Thread(this, "AudioSender");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void run() {
		// This is 20 ms of 16-bit samples, in bytes. At 16000 Hz it gives 16000 / 50 = 320
		// samples, times 2 bytes = 640 bytes.
		int frame = sampleRate / 50 * 2;
		int size = Math.max(frame, AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			// When the microphone cannot be opened, the method returns at once. The finally block
			// still releases the recorder.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.d(logTag, "Microphone not available");
				return;
			}
			record.startRecording();
			byte[] buf = new byte[frame];
			// stop() clears thread, so this loop ends once its current read returns. If start()
			// runs again, the old thread still exits, because it is no longer the current thread.
			while (thread == Thread.currentThread()) {
				int n = record.read(buf, 0, frame);
				// A negative count is an error code from AudioRecord, not a byte count.
				if (n < 0) {
					Log.d(logTag, "Read error " + n);
					break;
				}
				for (String id : participants) {
					ShareManager.getInstance().sendMedia(id, true, buf, n);
				}
			}
			record.stop();
		} catch (RuntimeException e) {
			Log.d(logTag, "Audio sending failed", e);
		} finally {
			if (record != null) record.release();
		}
	}
}
