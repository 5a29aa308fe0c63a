/*
 * Keeps a running mean of the last windowSize doubles in a circular buffer, adjusting the sum by
 * the one changed slot on each call instead of re-adding the window.
 */
package com.zennolia.xsrmservice.b1;

public class DoubleMovingAverage {
    private double[] samples = null;
    private int index = 0;
    private int windowSize = 0;
    private double sum = 0;
    private boolean filled = false;
    public double average;

    public DoubleMovingAverage(int windowSize) {
        this.windowSize = windowSize;
        samples = new double[windowSize];
    }

    public boolean add(double sample) {
        if(filled) {
            // Subtracting the slot being overwritten keeps sum equal to the window total; window 3
            // holding 1,2,3, then adding 6, gives sum 11 and average 3.67.
            sum = sum - samples[index];
            samples[index] = sample;
            sum = sum + sample;
            index++;
            average = sum / windowSize;
        }
        else {
            samples[index] = sample;
            sum = sum + sample;
            index++;
            if(index == windowSize) {
                filled = true;
            }
            // Until the window first fills, average keeps its earlier value, which starts at 0.
            if(filled) {
                average = sum / windowSize;
            }
        }

        if(index == windowSize) {
            index = 0;
        }

        return filled;
    }
}
