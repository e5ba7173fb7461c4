package com.ralvovo.dragon.media;

import android.view.MotionEvent;

/** Gestures on a live video page. */
public interface VideoEventListener {
    void onSingleTapUp(MotionEvent event);
}
