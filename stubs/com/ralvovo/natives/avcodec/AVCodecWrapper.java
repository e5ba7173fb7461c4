// Stand-in for the native audio/video codec library (com.ralvovo.natives.avcodec): its clip writer.
// It writes a plain chunked file: "AVCW", version, width, height, fps, frame type, then per chunk
// a kind byte ('V' video as JPEG, 'A' audio PCM), frame number, timestamp (ms), length and data.
package com.ralvovo.natives.avcodec;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AVCodecWrapper {
    /** Returned by the add methods once the writer holds its maximum size. */
    public static final int BUFFER_FULL = -100;
    static final int MAX_BYTES = 64 << 20;
    private final int width, height;
    private DataOutputStream out;
    private String filename;
    private boolean failed;
    private long written;

    public AVCodecWrapper(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized boolean hasWriter() { return out != null; }

    /** True once opening a writer has failed; no writer is opened again then. */
    public synchronized boolean hasWriterFailedBefore() { return failed; }

    public synchronized String getFilename() { return filename; }

    /** frameType: 1 raw ARGB frames, 3 encoded (JPEG) frames. */
    public synchronized void initWriter(boolean video, int w, int h, int fps, int bitrate, String file, int frameType, int flags) {
        closeWriter();
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeBytes("AVCW");
            out.writeInt(1);
            out.writeInt(w > 0 ? w : width);
            out.writeInt(h > 0 ? h : height);
            out.writeInt(fps);
            out.writeInt(frameType);
            filename = file;
            written = 24;
        } catch (IOException e) {
            failed = true;
            out = null;
        }
    }

    /** A raw frame of w x h ARGB pixels, stored as JPEG. */
    public synchronized int addVideoWriterI(int[] buf, int off, int len, int w, int h, int frameNo, long ts) {
        if (out == null || buf == null || w <= 0 || h <= 0 || len < w * h) return -1;
        Bitmap bmp = Bitmap.createBitmap(buf, off, w, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        bmp.recycle();
        byte[] data = jpeg.toByteArray();
        return chunk('V', frameNo, ts, data, 0, data.length);
    }

    /** An encoded (JPEG) frame. */
    public synchronized int addVideoWriterB(byte[] buf, int off, int len, int w, int h, int frameNo, long ts) {
        return chunk('V', frameNo, ts, buf, off, len);
    }

    /** 16-bit mono PCM. */
    public synchronized int addAudioWriter(byte[] buf, int off, int len, long ts) {
        return chunk('A', 0, ts, buf, off, len);
    }

    private int chunk(char kind, int frameNo, long ts, byte[] buf, int off, int len) {
        if (out == null || buf == null || len <= 0) return -1;
        if (written + len + 17 > MAX_BYTES) return BUFFER_FULL;
        try {
            out.writeByte(kind);
            out.writeInt(frameNo);
            out.writeLong(ts);
            out.writeInt(len);
            out.write(buf, off, len);
            written += len + 17;
            return 0;
        } catch (IOException e) {
            failed = true;
            closeWriter();
            return -1;
        }
    }

    public synchronized void closeWriter() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            failed = true;
        }
        out = null;
    }

    public synchronized void destroyCodec() { closeWriter(); }
}
