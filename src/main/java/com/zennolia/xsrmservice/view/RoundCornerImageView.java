package com.zennolia.xsrmservice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose background and image are clipped to a rounded rectangle.
 */
public class RoundCornerImageView extends ImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Corner radius in dp; 0 draws square corners.
     */
    public void setRadiusDp(float radiusDp) {
        this.radius = radiusDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (radius <= 0) {
            super.draw(canvas);
            return;
        }
        // A bar narrower than two radii gets corners of half its size, so it stays a pill.
        bounds.set(0, 0, getWidth(), getHeight());
        float r = Math.min(radius, Math.min(getWidth(), getHeight()) / 2f);
        clipPath.reset();
        clipPath.addRoundRect(bounds, r, r, Path.Direction.CW);
        int count = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
