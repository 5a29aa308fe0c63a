/*
 * Holds three ints, a float, a string and a DoodlePoint list that starts null.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

public class DoodleAction {
    public int t;
    public int p;
    public int pc;
    public float pw;
    public String ud;
    public List<DoodlePoint> pl;
}
