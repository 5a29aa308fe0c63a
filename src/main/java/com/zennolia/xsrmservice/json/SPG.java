/*
 * Holds doubles sm and tm, both starting at -1.
 */
package com.zennolia.xsrmservice.json;

public class SPG {

    public double sm;

    public double tm;

    public SPG() {
        this.sm = -1;
        this.tm = -1;
    }
}
