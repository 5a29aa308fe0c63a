/*
 * Plain holder of first and last levels and codes, two counts and link states.
 */
package com.zennolia.xsrmservice.route;

import java.util.List;

public class Summary {
    public int firstLevel;
    public int lastLevel;
    public int firstCode;
    public int lastCode;
    public int spanCount;
    public int fillCount;
    public List<LinkState> items;
}
