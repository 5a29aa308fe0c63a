package com.zennolia.xsrmservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A board that follows the finger when dragged by a part its children leave free, kept inside its
 * parent; width and height are its current size.
 */
public class MovingView extends RelativeLayout {
    private int width;
    private int height;
    private float lastX;
    private float lastY;

    public MovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = getX() + event.getRawX() - lastX;
                float y = getY() + event.getRawY() - lastY;
                View parent = (View) getParent();
                if (parent != null) {
                    x = Math.max(0, Math.min(x, parent.getWidth() - width));
                    y = Math.max(0, Math.min(y, parent.getHeight() - height));
                }
                setX(x);
                setY(y);
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
