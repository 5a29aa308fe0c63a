package com.sysavan.biggerteaching.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The thumbnail strip: a RecyclerView whose flings run at half speed, so a swipe moves a few
 * pictures rather than the whole strip.
 */
public class PicSpeedRecycle extends RecyclerView {
    private static final double FLING_SCALE = 0.5;

    public PicSpeedRecycle(Context context) {
        super(context);
    }

    public PicSpeedRecycle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int) (velocityX * FLING_SCALE), (int) (velocityY * FLING_SCALE));
    }
}
