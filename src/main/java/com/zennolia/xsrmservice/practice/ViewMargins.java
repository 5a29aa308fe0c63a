package com.zennolia.xsrmservice.practice;

/**
 * Every margin starts at -1, which no real margin of zero or more can equal; ratio starts at 1.
 */
public class ViewMargins {

    public int left = -1;
    public int top = -1;
    public int right = -1;
    public double ratio = 1;
    // image ids of a registered view's off, on and disabled states; a negative disabled id means none
    public int normalRes;
    public int selectedRes;
    public int disabledRes = -1;
    
}
