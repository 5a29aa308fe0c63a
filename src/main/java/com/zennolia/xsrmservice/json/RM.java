/*
 * Holds five ints and two integer lists, lm and rm, that start null.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

public class RM {
    public int t;
    public int b1;
    public int b2;
    public int d1;
    public int d2;
    public List<Integer> lm;
    public List<Integer> rm;
}
