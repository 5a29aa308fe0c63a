/*
 * Holds one link with two optional sides, primary and secondary, and answers questions about them.
 * Most query methods take a side mask where bit 1 selects primary and bit 2 selects secondary, and
 * return this.index on a match or -1 otherwise. Serial numbers come from a static counter shared
 * by all instances and advance only when the constructor is given true. copy() keeps the serial
 * and shares the side objects and id sets by reference, and merge() folds another state's side
 * into this one.
 */
package com.zennolia.xsrmservice.route;

import com.zennolia.xsrmservice.chart.BoundingBox;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LinkState {
    /**
     * Shared by every instance; starting at -1 makes the first assigned serial 0.
     */
    private static long lastSerial = -1;
    public long serial = 0;
    public int startIndex = -1;
    public int index = -1;
    public int endIndex = -1;
    public Options primary = null;
    public Options secondary = null;
    public Set<Integer> secondaryIds = null;
    public Set<Integer> primaryIds = null;
    public int rankA = -1;
    public int rankB = -1;
    public double weight = -1.0;
    public double cost;
    public double score;
    public boolean active;
    public boolean enabled;
    public int flags = -1;

    /**
     * Returns true when bit 1 of the primary detail's flags is clear; primary and its detail must
     * be non-null or this throws.
     */
    public boolean isFlagSet() {
        return (this.primary.detail.flags & 1) == 0;
    }

    /**
     * copy() passes false so the shared counter is not advanced and then sets the serial itself.
     */
    public LinkState(boolean z) {
        // 仅在需要时分配新的序号
        if (z) {
            long j = lastSerial + 1;
            lastSerial = j;
            this.serial = j;
        }
    }

    /**
     * 1 reads the primary weight and 2 the secondary weight, giving 0 for a missing or inactive
     * side; any other value falls back to getMinValue, so getValueAt(0) with active weights 3.0
     * and 5.0 gives 3.0.
     */
    public double getValueAt(int i) {
        if (i == 1) {
            Options options = this.primary;
            if (options == null || !options.active) {
                return 0.0d;
            }
            return this.primary.detail.weight;
        } else if (i != 2) {
            return getMinValue();
        } else {
            Options options2 = this.secondary;
            if (options2 == null || !options2.active) {
                return 0.0d;
            }
            return this.secondary.detail.weight;
        }
    }

    /**
     * The secondary kind is used whenever the primary yields -1, either because a side or detail
     * is missing or because its kind is itself -1.
     */
    public int getIndex() {
        int i = -1;
        Options options = this.primary;
        if (options != null) {
            SignalGroup signalGroup = options.detail;
            if (signalGroup != null) {
                i = signalGroup.kind;
            }
        }
        if (i == -1) {
            Options options2 = this.secondary;
            if (options2 != null) {
                SignalGroup signalGroup = options2.detail;
                if (signalGroup != null) {
                    i = signalGroup.kind;
                }
            }
        }
        return i;
    }

    /**
     * Both selected sides are tested, with secondary evaluated even when primary already matched;
     * either match returns the index.
     */
    public int matchesFlags(int i, boolean z, int i2) {
        boolean matchesCode = false;
        boolean z2 = (i2 & 1) != 0 && this.primary != null && this.primary.matchesCode(i, z);
        if ((i2 & 2) != 0 && this.secondary != null) {
            matchesCode = this.secondary.matchesCode(i, z);
        }
        if (z2 || matchesCode) {
            return this.index;
        }
        return -1;
    }

    // 位 1 选主侧，位 2 选副侧
    public int collectIds(Set<Integer> set, int i) {
        // The count is the sum of both sides' sizes, not of distinct ids: primary {1,2} and
        // secondary {2,3} with mask 3 return 4 while the set gains only 1, 2 and 3. A null set
        // just counts.
        int i2 = 0;
        if ((i & 1) != 0 && this.primary != null && this.primary.ids != null) {
            if (set != null) {
                set.addAll(this.primary.ids);
            }
            i2 = 0 + this.primary.ids.size();
        }
        if ((i & 2) == 0 || this.secondary == null || this.secondary.ids == null) {
            return i2;
        }
        if (set != null) {
            set.addAll(this.secondary.ids);
        }
        return i2 + this.secondary.ids.size();
    }

    /**
     * The early return only skips the secondary call; the result is the same as testing both
     * sides.
     */
    public int matches(boolean z, int i) {
        boolean matchesFlag = (i & 1) != 0 && this.primary != null && this.primary.matchesFlag(z);
        if (matchesFlag && z) {
            return this.index;
        }
        boolean matchesFlag2 = (i & 2) != 0 && this.secondary != null && this.secondary.matchesFlag(z);
        if (matchesFlag || matchesFlag2) {
            return this.index;
        }
        return -1;
    }

    /**
     * Same mask rule as matchesFlags, using the combined flag-and-code test on each side.
     */
    public int matchesWithFlags(boolean z, int i, int i2) {
        boolean matchesFlagAndCode = false;
        boolean z2 = (i2 & 1) != 0 && this.primary != null && this.primary.matchesFlagAndCode(z, i);
        if ((i2 & 2) != 0 && this.secondary != null) {
            matchesFlagAndCode = this.secondary.matchesFlagAndCode(z, i);
        }
        if (z2 || matchesFlagAndCode) {
            return this.index;
        }
        return -1;
    }

    /**
     * A non-null set selects its side in place of a mask bit and is passed to that side's filter.
     */
    public int matchesSets(boolean z, int i, Set<Integer> set, Set<Integer> set2) {
        boolean matchesFilter = false;
        boolean z2 = set != null && this.primary != null && this.primary.matchesFilter(z, i, set);
        if (set2 != null && this.secondary != null) {
            matchesFilter = this.secondary.matchesFilter(z, i, set2);
        }
        if (z2 || matchesFilter) {
            return this.index;
        }
        return -1;
    }

    /**
     * A side is applied only when its detail holds at least one item in itemsByKey; i serves as
     * that flag for secondary. When both qualify primary goes first, and when neither does nothing
     * is applied.
     */
    public void applyTo(BoundingBox boundingBox, boolean z) {
        int i = 1;
        boolean z2 = this.primary != null && this.primary.detail != null && this.primary.detail.itemsByKey.size() > 0;
        if (this.secondary == null || this.secondary.detail == null || this.secondary.detail.itemsByKey.size() <= 0) {
            i = 0;
        }
        if (z2 && i == 0) {
            this.primary.applyWithExtras(boundingBox, z);
        } else if (i != 0 && !z2) {
            this.secondary.applyWithExtras(boundingBox, z);
        } else if (z2 && i != 0) {
            this.primary.applyWithExtras(boundingBox, z);
            this.secondary.applyWithExtras(boundingBox, z);
        }
    }

    /**
     * z true merges the secondary side and false the primary. A missing source side leaves this
     * state unchanged, and ids merge only when the source has them. The existing id set is copied
     * into a new HashSet before adding, so a set shared with a copy() is never altered.
     */
    public void merge(LinkState linkState, boolean z) {
        if (z) {
            if (linkState.secondary == null) {
                return;
            }
            if (this.secondary == null) {
                this.secondary = new Options();
            }
            this.secondary.mergeFrom(linkState.secondary);
            if (linkState.secondaryIds == null) {
                return;
            }
            if (this.secondaryIds == null) {
                this.secondaryIds = new HashSet<>();
            } else {
                this.secondaryIds = new HashSet<>(this.secondaryIds);
            }
            this.secondaryIds.addAll(linkState.secondaryIds);
            return;
        }
        if (linkState.primary == null) {
            return;
        }
        if (this.primary == null) {
            this.primary = new Options();
        }
        this.primary.mergeFrom(linkState.primary);
        if (linkState.primaryIds == null) {
            return;
        }
        if (this.primaryIds == null) {
            this.primaryIds = new HashSet<>();
        } else {
            this.primaryIds = new HashSet<>(this.primaryIds);
        }
        this.primaryIds.addAll(linkState.primaryIds);
    }

    /**
     * Gathers changed entries from both sides' details into the caller's set.
     */
    public void collect(Set<Integer> set) {
        if (this.primary != null && this.primary.detail != null) {
            this.primary.detail.collectChanged(set);
        }
        if (this.secondary != null && this.secondary.detail != null) {
            this.secondary.detail.collectChanged(set);
        }
    }

    /**
     * True only when both sides exist, are complete and have a level exactly equal to d.
     */
    public boolean isAtValue(double d) {
        boolean z = this.primary != null && this.primary.complete && this.primary.detail != null && this.primary.detail.level == d;
        boolean z2 = this.secondary != null && this.secondary.complete && this.secondary.detail != null && this.secondary.detail.level == d;
        return z && z2;
    }

    /**
     * A missing id set, from a null side or null ids, counts as equal to an empty one but not to a
     * non-empty one. With z true the weights must also be exactly equal, but only when both
     * details are present.
     */
    public boolean sameAs(LinkState linkState, int i, boolean z) {
        Set<Integer> set;
        boolean z2 = true;
        Set<Integer> set2 = null;
        if ((i & 1) != 0) {
            set = this.primary != null ? this.primary.ids : null;
            Set<Integer> set3 = linkState.primary != null ? linkState.primary.ids : null;
            if (!(set == null || set3 == null)) {
                z2 = set.equals(set3);
                if (z && linkState.primary.detail != null && this.primary.detail != null) {
                    z2 = z2 && linkState.primary.detail.weight == this.primary.detail.weight;
                }
            } else if ((set != null || set3 != null) && !(set == null && set3 != null ? set3.size() == 0 : set == null || set3 != null || set.size() == 0)) {
                z2 = false;
            }
        }
        boolean z3 = true;
        if ((i & 2) != 0) {
            set = this.secondary != null ? this.secondary.ids : null;
            if (linkState.secondary != null) {
                set2 = linkState.secondary.ids;
            }
            if (!(set == null || set2 == null)) {
                z3 = set.equals(set2);
                if (z && linkState.secondary.detail != null && this.secondary.detail != null) {
                    z3 = z3 && linkState.secondary.detail.weight == this.secondary.detail.weight;
                }
            } else if ((set != null || set2 != null) && !(set == null && set2 != null ? set2.size() == 0 : set == null || set2 != null || set.size() == 0)) {
                z3 = false;
            }
        }
        return z2 && z3;
    }

    /**
     * Only sides whose detail is enabled and has a label contribute a duration. With both, the
     * active one wins; if both or neither are active the integer mean is used, so 10 and 15 give
     * 12.
     */
    public int getBestIndex() {
        boolean z = this.primary != null && this.primary.detail != null && this.primary.detail.label != null && this.primary.detail.enabled;
        boolean z2 = this.secondary != null && this.secondary.detail != null && this.secondary.detail.label != null && this.secondary.detail.enabled;
        int i2 = -1;
        boolean z3 = false;
        if (z) {
            i2 = this.primary.detail.duration;
            z3 = this.primary.active;
        }
        int i = -1;
        boolean z4 = false;
        if (z2) {
            i = this.secondary.detail.duration;
            z4 = this.secondary.active;
        }
        if (z && !z2) {
            return i2;
        }
        if (z2 && !z) {
            return i;
        }
        if (z && z2) {
            if (z3 && !z4) {
                return i2;
            }
            if (z4 && !z3) {
                return i;
            }
            return (i2 + i) / 2;
        }
        return -1;
    }

    /**
     * Same mask rule as matchesFlags, using each side's alternate test.
     */
    public int containsNode(int i, boolean z, int i2) {
        boolean matchesAlternate = (i2 & 1) != 0 && this.primary != null && this.primary.matchesAlternate(i, z);
        boolean matchesAlternate2 = false;
        if ((i2 & 2) != 0 && this.secondary != null) {
            matchesAlternate2 = this.secondary.matchesAlternate(i, z);
        }
        return (matchesAlternate || matchesAlternate2) ? this.index : -1;
    }

    /**
     * Any value other than 1 or 2 asks whether either side is active.
     */
    public boolean hasSide(int i) {
        if (i == 1) {
            return this.primary != null && this.primary.active;
        } else {
            if (i == 2) {
                return this.secondary != null && this.secondary.active;
            } else {
                return isActive();
            }
        }
    }

    /**
     * Returns the smaller weight of the active sides, a lone active side's weight, or 0 when none
     * is active; active 4.0 and 2.5 give 2.5. An active side must have a non-null detail.
     */
    public double getMinValue() {
        boolean z = true;
        boolean z2 = this.secondary != null && this.secondary.active;
        if (this.primary == null || !this.primary.active) {
            z = false;
        }
        double d = z2 ? this.secondary.detail.weight : 0.0d;
        double d2 = z ? this.primary.detail.weight : 0.0d;
        if (z2 && z) {
            return d2 < d ? d2 : d;
        } else {
            if (z && !z2) {
                return d2;
            }
            if (z2 && !z) {
                return d;
            }
            return 0.0d;
        }
    }

    /**
     * The secondary is checked only when the primary is unselected, missing or has no pending
     * entries.
     */
    public boolean hasFlagged(int i) {
        boolean hasPendingEntries = ((i & 1) == 0 || this.primary == null) ? false : this.primary.hasPendingEntries();
        if (!((i & 2) == 0 || hasPendingEntries || this.secondary == null)) {
            hasPendingEntries = this.secondary.hasPendingEntries();
        }
        return hasPendingEntries;
    }

    /**
     * Primary and its detail must be non-null.
     */
    public double getValue() {
        return this.primary.detail.weight;
    }

    /**
     * Uses whichever id the set's iterator yields first and looks up its level; no ids gives 0.
     * Primary and its ids must be non-null.
     */
    public double getFirstValue() {
        Iterator<Integer> it = this.primary.ids.iterator();
        if (it.hasNext()) {
            return this.primary.levels.get(it.next().intValue()).doubleValue();
        }
        return 0.0d;
    }

    public boolean isActive() {
        return (this.secondary != null && this.secondary.active) || (this.primary != null && this.primary.active);
    }

    public boolean hasPathData() {
        return (this.secondary != null && this.secondary.detail != null && this.secondary.detail.label != null) || (this.primary != null && this.primary.detail != null && this.primary.detail.label != null);
    }

    /**
     * A primary with a detail decides alone, even when its bit is false; the secondary is
     * consulted only when that is missing.
     */
    public boolean isUsable() {
        if (this.primary != null && this.primary.detail != null) {
            return this.primary.detail.hasFlagBit4();
        }
        if (this.secondary == null || this.secondary.detail == null) {
            return false;
        }
        return this.secondary.detail.hasFlagBit4();
    }

    /**
     * Side objects and id sets are shared with the original, so changes made through a side show
     * in both states.
     */
    public LinkState copy() {
        LinkState linkState = new LinkState(false);
        linkState.serial = this.serial;
        linkState.startIndex = this.startIndex;
        linkState.index = this.index;
        linkState.endIndex = this.endIndex;
        linkState.primary = this.primary;
        linkState.secondary = this.secondary;
        linkState.secondaryIds = this.secondaryIds;
        linkState.primaryIds = this.primaryIds;
        linkState.rankA = this.rankA;
        linkState.rankB = this.rankB;
        linkState.weight = this.weight;
        linkState.cost = this.cost;
        linkState.score = this.score;
        linkState.active = this.active;
        linkState.enabled = this.enabled;
        linkState.flags = this.flags;
        return linkState;
    }

    /**
     * Gives Object's default class-and-hash form and no field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
