/*
 * One shared cache keyed by stream. getPixels reuses an int buffer of width × height and copies
 * the stream's latest decoded pixels into it. getBitmap reuses an ARGB_8888 bitmap of the same
 * size. Both methods hand out the cached objects themselves, not copies.
 */
package com.ralvovo.dragon.media;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import sdk.client.core.PlaybackControl;

/**
 * Pixel buffers and bitmaps for raw video frames, one pair per stream and size. getPixels hands
 * out the buffer filled with the stream's last decoded frame.
 */
public class PixelCache {
    private static PixelCache instance;
    private final Map<String, int[]> pixels = new HashMap<>();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized PixelCache getInstance() {
        if (instance == null) instance = new PixelCache();
        return instance;
    }

    public synchronized int[] getPixels(String key, int width, int height) {
        int[] buf = pixels.get(key);
        // A buffer is created again only when the size changes. For example, 640 × 480 needs
        // 307200 ints.
        if (buf == null || buf.length != width * height) {
            buf = new int[width * height];
            pixels.put(key, buf);
        }
        int[] decoded = PlaybackControl.getDecodedPixels(key);
        // If nothing is decoded yet, or the size differs, the buffer keeps its previous content. A
        // freshly created buffer is all zeros.
        if (decoded != null && decoded.length == buf.length) System.arraycopy(decoded, 0, buf, 0, buf.length);
        return buf;
    }

    public synchronized Bitmap getBitmap(String key, int width, int height) {
        // A non-positive size returns null and leaves the cache unchanged.
        if (width <= 0 || height <= 0) return null;
        Bitmap bmp = bitmaps.get(key);
        // A recycled bitmap, or one of a different size, is replaced. Otherwise later calls get
        // the same instance.
        if (bmp == null || bmp.isRecycled() || bmp.getWidth() != width || bmp.getHeight() != height) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmaps.put(key, bmp);
        }
        return bmp;
    }
}
