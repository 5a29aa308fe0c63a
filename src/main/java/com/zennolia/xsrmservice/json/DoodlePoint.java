/*
 * Holds an int i and float fields x and y, all starting at zero.
 */
package com.zennolia.xsrmservice.json;

public class DoodlePoint {
    public int i;
    public float x;
    public float y;
}
