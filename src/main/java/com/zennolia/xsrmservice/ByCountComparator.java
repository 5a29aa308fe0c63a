/*
 * Orders Track objects by measurement count, most first, breaking ties by the smaller diagonal.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.route.Track;

import java.util.Comparator;

class ByCountComparator implements Comparator {
    ByCountComparator(PracticeEngine2 engine) {
    }

    @Override
    public int compare(Object o, Object o1) {
        Track first = (Track) o;
        Track second = (Track) o1;
        // Counts of 5 and 3 give 3 - 5 = -2, so the five-measurement track sorts first.
        return first.measurements.size() != second.measurements.size() ? second.measurements.size() - first.measurements.size() : first.diagonal - second.diagonal;
    }
}
