package com.ralvovo.dragon.replay.listener;

import androidx.viewpager.widget.ViewPager;

/** A page-change listener that only reports the selected page through onPageChanged. */
public abstract class SimplePageListener implements ViewPager.OnPageChangeListener {
    public void onPageChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
