/*
 * Plain holder for a weight, count, enabled flag and id set.
 */
package com.zennolia.xsrmservice.route;

import java.util.Set;

public class Sample {
    public double weight = 0;
    public int count = 0;
    public boolean enabled = false;
    public Set<Integer> ids = null;
}
