package com.zennolia.xsrmservice.holy.guide;

import android.view.View;

/**
 * Builds a {@link HandGuide} that dims the screen except for a rounded window over one view.
 */
public class HandGuideBuilder {
    View targetView;
    int alpha;
    int cornerRadius;
    int padding;

    /**
     * The view left uncovered.
     */
    public HandGuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    /**
     * Opacity of the dark cover, 0 (none) to 255 (black).
     */
    public HandGuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * Corner radius of the uncovered window, in px.
     */
    public HandGuideBuilder setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    /**
     * Space left uncovered around the target view on each side, in px.
     */
    public HandGuideBuilder setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public HandGuide create() {
        return new HandGuide(this);
    }
}
