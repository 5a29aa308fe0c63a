package com.zennolia.xsrmservice;

/**
 * A ball position of the solo cursor: the measure it stands in.
 */
public class BallPosition {
    public int measureIndex;
}
