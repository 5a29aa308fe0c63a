/*
 * Holds a DoodleAction list and an integer set, both null until assigned, plus three ints.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;
import java.util.Set;

public class DoodleData {
    public List<DoodleAction> da;
    public Set<Integer> ss;
    public int pi;  //默认 0
    public int bi;  //默认 0
    public int sw;  //默认 0
}
