package com.zennolia.xsrmservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of the score row that tells one listener of every scroll change, with
 * the view itself as the source.
 */
public class XSScoreHorizontalScrollView extends HorizontalScrollView {

    public interface ScoreScrollChangedListener {
        void onScrollChanged(View v, int scrollX, int scrollY, int oldX, int oldY);
    }

    private ScoreScrollChangedListener listener;

    public XSScoreHorizontalScrollView(Context context) {
        super(context);
    }

    public XSScoreHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the previous listener; null stops the reports.
     */
    public void setXSOnScrollChangedListener(ScoreScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {
        super.onScrollChanged(scrollX, scrollY, oldX, oldY);
        if (listener != null) {
            listener.onScrollChanged(this, scrollX, scrollY, oldX, oldY);
        }
    }
}
