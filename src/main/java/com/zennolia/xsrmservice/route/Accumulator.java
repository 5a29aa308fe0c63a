/*
 * Holds a running sum, sum of squares, min, max, count and weight; reset zeroes count, sum, sum of
 * squares and min.
 */
package com.zennolia.xsrmservice.route;

public class Accumulator {
    public double sum = 0.0d;
    public double sumSquares = 0.0d;
    public double minValue = 0.0d;
    public double maxValue = 0.0d;
    public int count = 0;
    public double weight = 0.0d;

    public void reset() {
        this.count = 0;
        this.sum = 0.0d;
        this.sumSquares = 0.0d;
        this.minValue = 0.0d;
    }
}
