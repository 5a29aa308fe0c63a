package com.zennolia.xsrmservice.doodle;

/**
 * 笔迹数据管理
 */

public class DoodleManagerImpl extends DoodleManager{
    /**
     * Set at creation and cleared by detachListener.
     */
    private StrokeListener listener;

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

    @Override
    protected void detachListener() {
        listener = null;
    }
}
