/*
 * Collects one layer's chart data in mirrored up and down halves: flat point lists, point lists
 * keyed by index, and lists of series under string tags, plus a node table keyed by id. An
 * incoming decoration of kind 12 that follows another kind 12 is merged into it by mergeSamples,
 * using direction, instead of being added. The flat lists also drop a kind 6 that follows a kind
 * 6. getOrCreateNode stamps new nodes with layer and the current endIndex, so endIndex must be set
 * before nodes are created.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartSeries2 {
    public List<Decoration> downPoints = new ArrayList();
    public SparseArray<List<Decoration>> downPointsAt = new SparseArray();
    public Map<String, SeriesList> downEntries = new HashMap();

    public int startIndex= -1;
    public int endIndex= -1;
    public SparseArray<ChartSeries> nodes = new SparseArray();
    public String direction= "";

    public List<Decoration> upPoints = new ArrayList();
    public SparseArray<List<Decoration>> upPointsAt = new SparseArray();
    public Map<String, SeriesList> upEntries = new HashMap();

    public int layer;
    public int rangeStart;
    public int rangeEnd;
    public long timestamp;

    /**
     * A node already in the tag's list is skipped, so each list holds a given node once; the same
     * holds for addDownEntry.
     */
    public void addUpEntry(String tag, ChartSeries node) {
        SeriesList groups = upEntries.get(tag);
        if (groups == null) {
            groups = new SeriesList();
            upEntries.put(tag, groups);
        }
        if (!groups.series.contains(node)) {
            groups.series.add(node);
        }
    }
    public void addDownEntry(String tag, ChartSeries node) {
        SeriesList downGroups = downEntries.get(tag);
        if (downGroups == null) {
            downGroups = new SeriesList();
            downEntries.put(tag, downGroups);
        }
        if (!downGroups.series.contains(node)) {
            downGroups.series.add(node);
        }
    }
    public ChartSeries2(int layer) {
        this.layer = layer;
    }

    // Merges a decoration into the previous one and adjusts its width depending on the direction.
    private static void mergeSamples(Decoration dec1, Decoration prev, String direction) {
        if (dec1.x == 0) return;
        if (prev.x == 0) {
            prev.text = dec1.text;
            prev.x = dec1.x;
        } else {
            prev.text = prev.text + "|" + dec1.text;
        }
        // Width gaps are scaled by ScoreSvgParser.scaleX against 20: prev narrows only by more
        // than 20 and widens only by less than 20. With scaleX 1 and prev 50, a new 25 gives 25,
        // 60 gives 60, 80 leaves 50; the else branch applies the same two rules.
        if (direction.equals("up")) {
            if (dec1.width < prev.width) {
                if ((prev.width - dec1.width) * ScoreSvgParser.scaleX >(double)20)
                    prev.width = dec1.width;
            } else if (dec1.width > prev.width && (dec1.width - prev.width) * ScoreSvgParser.scaleX <(double)20) {
                prev.width = dec1.width;
            }
        } else {
            if (dec1.width > prev.width) {
                if ((dec1.width - prev.width) * ScoreSvgParser.scaleX <(double)20) {
                    prev.width = dec1.width;
                }
            } else if (dec1.width < prev.width && (prev.width - dec1.width) * ScoreSvgParser.scaleX > 20) {
                prev.width = dec1.width;
            }
        }
    }
    /**
     * An existing node keeps its slot and rank; only a new node takes layer and endIndex, which is
     * -1 until set.
     */
    public ChartSeries getOrCreateNode(int nodeId, int nodeType) {
        ChartSeries node = this.nodes.get(nodeId, null);
        if (node == null) {
            node = ChartSeries.create(nodeId, nodeType);
            this.nodes.put(nodeId, node);
            node.slot = this.layer;
            node.rank = this.endIndex;
        }
        return node;
    }

    /**
     * Only the list's last point is checked, so kind-12 decorations merge only when they arrive
     * one after another; indexed lists keep repeated kind 6.
     */
    public void addUpPointAt(int index, Decoration dec) {
        List<Decoration> points = this.upPointsAt.get(index);
        if (points == null) {
            points =new ArrayList();
            this.upPointsAt.put(index, points);
        }
        if (points.size() > 0) {
            Decoration last = points.get(points.size() - 1);
            if (dec.kind == 12 && last.kind == 12) {
                mergeSamples(dec, last, this.direction);
                return;
            }
        }
        points.add(dec);
    }

    /**
     * A kind 6 right after a kind 6 is discarded; addDownPoint applies the same rules to the down
     * list.
     */
    public void addUpPoint(Decoration dec) {
        if (this.upPoints.size() > 0) {
            Decoration last = this.upPoints.get(this.upPoints.size() - 1);
            if (dec.kind == 6 && last.kind == 6) {
                return;
            }
            if (dec.kind == 12 && last.kind == 12) {
                mergeSamples(dec, last, this.direction);
                return;
            }
        }
        this.upPoints.add(dec);
    }

    public void addDownPointAt(int i, Decoration dec) {
        List<Decoration> newList = this.downPointsAt.get(i);
        if (newList == null) {
            newList = new ArrayList();
            this.downPointsAt.put(i, newList);
        }
        if (newList.size() > 0) {
            Decoration last = newList.get(newList.size() - 1);
            if (dec.kind == 12 && last.kind == 12) {
                mergeSamples(dec, last, this.direction);
                return;
            }
        }
        newList.add(dec);
    }

    public void addDownPoint(Decoration dec) {
        if (this.downPoints.size() > 0) {
            Decoration last = this.downPoints.get(this.downPoints.size() - 1);
            if (dec.kind == 6 && last.kind == 6) {
                return;
            }
            if (dec.kind == 12 && last.kind == 12) {
                mergeSamples(dec, last, this.direction);
                return;
            }
        }
        this.downPoints.add(dec);
    }
}
