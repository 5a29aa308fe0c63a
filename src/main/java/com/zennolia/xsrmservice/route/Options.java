/*
 * Carries per-item flags plus an optional signal group, an id set and per-key levels, and combines
 * several of them. The matching methods and the bounds helpers work only through the signal group
 * and do nothing without one. mergeFrom folds another instance into this one: it fills unset group
 * fields, joins tags and series, unions ids and copies levels.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.chart.SeriesList;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Options {
    public boolean active = false;
    public boolean complete = false;
    public boolean verified = false;
    public SignalGroup detail = null;
    public Set<Integer> ids = null;
    public SparseArray<Double> levels = null;

    /**
     * Each matches method hands its arguments to a SignalGroup call and returns that result. It
     * returns false when detail is null, so an instance without a group never matches.
     */
    public boolean matchesFlagAndCode(boolean flag, int intFlag) {
        if (this.detail != null) {
            return this.detail.setFlagInt(flag, intFlag);
        }
        return false;
    }

    public boolean matchesCode(int intFlag, boolean flag) {
        if (this.detail != null) {
            return this.detail.setIntFlag(intFlag, flag);
        }
        return false;
    }

    public boolean matchesFilter(boolean flag, int intFlag, Set<Integer> keys) {
        if (this.detail != null) {
            return this.detail.setFlaggedKeys(flag, intFlag, keys);
        }
        return false;
    }

    public boolean matchesFlag(boolean flag) {
        if (this.detail != null) {
            return this.detail.setBitsOnly(flag);
        }
        return false;
    }

    public boolean matchesAlternate(int intFlag, boolean flag) {
        if (this.detail != null) {
            return this.detail.clearFlaggedKeys(intFlag, flag);
        }
        return false;
    }

    /**
     * Widens boundingBox in place by the draw bounds of every primary series. When includeExtra is
     * set and any alt series exist, their bounds are added as well.
     */
    public void applyWithExtras(BoundingBox boundingBox, boolean includeExtra) {
        if (this.detail != null) {
            for (Map.Entry<String, SeriesList> entry : this.detail.itemsByKey.entrySet()) {
                entry.getValue().unionDrawBounds(boundingBox);
            }
            if (includeExtra && this.detail.altItemsByKey.size() > 0) {
                for (Map.Entry<String, SeriesList> entry : this.detail.altItemsByKey.entrySet()) {
                    entry.getValue().unionDrawBounds(boundingBox);
                }
            }
        }
    }

    /**
     * Widens primary series only, as drawn (in the system view's pixels); extra series are left
     * unchanged.
     */
    public void expandBounds(BoundingBox boundingBox) {
        if (this.detail != null) {
            for (Map.Entry<String, SeriesList> entry : this.detail.itemsByKey.entrySet()) {
                entry.getValue().unionDrawBounds(boundingBox);
            }
        }
    }

    // 有附加数据，或标志位 0x1000000 已置位
    public boolean hasPendingEntries() {
        SignalGroup group = this.detail;
        return group != null && (group.altItemsByKey.size() > 0 || (group.flags & 0x1000000L) != 0L);
    }

    /**
     * active is ORed and complete and verified are ANDed, so one incomplete or unverified source
     * clears that flag on the merged result. other must not be null.
     */
    public void mergeFrom(Options other) {
        this.active = this.active | other.active;
        this.complete = this.complete & other.complete;
        this.verified = this.verified & other.verified;

        if (other.detail != null) {
            // A group is created on demand so that a null detail can still take values from the
            // source.
            if (this.detail == null) {
                this.detail = new SignalGroup();
            }
            SignalGroup self = this.detail;
            SignalGroup source = other.detail;
            // 权重为 0 的来源不参与合并
            if (source.weight != 0.0) {
                // Scalar fields are copied only while this side still holds its unset marker (-1
                // or 0), so the first contributing source wins.
                if (self.rowA == -1) {
                    self.rowA = source.rowA;
                }
                if (self.rowB == -1) {
                    self.rowB = source.rowB;
                }
                if (self.columnIndex == -1) {
                    self.columnIndex = source.columnIndex;
                }
                if (self.duration == 0) {
                    self.duration = source.duration;
                }
                if (self.offset == 0) {
                    self.offset = source.offset;
                }
                // kind and stamp are copied together, and only when the source kind is positive.
                // For example, a source kind of 0 leaves self.kind at -1.
                if (self.kind == -1) {
                    int limit = source.kind;
                    if (limit > 0) {
                        self.kind = limit;
                        self.stamp = source.stamp;
                    }
                }
                // Labels are pipe-separated tag lists, and source tags missing from this label are
                // appended in order. For example, "a|b" merged with "b|c" gives "a|b|c". Only the
                // tags present before the merge are checked, so a tag repeated within the source
                // label is appended each time it appears.
                String tags = self.label;
                if (tags == null) {
                    self.label = source.label;
                } else if (source.label != null) {
                    String[] ownTags = tags.split("\\|");
                    HashSet<String> known = new HashSet<>();
                    for (int i = 0; i < ownTags.length; i++) {
                        known.add(ownTags[i]);
                    }
                    String[] sourceTags = source.label.split("\\|");
                    for (int i = 0; i < sourceTags.length; i++) {
                        String tag = sourceTags[i];
                        if (!known.contains(tag)) {
                            self.label = self.label + "|" + tag;
                        }
                    }
                }
                if (self.weight == 0.0) {
                    self.weight = source.weight;
                }
                // scale keeps the smallest nonzero value, with 0 meaning unset. Self 0.5 with
                // source 0.2 becomes 0.2, and a source of 0 changes nothing.
                double minSpan = self.scale;
                if (source.scale != 0.0 && (minSpan == 0.0 || source.scale < minSpan)) {
                    self.scale = source.scale;
                }
                if (self.currentIndex == -1) {
                    self.currentIndex = source.currentIndex;
                }
                // A key new to this side stores the source SeriesList reference itself, so both
                // groups share that list. An existing list gets each source series appended
                // through addSeries.
                for (Map.Entry<String, SeriesList> entry : source.itemsByKey.entrySet()) {
                    String key = entry.getKey();
                    SeriesList value = entry.getValue();
                    SeriesList existing = self.itemsByKey.get(key);
                    if (existing == null) {
                        self.itemsByKey.put(key, value);
                        continue;
                    }
                    int size = value.series.size();
                    for (int i = 0; i < size; i++) {
                        existing.addSeries(value.series.get(i));
                    }
                }
            }
        }
        // ids are unioned. levels are copied key by key, and source values overwrite this side's
        // values on equal keys.
        if (other.ids != null) {
            if (this.ids == null) {
                this.ids = new HashSet<>();
            }
            Set<Integer> self_estimation = this.ids;
            Set<Integer> other_estimation = other.ids;
            self_estimation.addAll(other_estimation);
        }
        if (other.levels != null) {
            if (this.levels == null) {
                this.levels = new SparseArray<>();
            }
            SparseArray<Double> self_values = this.levels;
            SparseArray<Double> other_values = other.levels;
            for (int i = 0; i < other_values.size(); i++) {
                self_values.put(other_values.keyAt(i), other_values.valueAt(i));
            }
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
