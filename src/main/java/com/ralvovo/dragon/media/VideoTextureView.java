/*
 * drawFrame may be called for each decoded frame. It stores the bitmap for getFrame, paints it
 * letterboxed on black through lockCanvas, and notices when the frame size changes. reportLayout
 * runs after a size change or a frame-size change. It tells the listener the view size and the
 * fitted picture size, skipping repeats of the last report.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Shows video frames, fitted inside the view with their aspect ratio kept. A listener is told the
 * view size and the fitted picture size whenever either changes.
 */
public class VideoTextureView extends TextureView {
    public interface LayoutListener {
        void onLayoutChanged(String agentUid, int width, int height, int widthOfImage, int heightOfImage);
    }

    private LayoutListener layoutListener;
    private String agentUid;
    private volatile Bitmap frame;
    private int frameWidth, frameHeight;
    /**
     * Starting at −1 ensures the first real layout is always reported.
     */
    private int reportedW = -1, reportedH = -1, reportedPicW = -1, reportedPicH = -1;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutListener(String agentUid, LayoutListener listener) {
        this.agentUid = agentUid;
        this.layoutListener = listener;
    }

    /** The frame last drawn; null when the view is blank. */
    public Bitmap getFrame() {
        return frame;
    }

    /** Draws the frame, or clears the view for null. keyFrame: a frame has been shown on this stream. */
    public void drawFrame(Bitmap bitmap, boolean keyFrame) {
        frame = bitmap;
        // A null bitmap leaves the known frame size as it was, so the layout report does not
        // change.
        if (bitmap != null && (bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight)) {
            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
            // post() moves the report onto the UI thread, so a size change seen during drawing is
            // reported there.
            post(this::reportLayout);
        }
        // Before the surface exists, the frame is still recorded for getFrame but nothing is
        // painted.
        if (!isAvailable()) return;
        Canvas canvas = lockCanvas();
        if (canvas == null) return;
        try {
            canvas.drawColor(Color.BLACK);
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, fit(getWidth(), getHeight()), null);
            }
        } finally {
            // The canvas is always handed back, even if drawing throws.
            unlockCanvasAndPost(canvas);
        }
    }

    private Rect fit(int w, int h) {
        // While either size is unknown, the picture fills the whole view.
        if (frameWidth <= 0 || frameHeight <= 0 || w <= 0 || h <= 0) return new Rect(0, 0, w, h);
        // Fits the width first, then the height if the picture is too tall. A 640 × 480 frame in a
        // 1080 × 1920 view gives 1080 × 810 at top 555. In a 1920 × 1080 view, the height 1440 is
        // too tall, so the picture becomes 1440 × 1080 at left 240.
        int pw = w, ph = frameHeight * w / frameWidth;
        if (ph > h) {
            ph = h;
            pw = frameWidth * h / frameHeight;
        }
        int left = (w - pw) / 2, top = (h - ph) / 2;
        return new Rect(left, top, left + pw, top + ph);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reportLayout();
    }

    private void reportLayout() {
        int w = getWidth(), h = getHeight();
        // Nothing is reported until a listener is set, the view has a size, and a frame has given
        // the picture size.
        if (layoutListener == null || w <= 0 || h <= 0 || frameWidth <= 0) return;
        Rect r = fit(w, h);
        // The listener is called only when one of the four numbers differs from the last report.
        if (w == reportedW && h == reportedH && r.width() == reportedPicW && r.height() == reportedPicH) return;
        reportedW = w;
        reportedH = h;
        reportedPicW = r.width();
        reportedPicH = r.height();
        layoutListener.onLayoutChanged(agentUid, w, h, r.width(), r.height());
    }
}
