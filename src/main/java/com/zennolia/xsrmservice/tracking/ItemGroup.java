/*
 * Collects tracks and keeps totalSize as the running sum of their measurement counts; only add
 * updates that sum.
 */
package com.zennolia.xsrmservice.tracking;

import com.zennolia.xsrmservice.route.Track;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    public List<Track> items = new ArrayList<>();
    public int totalSize;

    public ItemGroup() {
        
    }

    public void add(Track ts) {
        items.add(ts);
        totalSize += ts.measurements.size();
    }
}
