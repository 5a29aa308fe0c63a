/*
 * Wraps an int-keyed SparseArray of ClipRegion values, with a static field for a shared instance.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

public class SpanCache {      
    SparseArray<ClipRegion> cache;
    static SpanCache instance;

    public SpanCache () {
        cache = new SparseArray<ClipRegion>();    
    }    
}
