package com.ralvovo.dragon.media;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Touch on a video page: a single tap goes to the listener, with the event's position in the
 * page. Swipes are left to the pager, which intercepts them itself.
 */
public class VideoTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public VideoTouchListener(VideoEventListener listener, RelativeLayout outerLayout, TextureView videoView, int mode,
                              ViewPager pager) {
        detector = new GestureDetector(videoView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onSingleTapUp(MotionEvent.obtain(e));
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
