package com.ralvovo.dragon.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/** Size helpers for screens laid out as fractions of the display. */
public final class UiUtils {
    private UiUtils() {
    }

    /** False for null and for a number that is not positive. */
    public static boolean isValid(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() > 0;
        }
        return true;
    }

    /** The display height without the status bar. */
    public static int getContentHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = frame.height();
        return height > 0 ? height : activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** A ratio stored as a float or fraction resource. */
    public static float getRatio(Context context, int dimenRes) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(dimenRes, value, true);
        if (value.type == TypedValue.TYPE_FRACTION) {
            return value.getFraction(1f, 1f);
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return value.getDimension(context.getResources().getDisplayMetrics());
        }
        return value.getFloat();
    }

    /** Sets the view's size and, where its parent allows, its margins. */
    public static void setSize(View view, int width, int height, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(width, height);
        }
        lp.width = width;
        lp.height = height;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
        }
        view.setLayoutParams(lp);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
