/*
 * Holds short samples with a count and read and write indices; capacity defaults to 2400.
 */
package com.zennolia.xsrmservice.route;

public class SampleBuffer {
    public short[] samples = null;
    public int count = 0;
    public int capacity = 2400;
    public int writeIndex;
    public int readIndex;
}
