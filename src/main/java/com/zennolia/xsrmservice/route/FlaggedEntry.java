/*
 * Extends Sample with one extra numeric value and three flags that all start false.
 */
package com.zennolia.xsrmservice.route;

public class FlaggedEntry extends Sample {
    public double extraValue = 0.0;
    public boolean isMarked = false;
    public boolean isLocked = false;
    public boolean isHidden = false;
}
