/*
 * Keeps chart series in separate layer lists that SceneRenderer walks in turn, with lookup helpers
 * and a cache. Searches match on sortKey and depth/4, so depths 0 to 3 share a bucket. valueTable
 * is a two-level cache where the first value stored for a pair stays. registerGroup links each
 * series to a NoteHead in a Track, and createInfo follows that link back.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderLayers {
    List<ChartSeries> baseNodes = new ArrayList();
    List<ChartSeries> bottomNodes = new ArrayList();
    List<ChartSeries> sideNodes = new ArrayList();
    SparseArray<List<ChartSeries>> layeredNodes = new SparseArray();
    List<ChartSeries> topNodes = new ArrayList();
    List<ChartSeries> hiddenNodes = new ArrayList();
    List<ChartSeries> extraNodes = new ArrayList();
    List<ChartSeries> primaryNodes = new ArrayList();
    List<ChartSeries> markers = new ArrayList();
    List<Track> groups = new ArrayList<Track>();
    List<ChartSeries> secondaryNodes = new ArrayList();
    Map<String, NodeSearcher> indexByKey = new HashMap<String, NodeSearcher>();
    SparseArray<SparseArray<java.lang.Double>> valueTable = new SparseArray<SparseArray<Double>>();

    /**
     * Returns -1.0 as the not-found value, which callers cannot tell apart from a stored -1.0.
     */
    public double getCachedValue(int i, int j) {
        SparseArray<Double> map = valueTable.get(i);
        if (map != null) {
            Double double2 = map.get(j);
            if (double2 != null) {
                return double2.doubleValue();
            }
        }
        return -1.0;
    }

    /**
     * Largest bottom edge of each series' first child. Each series needs at least one child.
     * Returns 0 for an empty list, so negative values never come back.
     */
    public static double maxDepth(List<DataSeries> dataSeries) {
        double d = 0.0;
        for (int i = 0, i1Max = dataSeries.size(); i < i1Max; i++) {
            double j1 = dataSeries.get(i).children.get(0).bounds.bottom;
            if (j1 > d) {
                d = j1;
            }
        }
        return d;
    }


    public ChartSeries findNode(ChartSeries ruleSeries, int level) {
        // The key is sortKey, a bar and the depth bucket: sortKey 3 at depth 9 gives "3|2".
        NodeSearcher nodeSearcher = indexByKey.get(ruleSeries.sortKey + "|" + ruleSeries.depth / 4);
        if (nodeSearcher == null) return null;
        double d4 = ruleSeries.bounds.right;
        ChartSeries ruleSeries2 = nodeSearcher.findNext(d4, level, nodeSearcher.items);
        ChartSeries ruleSeries3 = nodeSearcher.findNext(d4, level, nodeSearcher.pending);
        // Items and pending are both searched from the right edge. If exactly one finds a node,
        // that node wins. If both do, the one with the smaller left edge wins, and ties go to
        // items. Only when neither finds one is finished searched, with level -1.
        if (ruleSeries2 != null && ruleSeries3 == null || ruleSeries2 == null && ruleSeries3 != null)
            return ruleSeries2 != null ? ruleSeries2 : ruleSeries3;
        if (ruleSeries2 != null) {
            if (ruleSeries2.bounds.left <= ruleSeries3.bounds.left) return ruleSeries2;
            return ruleSeries3;
        }
        return nodeSearcher.findNext(d4, -1, nodeSearcher.finished);
    }

    public void fillBounds(int k, int j, BoundingBox boundingBox) {
        int i = 0, i1 = baseNodes.size();
        ChartSeries m_bk;
        int t = j / 4;
        while (i < i1) {
            m_bk = baseNodes.get(i);
            i++;
            // Grows the box by the bounds of every typeId 5 base node with the same sortKey and
            // depth bucket; the box is not reset first.
            if (m_bk.typeId == 5 && m_bk.sortKey == k && m_bk.depth / 4 == t) {
                boundingBox.includeBox(m_bk.bounds);
            }
        }
    }

    protected void registerGroup(Track track, int k, List<DataSeries> dataSeries) {
        NoteHead note;
        int i = 0;
        for (int j = dataSeries.size(); i < j; i++) {
            DataSeries dataSeries1 = dataSeries.get(i);
            note = new NoteHead();
            note.pitch = k;
            note.duration = i;
            // pitch holds k and duration holds the series' list position; createInfo reads
            // groups.get(pitch), so it reaches this track only if the track sits at index k of
            // groups.
            track.items.add(note);
            dataSeries1.axis = note;
        }
    }

    public ChartSeries findMarker(int k, int j) {
        int i = 0, i1 = baseNodes.size();
        ChartSeries m_bk;
        // Same match as fillBounds, but returns the first hit in list order, or null.
        int t = j/4;
        for (; i < i1; i++){
            m_bk = baseNodes.get(i);
            if(m_bk.typeId !=5 || m_bk.sortKey != k || m_bk.depth/4 != t){
                continue;
            }
            return m_bk;
        }
        return null;
    }

    public Point2D createInfo(DataSeries dataSeries) {
        Point2D point2d = new Point2D();
        // For a grouped series the point comes from the glyph of the last item in its track, so
        // that track must be non-empty.
        DataSeries m_rule_cloud = dataSeries.axis!=null? groups.get(dataSeries.axis.pitch).items.get(groups.get(dataSeries.axis.pitch).items.size()-1).glyph
                : dataSeries;
        point2d.x = m_rule_cloud.bounds.centerX();
        point2d.y = m_rule_cloud.bounds.top;
        return point2d;
    }

    public void putCachedValue(int i, int j, double d) {
        SparseArray<Double> map = valueTable.get(i);
        if (map == null) {
            map = new SparseArray();
            map.put(j, d);
            valueTable.put(i, map);
        }else if(map.get(j)==null) {
            map.put(j, d);
        }
    }
}
