/*
 * Builds a custom title bar by inflating a layout into this RelativeLayout and wiring a home view
 * and a row of item views to one listener. Items are added at runtime as ImageViews that draw
 * their label text over a shared background image. Each item's click reports the index it had when
 * added. The enable and visibility setters find items through getItem, so an index out of range is
 * ignored. The listener is read at click time, so it can be set or replaced after items exist.
 */
package com.ralvovo.dragon.actionbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovo.dragon.R;

import java.util.ArrayList;

/**
 * The app's own title bar: a home (back) button, a title and items on the right. The listener
 * gets -1 for home and the item index (0 = the first item added) for an item.
 */
public class ActionBar extends RelativeLayout {
    public interface OnActionBarListener {
        void onActionBarItemClick(int index);
    }

    private final TextView titleView;
    private final View homeView;
    private final LinearLayout itemLayout;
    private final ArrayList<ActionBarItem> items = new ArrayList<>();
    private OnActionBarListener listener;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.actionbar, this, true);
        // mutate() gives this bar its own drawable state, so changing its background does not
        // change other views that load the same drawable.
        setBackground(getResources().getDrawable(R.drawable.actionbar_background, null).mutate());
        titleView = findViewById(R.id.actionbar_title);
        homeView = findViewById(R.id.actionbar_home);
        itemLayout = findViewById(R.id.actionbar_items);
        // Home reports -1, which cannot clash with item indexes because those start at 0; with no
        // listener set the click is dropped.
        homeView.setOnClickListener(v -> {
            if (listener != null) listener.onActionBarItemClick(-1);
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        this.listener = listener;
    }

    /** Adds an item on the right; its index is the number of items added before it. */
    public void addItem(ActionBarItem.ActionBarIcon icon, int idRes) {
        // The index is taken before the add, so the first item gets 0 and the second 1. Nothing in
        // this class removes items, so an index stays tied to one view.
        final int index = items.size();
        final String label = getResources().getString(labelOf(icon));
        ImageView view = new ImageView(getContext()) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The label is drawn after the image, on top of it: white when enabled, grey when
                // disabled.
                paint.setColor(isEnabled() ? 0xFFFFFFFF : 0xFF9E9E9E);
                // 12 sp, so the label follows the user's font scale.
                paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
                paint.setTextAlign(Paint.Align.CENTER);
                // Baseline = centre − (descent + ascent) / 2; ascent is negative, so with ascent
                // −11 and descent 3 the baseline sits 4 px below centre and the glyphs look
                // centred.
                canvas.drawText(label, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
        };
        view.setId(idRes);
        view.setImageResource(R.drawable.actionbar_item);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setContentDescription(label);
        int size = getResources().getDimensionPixelSize(R.dimen.actionbar_item_width);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.actionbar_item_margin);
        itemLayout.addView(view, lp);
        view.setOnClickListener(v -> {
            // The enabled check keeps a disabled item from reporting its index.
            if (listener != null && v.isEnabled()) listener.onActionBarItemClick(index);
        });
        // Stored in add order, so the list position equals the index the click lambda captured.
        items.add(new ActionBarItem(idRes, view));
    }

    /** The item at that index, or null when there is none. */
    public ActionBarItem getItem(int index) {
        // Callers get null for a negative index or one past the last item, so they must check.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setItemEnabled(int index, boolean enabled) {
        ActionBarItem item = getItem(index);
        if (item != null) {
            item.getView().setEnabled(enabled);
            // Disabled items are also dimmed to 40% alpha; invalidate makes onDraw run again and
            // repaint the label grey or white.
            item.getView().setAlpha(enabled ? 1f : 0.4f);
            item.getView().invalidate();
        }
    }

    public void setItemVisible(int index, boolean visible) {
        ActionBarItem item = getItem(index);
        if (item != null) {
            // GONE frees the item's space, so later items shift; home uses INVISIBLE and keeps its
            // space.
            item.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setHomeVisible(boolean visible) {
        homeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private static int labelOf(ActionBarItem.ActionBarIcon icon) {
        switch (icon) {
            case Add: return R.string.actionbar_add;
            case Check: return R.string.actionbar_check;
            case Edit: return R.string.actionbar_edit;
            case Share: return R.string.actionbar_share;
            case Siren: return R.string.actionbar_siren;
            case StopSiren: return R.string.actionbar_stop_siren;
            // Of the enum's values, only SwitchCamera reaches here. A null icon makes the switch
            // throw NullPointerException.
            default: return R.string.actionbar_switch_camera;
        }
    }
}
