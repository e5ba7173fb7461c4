/*
 * Used for the live video pages, where swiping between pages can be turned off while paging stays
 * under code control.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose swipe can be switched off; pages then change only through setCurrentItem. */
public class SingleVideoViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public SingleVideoViewPager(Context context) {
        super(context);
    }

    public SingleVideoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is disabled, the pager neither steals touches from its children nor handles
        // any itself. Taps still reach the page content.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
