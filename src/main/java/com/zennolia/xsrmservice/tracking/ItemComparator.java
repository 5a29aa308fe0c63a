/*
 * Orders Track objects by the frame of their first measurement, and on equal frames by measurement
 * count, smaller first. As a raw Comparator, it fails the cast on anything that is not a Track.
 */
package com.zennolia.xsrmservice.tracking;

import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.Track;

import java.util.Comparator;

class ItemComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Track ts1 = (Track) o1;
        Track ts2 = (Track) o2;
        Measurement f1 = ts1.first();
        Measurement f2 = ts2.first();
        if (f1.frame != f2.frame)
            return f1.frame - f2.frame;

        return ts1.measurements.size() - ts2.measurements.size();
    
    }
}
