package com.zennolia.xsrmservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Vertical scroll view that tells one listener of every scroll change, with the view itself as
 * the source.
 */
public class XSScrollView extends ScrollView {

    public interface ScrollChangedListener {
        void onScrollChanged3(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private ScrollChangedListener listener;

    public XSScrollView(Context context) {
        super(context);
    }

    public XSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the previous listener; null stops the reports.
     */
    public void setXSOnScrollChangedListener(ScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (listener != null) {
            listener.onScrollChanged3(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
