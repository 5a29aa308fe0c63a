package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds neighbouring nodes by horizontal position.
 */
public class NodeSearcher {

    public List<ChartSeries> items = new ArrayList<>();

    List<ChartSeries> pending = new ArrayList<>(), finished = new ArrayList<>();

    /**
     * Locate the first node whose left edge lies after the specified position.
     *
     * @param position The horizontal position.
     * @param _index  The rank a node must exceed, or -1 to ignore ranks.
     * @param candidates The nodes to search.
     * @return The next item after the specified position, or null if nothing is found.
     */
    protected ChartSeries findNext(double position, int _index, List<ChartSeries> candidates) {
        // Returns the first match in list order, so it is the nearest only if candidates are
        // sorted by left edge. A left edge equal to position does not match.
        int count = candidates.size();
        if (_index != -1) {
            for (int i = 0; i < count; i++) {
                ChartSeries t = candidates.get(i);
                BoundingBox bounds = t.bounds;
                // With a rank limit, nodes of rank up to and including _index are passed over.
                if (t.rank <= _index) continue;
                if (bounds.left > position)
                    return t;
            }
        } else {
            for (int i = 0; i < count; i++) {
                ChartSeries t = candidates.get(i);
                BoundingBox bounds = t.bounds;
                if (bounds.left > position)
                    return t;
            }
        }
        return null;
    }

    /**
     * Locate the last node whose right edge lies before the specified position.
     *
     * @param position The horizontal position.
     * @param _index  The rank a node must stay below, or -1 to ignore ranks.
     * @param candidates The nodes to search.
     * @return The previous item before the specified position, or null if nothing is found.
     */
    protected ChartSeries findPrevious(double position, int _index, List<ChartSeries> candidates) {
        // Scans from the end, so it is the nearest only if candidates are sorted. A right edge
        // equal to position does not match.
        if (_index != -1) {
            int count = candidates.size();
            for (int i = count - 1; i >= 0; i--) {
                ChartSeries t = candidates.get(i);
                BoundingBox bounds = t.bounds;
                // Nodes of rank _index or higher are passed over. Because -1 means no limit, a
                // limit of -1 cannot be asked for.
                if (t.rank >= _index) continue;
                if (bounds.right < position)
                    return t;
            }
        } else {
            int count = candidates.size();
            for (int i = count - 1; i >= 0; i--) {
                ChartSeries t = candidates.get(i);
                BoundingBox bounds = t.bounds;
                if (bounds.right < position)
                    return t;
            }
        }
        return null;
    }
}
