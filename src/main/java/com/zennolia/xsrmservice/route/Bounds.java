/*
 * Int holder that ViewUtils.buildMeasureBounds fills and returns.
 */
package com.zennolia.xsrmservice.route;

public class Bounds {

    public int leadInSamples;
    public int bodySamples;
    public int beat;
    public int right;
    public int left;
}
