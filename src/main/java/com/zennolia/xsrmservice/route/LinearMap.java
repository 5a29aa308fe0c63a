/*
 * Maps positions to values along the straight line through two (position, value) endpoints and
 * also holds range and index bookkeeping. computeSlope must run after the endpoints are set,
 * because interpolate reads the stored slope, which starts at 0.
 */
package com.zennolia.xsrmservice.route;

public class LinearMap {
    public int count;
    public double endPos = 0.0d;
    public double endValue = 0.0d;
    public double maxValue = 0.0d;
    public double minValue = 0.0d;
    public double startPos = 0.0d;
    public double startValue = 0.0d;
    public long timestamp = 0;
    public int startIndex = 0;
    public int endIndex = 0;
    private double slope = 0.0d;

    public double interpolate(double position) {
        return this.startValue + ((position - this.startPos) * this.slope);
    }

    /**
     * Equal start and end positions give an infinite or NaN slope, since dividing doubles by zero
     * does not throw.
     */
    public void computeSlope() {
        this.slope = (this.endValue - this.startValue) / (this.endPos - this.startPos);
    }
}
