package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.chart.SeriesList;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Options flags plus an optional SignalGroup; every delegating call returns false, and every
 * bounds call does nothing, while detail is null.
 */
public class Options {
    public boolean active = false;
    public boolean complete = false;
    public boolean verified = false;
    public SignalGroup detail = null;
    public Set<Integer> ids = null;
    public SparseArray<Double> levels = null;

    /**
     * Delegates to detail and returns its result; false when there is no detail.
     */
    public boolean setFlagInt(boolean flag, int intFlag) {
        if (this.detail != null) {
            return this.detail.setFlagInt(flag, intFlag);
        }
        return false;
    }

    public boolean setIntFlag(int intFlag, boolean flag) {
        if (this.detail != null) {
            return this.detail.setIntFlag(intFlag, flag);
        }
        return false;
    }

    public boolean setFlaggedKeys(boolean flag, int intFlag, Set<Integer> keys) {
        if (this.detail != null) {
            return this.detail.setFlaggedKeys(flag, intFlag, keys);
        }
        return false;
    }

    public boolean setBitsOnly(boolean flag) {
        if (this.detail != null) {
            return this.detail.setBitsOnly(flag);
        }
        return false;
    }

    public boolean clearFlaggedKeys(int intFlag, boolean flag) {
        if (this.detail != null) {
            return this.detail.clearFlaggedKeys(intFlag, flag);
        }
        return false;
    }

    /**
     * Narrows each primary series to the box; extra series are narrowed only when includeExtra is
     * set.
     */
    public void validateBounds(BoundingBox boundingBox, boolean includeExtra) {
        if (this.detail != null) {
            for (Map.Entry<String, SeriesList> entry : this.detail.itemsByKey.entrySet()) {
                entry.getValue().selectOnly(boundingBox);
            }
            if (includeExtra && this.detail.extraItemsByKey.size() > 0) {
                for (Map.Entry<String, SeriesList> entry : this.detail.extraItemsByKey.entrySet()) {
                    entry.getValue().selectOnly(boundingBox);
                }
            }
        }
    }

    /**
     * Widens primary series only; extra series are left unchanged.
     */
    public void expandBounds(BoundingBox boundingBox) {
        if (this.detail != null) {
            for (Map.Entry<String, SeriesList> entry : this.detail.itemsByKey.entrySet()) {
                entry.getValue().augmentWith(boundingBox);
            }
        }
    }

    // 有附加数据，或标志位 0x1000000 已置位
    public boolean hasExtraData() {
        SignalGroup group = this.detail;
        return group != null && (group.extraItemsByKey.size() > 0 || (group.flags & 0x1000000L) != 0L);
    }

    /**
     * Active is OR-ed, while complete and verified are AND-ed, so one incomplete source makes the
     * result incomplete.
     */
    public void mergeFrom(Options other) {
        this.active = this.active | other.active;
        this.complete = this.complete & other.complete;
        this.verified = this.verified & other.verified;

        if (other.detail != null) {
            if (this.detail == null) {
                // Created before the weight check, so a zero-weight source still leaves this with
                // an empty group.
                this.detail = new SignalGroup();
            }
            SignalGroup self = this.detail;
            SignalGroup source = other.detail;
            // 权重为 0 的来源不参与合并
            if (source.weight != 0.0) {
                // Fields at -1 or 0 count as unset; values already in self always win, and source
                // only fills the gaps.
                if (self.primaryIndex == -1) {
                    self.primaryIndex = source.primaryIndex;
                }
                if (self.secondaryIndex == -1) {
                    self.secondaryIndex = source.secondaryIndex;
                }
                if (self.tertiaryIndex == -1) {
                    self.tertiaryIndex = source.tertiaryIndex;
                }
                if (self.primaryCount == 0) {
                    self.primaryCount = source.primaryCount;
                }
                if (self.secondaryCount == 0) {
                    self.secondaryCount = source.secondaryCount;
                }
                // A limit is adopted only if the source limit is positive, and limitValue is
                // copied with it.
                if (self.limit == -1) {
                    int limit = source.limit;
                    if (limit > 0) {
                        self.limit = limit;
                        self.limitValue = source.limitValue;
                    }
                }
                String tags = self.tags;
                if (tags == null) {
                    self.tags = source.tags;
                } else {
                    // Pipe-separated union that keeps self's order and appends new tags, e.g.
                    // "a|b" plus "b|c" gives "a|b|c".
                    String[] ownTags = tags.split("\\|");
                    HashSet<String> known = new HashSet<>();
                    for (int i = 0; i < ownTags.length; i++) {
                        known.add(ownTags[i]);
                    }
                    String[] sourceTags = source.tags.split("\\|");
                    for (int i = 0; i < sourceTags.length; i++) {
                        String tag = sourceTags[i];
                        if (!known.contains(tag)) {
                            self.tags = self.tags + "|" + tag;
                        }
                    }
                }
                if (self.weight == 0.0) {
                    self.weight = source.weight;
                }
                double minSpan = self.minSpan;
                // Zero means unset; otherwise the smaller span is kept, e.g. 0.5 and 0.3 give 0.3.
                if (minSpan == 0.0 || source.minSpan < minSpan) {
                    self.minSpan = source.minSpan;
                }
                if (self.mode == -1) {
                    self.mode = source.mode;
                }
                for (Map.Entry<String, SeriesList> entry : source.itemsByKey.entrySet()) {
                    String key = entry.getKey();
                    SeriesList value = entry.getValue();
                    SeriesList existing = self.itemsByKey.get(key);
                    // A new key adopts the source's SeriesList object itself; an existing key is
                    // narrowed by each source item in turn.
                    if (existing == null) {
                        self.itemsByKey.put(key, value);
                        continue;
                    }
                    int size = value.items.size();
                    for (int i = 0; i < size; i++) {
                        existing.selectOnly(value.items.get(i));
                    }
                }
            }
        }
        if (other.ids != null) {
            if (this.ids == null) {
                this.ids = new HashSet<>();
            }
            Set<Integer> self_estimation = this.ids;
            Set<Integer> other_estimation = other.ids;
            // Union of both id sets.
            self_estimation.addAll(other_estimation);
        }
        if (other.levels != null) {
            if (this.levels == null) {
                this.levels = new SparseArray<>();
            }
            SparseArray<Double> self_values = this.levels;
            SparseArray<Double> other_values = other.levels;
            for (int i = 0; i < other_values.size(); i++) {
                // On equal keys the source value overwrites this one.
                self_values.put(other_values.keyAt(i), other_values.valueAt(i));
            }
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
