// Stand-in for the android-spinnerwheel library: a wheel of adapter items with a current item, optionally cyclic;
// dragging moves it item by item and tells the scrolling and changing listeners.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

public abstract class AbstractWheel extends View {
    private static final int VISIBLE = 3;
    private AbstractWheelTextAdapter adapter;
    private int current;
    private boolean cyclic;
    private float downY;
    private int dragged;
    private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        if (current >= count()) current = Math.max(0, count() - 1);
        invalidate();
    }

    private int count() { return adapter == null ? 0 : adapter.getItemsCount(); }

    public int getCurrentItem() { return current; }

    /** Moves to the item; out of range wraps on a cyclic wheel and is ignored otherwise. */
    public void setCurrentItem(int index) {
        int n = count();
        if (n == 0) return;
        if (index < 0 || index >= n) {
            if (!cyclic) return;
            index = ((index % n) + n) % n;
        }
        if (index == current) return;
        int old = current;
        current = index;
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) l.onChanged(this, old, current);
        invalidate();
    }

    public void setCyclic(boolean cyclic) { this.cyclic = cyclic; }

    public void addScrollingListener(OnWheelScrollListener l) { scrollingListeners.add(l); }

    public void addChangingListener(OnWheelChangedListener l) { changingListeners.add(l); }

    /** One scroll of the given number of items (negative goes up), as a finished drag would do. */
    public void scroll(int items) {
        for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingStarted(this);
        int n = count();
        int target = current + items;
        if (!cyclic && n > 0) target = Math.max(0, Math.min(n - 1, target));
        setCurrentItem(target);
        for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingFinished(this);
    }

    private int itemHeight() { return Math.max(1, getHeight() / VISIBLE); }

    /**
     * Dragging steps whole items each time the finger passes an item height, with no fling,
     * animation or settling to an item. The library's wheel scrolls smoothly and can fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || adapter == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                dragged = 0;
                for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingStarted(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((downY - e.getY()) / itemHeight());
                if (steps != dragged) {
                    int target = current + steps - dragged;
                    if (!cyclic) target = Math.max(0, Math.min(count() - 1, target));
                    setCurrentItem(target);
                    dragged = steps;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingFinished(this);
                return true;
        }
        return false;
    }

    /** Draws the current item in the middle with its neighbours above and below. */
    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        if (n == 0 || getWidth() == 0) return;
        int h = itemHeight();
        LinearLayout parent = new LinearLayout(getContext());
        for (int row = 0; row < VISIBLE; row++) {
            int index = current + row - VISIBLE / 2;
            if (cyclic) index = ((index % n) + n) % n;
            if (index < 0 || index >= n) continue;
            View item = adapter.getItem(index, null, parent);
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), h);
            item.setAlpha(index == current ? 1f : 0.4f);
            canvas.save();
            canvas.translate(0, row * h);
            item.draw(canvas);
            canvas.restore();
        }
    }
}
