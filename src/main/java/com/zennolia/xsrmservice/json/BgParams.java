/*
 * Holds three ints and a string, all at Java defaults.
 */
package com.zennolia.xsrmservice.json;

public class BgParams {
    public int p;
    public int t;
    public int d;
    public String s;
}
