/*
 * Holds the settings of a HandGuideBuilder and puts one full-size CoverView over
 * android.R.id.content of an activity. The cover reads those settings when it draws, so one guide
 * keeps at most one cover on screen at a time.
 */
package com.zennolia.xsrmservice.holy.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Guide cover over an activity's content: the screen is dimmed except for a rounded window over
 * the target view. It draws only, so touches still reach the views below.
 */
public class HandGuide {
    /**
     * This is the builder itself, not a copy. Later setter calls on it change the target, padding
     * and radius of the next draw. Alpha is read only when a cover is made.
     */
    private final HandGuideBuilder options;
    private CoverView cover;

    HandGuide(HandGuideBuilder options) {
        this.options = options;
    }

    /**
     * Adds the cover to the activity's content; a guide already shown is moved there.
     */
    public void show(Activity activity) {
        // Called first so that a second show does not leave the old cover on screen.
        dismiss();
        ViewGroup content = activity.findViewById(android.R.id.content);
        cover = new CoverView(activity);
        content.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        // The parent may be null if the cover was never added or was already removed.
        if (cover != null && cover.getParent() != null) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
        cover = null;
    }

    final class CoverView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF window = new RectF();

        CoverView(Context context) {
            super(context);
            paint.setColor(Color.argb(options.alpha, 0, 0, 0));
            // With even-odd fill, the rounded rectangle inside the full rectangle is filled twice,
            // which leaves it as a clear hole.
            path.setFillType(Path.FillType.EVEN_ODD);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The path is built again on each draw, so the window follows the target's current
            // place and size.
            path.reset();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            View target = options.targetView;
            // If the target is null or not shown, no hole is cut and the whole cover is dark.
            if (target != null && target.isShown()) {
                int[] own = new int[2];
                int[] at = new int[2];
                getLocationInWindow(own);
                target.getLocationInWindow(at);
                // Both locations are in window coordinates, so subtracting the cover's own
                // position gives the cover's coordinates. For example, a target at (100, 300), a
                // cover at (0, 80) and padding 10 give left 90 and top 210.
                float left = at[0] - own[0] - options.padding;
                float top = at[1] - own[1] - options.padding;
                window.set(left, top, left + target.getWidth() + 2 * options.padding,
                        top + target.getHeight() + 2 * options.padding);
                path.addRoundRect(window, options.cornerRadius, options.cornerRadius, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }
}
