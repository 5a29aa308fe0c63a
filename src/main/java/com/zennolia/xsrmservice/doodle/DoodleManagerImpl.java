package com.zennolia.xsrmservice.doodle;

import java.lang.ref.WeakReference;

/**
 * 笔迹数据管理
 */

public class DoodleManagerImpl extends DoodleManager{
    /**
     * Set at creation and cleared by detachListener.
     */
    private StrokeListener listener;

    /**
     * The layout whose strokes are submitted here; held weakly, like the screens that own it.
     */
    private WeakReference<DoodleLayout> doodleLayout;

    DoodleManagerImpl(StrokeListener listener){
        this.listener = listener;
    }

    /**
     * Call only while a listener is attached; detachListener leaves it null.
     */
    @Override
    public void submit(DoodleStroke stroke) {
        listener.onStroke(stroke);
    }

    public void setDoodleLayout(WeakReference<DoodleLayout> layout) {
        doodleLayout = layout;
    }

    public void setDoodleLayout(DoodleLayout layout) {
        setDoodleLayout(new WeakReference<DoodleLayout>(layout));
    }

    @Override
    protected void detachListener() {
        listener = null;
    }
}
