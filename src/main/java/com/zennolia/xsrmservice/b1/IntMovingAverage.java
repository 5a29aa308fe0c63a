/*
 * Integer version of the moving average, plus addDelta, which reports the change across the window
 * instead of its mean; both methods share one buffer, index and filled flag.
 */
package com.zennolia.xsrmservice.b1;

public class IntMovingAverage {
    private int[] samples = null;
    private int index = 0;
    private int windowSize = 0;
    private int sum = 0;
    private boolean filled = false;
    public int average;

    public IntMovingAverage(int windowSize) {
        this.windowSize = windowSize;
        samples = new int[windowSize];
    }

    public boolean add(int sample) {
        if(filled) {
            sum = sum - samples[index];
            samples[index] = sample;
            sum = sum + sample;
            index++;
            // Integer division truncates, so window 3 with sum 11 gives 3.
            average = sum / windowSize;
        }
        else {
            samples[index] = sample;
            sum = sum + sample;
            index++;
            if(index == windowSize) {
                filled = true;
            }
            if(filled) {
                average = sum / windowSize;
            }
        }

        if(index == windowSize) {
            index = 0;
        }

        return filled;
    }

    /**
     * Leaves sum unchanged, so add's running total does not account for samples stored through
     * this method.
     */
    public boolean addDelta(int sample) {
        if(filled) {
            samples[index] = sample;
            index++;
            if(index == windowSize) {
                index = 0;
            }
            // After the advance, index points at the oldest stored sample, so average is the
            // newest sample minus the one windowSize-1 steps back; window 3 fed 10,20,30 gives
            // 30-10 = 20.
            average = sample - samples[index];
        }
        else {
            samples[index] = sample;
            index++;
            if(index == windowSize) {
                index = 0;
                filled = true;
            }
            if(filled) {
                average = sample - samples[index];
            }
        }

        return filled;
    }
}
