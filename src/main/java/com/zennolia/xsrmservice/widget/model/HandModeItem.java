package com.zennolia.xsrmservice.widget.model;

import com.zennolia.xsrmservice.route.Record;

/**
 * One row of the hand-mode popup: a phrase title with the practice item of each hand that the
 * phrase has (null where it has none), which of them are shown and selected, and whether the row
 * is expanded.
 */
public class HandModeItem {
    public String title;
    public boolean showRight;
    public boolean showLeft;
    public boolean showBoth;
    public boolean rightSelected;
    public boolean leftSelected;
    public boolean bothSelected;
    public boolean expanded;
    public Record rightRecord;
    public Record leftRecord;
    public Record bothRecord;
}
