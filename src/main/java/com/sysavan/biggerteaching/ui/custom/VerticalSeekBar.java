/*
 * Turns a horizontal SeekBar upright: width and height are swapped when measuring and sizing, the
 * canvas is rotated before the stock drawing, and touches are mapped to progress by their height
 * above the bottom padding. Each progress change re-runs onSizeChanged so the superclass lays the
 * thumb out again in the swapped frame.
 */
package com.sysavan.biggerteaching.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar standing upright: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h and w swapped makes the superclass lay its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back to give the
        // tall shape.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // The -90 rotation turns the drawing upward and off the top; shifting by the height brings
        // it back, with 0 at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                // Example: height 200, no padding, touch at y 50 gives fromBottom 150 and, with
                // max 100, progress 75; zero height gives 0.
                int progress = height > 0 ? Math.round(getMax() * fromBottom / height) : 0;
                // Touches above the top or below the bottom clamp to max or 0.
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        // True keeps the move and up events coming after the down.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
