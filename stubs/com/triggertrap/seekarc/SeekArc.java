// Stand-in for the SeekArc library (the app's fork): an arc slider over a temperature range with a
// lower (cool) and an upper (heat) setpoint thumb and the current reading marked on the arc.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, double value, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final float START = 135f, SWEEP = 270f;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnSeekArcChangeListener listener;
    private int min = 0, max = 100, lRestriction = 100, rRestriction = 0, interval = 1, current;
    private double cool, heat;
    private float coolAngle, heatAngle, currentAngle;
    private boolean sensorMode;
    private int dragging;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(8 * d);
        track.setColor(0xFFCFD8DC);
        band.setStyle(Paint.Style.STROKE);
        band.setStrokeWidth(8 * d);
        updateThumbs();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) { listener = l; }
    public void setMinValue(int v) { min = v; }
    public void setMaxValue(int v) { max = v; }
    /** The highest value the lower (cool) thumb may take. */
    public void setLrestriction(int v) { lRestriction = v; }
    /** The lowest value the upper (heat) thumb may take. */
    public void setRrestriction(int v) { rRestriction = v; }
    public void setInterval(int v) { interval = Math.max(1, v); }
    public void setCurrentTemperature(int v) { current = v; }
    public void setCoolRestriction(int v) { cool = v; }
    public void setHeatRestriction(int v) { heat = v; }
    public double getCoolRestriction() { return cool; }
    public double getHeatRestriction() { return heat; }
    /** Sensor mode marks the alert zones outside the two thumbs; otherwise the band between them. */
    public void setSensorMode(boolean on) { sensorMode = on; }

    /** Recomputes the thumb and reading positions from the values set. */
    public void updateThumbs() {
        coolAngle = angleOf(cool);
        heatAngle = angleOf(heat);
        currentAngle = angleOf(current);
    }

    private float angleOf(double v) {
        if (max <= min) return START;
        double c = Math.max(min, Math.min(max, v));
        return (float) (START + SWEEP * (c - min) / (max - min));
    }

    /** The value under a touch point, snapped to the interval. */
    private double valueAt(float x, float y) {
        double a = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        double rel = ((a - START) % 360 + 360) % 360;
        if (rel > SWEEP) rel = rel - SWEEP < (360 - SWEEP) / 2 ? SWEEP : 0;
        double v = min + rel / SWEEP * (max - min);
        return min + Math.round((v - min) / interval) * interval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                double v = valueAt(e.getX(), e.getY());
                dragging = Math.abs(v - cool) <= Math.abs(v - heat) ? 1 : 2;
                if (listener != null) listener.onStartTrackingTouch(this);
                move(v);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(valueAt(e.getX(), e.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return false;
        }
    }

    private void move(double v) {
        if (dragging == 1) cool = v = Math.min(Math.min(v, lRestriction), heat);
        else if (dragging == 2) heat = v = Math.max(Math.max(v, rRestriction), cool);
        else return;
        updateThumbs();
        invalidate();
        if (listener != null) listener.onProgressChanged(this, v, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f - track.getStrokeWidth() * 2;
        if (r <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, START, SWEEP, false, track);
        if (sensorMode) {
            band.setColor(0xFF1E88E5);
            canvas.drawArc(oval, START, coolAngle - START, false, band);
            band.setColor(0xFFE53935);
            canvas.drawArc(oval, heatAngle, START + SWEEP - heatAngle, false, band);
        } else {
            band.setColor(0xFF43A047);
            canvas.drawArc(oval, coolAngle, heatAngle - coolAngle, false, band);
        }
        dot(canvas, cx, cy, r, coolAngle, 0xFF1E88E5, 1f);
        dot(canvas, cx, cy, r, heatAngle, 0xFFE53935, 1f);
        dot(canvas, cx, cy, r, currentAngle, 0xFF212121, 0.5f);
    }

    private void dot(Canvas c, float cx, float cy, float r, float angle, int color, float scale) {
        thumb.setColor(color);
        double a = Math.toRadians(angle);
        c.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), track.getStrokeWidth() * scale, thumb);
    }
}
