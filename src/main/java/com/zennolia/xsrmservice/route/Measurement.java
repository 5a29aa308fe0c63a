/*
 * Describes one candidate match at a frame and step, built from up to two Sample objects, left and
 * right, each paired with a position. Score and penalty weigh each sample's position against its
 * count. setMatched and isChecked share the samples' enabled flags. isExactMatch and hasMismatch
 * compare which samples have a zero count against matchCount.
 */
package com.zennolia.xsrmservice.route;

public class Measurement {
    public int frame = -1;
    public int step = -1;
    public int leftPos = 0;
    public int rightPos = 0;
    public Sample left = null;
    public Sample right = null;
    public int matchCount = 0;
    public Track track = null;
    public boolean assigned = false;
    public boolean active = true;
    /**
     * -1 marks the score as not yet computed; once getScore fills it, later changes to positions
     * or samples are not reflected.
     */
    public double cachedScore = -1;
    public int skipCount;

    public void setMatched(boolean enabled) {
        Sample sample = this.left;
        if (sample != null) {
            sample.enabled = enabled;
        }
        Sample rightSample = this.right;
        if (rightSample != null) {
            rightSample.enabled = enabled;
        }
    }

    public boolean isChecked() {
        Sample sample = this.left;
        if (sample != null && !sample.enabled) {
            return false;
        }
        Sample rightSample = this.right;
        return rightSample == null || rightSample.enabled;
    }

    /**
     * Takes the weighted sum of (position - count) over the samples present and divides it by the
     * summed positions. Example: left weight 0.5, leftPos 3, count 1 and no right sample give 0.5
     * * 2 / 3 ≈ 0.33. Summed positions of 0 or less give 0.
     */
    public double getScore() {
        if (this.cachedScore == -1.0d) {
            int weighSum = 0;
            double scoreSum = 0.0d;
            Sample sample = this.left;
            if (sample != null) {
                double base = (double) 0.0f;
                double weight = sample.weight;
                int pos = this.leftPos;
                int count = sample.count;
                scoreSum = base + (weight * ((double) (pos - count)));
                weighSum = 0 + pos;
            }
            Sample rightSample = this.right;
            if (rightSample != null) {
                double weight = rightSample.weight;
                int pos = this.rightPos;
                int count = rightSample.count;
                scoreSum += weight * ((double) (pos - count));
                weighSum += pos;
            }
            if (weighSum <= 0) {
                this.cachedScore = 0.0d;
            } else {
                this.cachedScore = scoreSum / ((double) weighSum);
            }
        }
        return this.cachedScore;
    }

    /**
     * Uses the same weighted sum as getScore but does not divide it, then adjusts it by skipCount;
     * here the zero test uses the samples' counts, not their positions.
     */
    public double getPenalty() {
        Sample sample = this.left;
        int weighSum = 0;
        double result = (double) 0.0f;
        if (sample != null) {
            result += sample.weight * ((double) (this.leftPos - sample.count));
            weighSum = 0 + sample.count;
        }
        Sample rightSample = this.right;
        if (rightSample != null) {
            result += rightSample.weight * ((double) (this.rightPos - rightSample.count));
            weighSum += rightSample.count;
        }
        int skips = this.skipCount;
        // bonus when nothing was skipped and both counts are zero
        if (skips == 0 && weighSum == 0) {
            result += 0.15d;
        }
        // Each skip after the first costs 0.05 on top of 0.1, so skipCount 3 subtracts 2 * 0.05 +
        // 0.1 = 0.2.
        if (skips > 0) {
            skips--;
            result -= (((double) skips) * 0.05d) + 0.1d;
        }
        return result;
    }

    /**
     * Builds a code with 2 for a left sample of count 0 and 1 for a right sample of count 0, so
     * both together give 3, and compares it to matchCount; hasMismatch returns the opposite.
     */
    public boolean isExactMatch() {
        int flags = 0;
        if (this.left != null && this.left.count == 0) {
            flags = 0 + 2;
        }
        if (this.right != null && this.right.count == 0) {
            flags++;
        }
        return flags == this.matchCount;
    }

    public boolean hasMismatch() {
        int flags = 0;
        if (this.left != null && this.left.count == 0) {
            flags = 0 + 2;
        }
        if (this.right != null && this.right.count == 0) {
            flags++;
        }
        return flags != this.matchCount;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
