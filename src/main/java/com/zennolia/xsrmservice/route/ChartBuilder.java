/*
 * Static helpers that turn lists of SignalGroup into LinkState step entries, shift laid-out chart
 * nodes on screen, test a Marker timeline for rise and fall patterns under one key, write 16-bit
 * samples to a WAV file, and grow NoteCache and Segment accumulators. All the node builders follow
 * one scheme. Each qualifying signal becomes an active entry, and a signal longer than
 * data.minInterval is padded with inactive filler entries one interval apart. These entries are
 * then merged into a caller-owned pool list or a SparseArray keyed by columnIndex.
 * buildNodesWithMap records in indexLookup the pool position of each signal it places, and
 * buildNodes reads positions from such a map by the same primaryKey and secondaryKey, skipping
 * signals whose keys are absent. formatRecord reuses the shared static lastDate and timeFormat on
 * every call.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import com.zennolia.xsrmservice.PeakInfo;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.chart.LayoutGroup;
import com.zennolia.xsrmservice.chart.SceneRenderer;
import com.zennolia.xsrmservice.chart.SeriesList;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.recording.WavHeader;
import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ChartBuilder {

    /**
     * Reset by every formatRecord call to that record's start time before formatting, so its value
     * between calls is only the last record's time.
     */
    public static Date lastDate = new Date();
    /**
     * The pattern keeps minutes, seconds and milliseconds only; any whole hours in a start time
     * are not printed.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.SSS", Locale.US);

    /**
     * Offsets added to a center value by countNeighbors; each offset whose sum is in the note set
     * adds one to the count.
     */
    public static final int[] gridSteps = {12, 19, 24, 28};
    /**
     * The same offsets led by 0, which stands for the center itself.
     */
    public static final int[] cumulativeGridSteps = {0, 12, 19, 24, 28};

    /**
     * Shifts every node of every signal by one shared offset, so the anchor's left edge lands on
     * the screen position of targetStart and the spacing between nodes is kept. The anchor is the
     * owner of the first series with a non-null primaryRule owner, within the first key entry of
     * the first signal. The list must hold at least one signal, since index 0 is read before any
     * check. A lone signal labelled "N", or no anchor found, leaves every node where it is.
     */
    public static void alignToSegment(List<SignalGroup> signals, double targetStart, SceneRenderer renderer) {
        SignalGroup first = signals.get(0);
        boolean hasUndetected = signals.size() == 1 && first.label.equals("N");
        if (hasUndetected) {
            return;
        }
        LayoutGroup anchor = null;
        // only the first entry is inspected
        for (Map.Entry<String, SeriesList> entry : first.itemsByKey.entrySet()) {
            SeriesList set = entry.getValue();
            for (int i = 0, n = set.series.size(); i < n; i++) {
                LayoutGroup group = set.series.get(i).primaryRule.owner;
                if (group != null) {
                    anchor = group;
                    break;
                }
            }
            break;
        }
        if (anchor == null) {
            return;
        }
        double targetX = renderer.scaleToScreen(targetStart);
        // Example: if targetStart maps to x 300 and the anchor's left edge is at 250, every node
        // moves by +50.
        double offset = targetX - anchor.bounds.left;
        List<LayoutGroup> nodes;
        for (int i = 0, n = signals.size(); i < n; i++) {
            SignalGroup set = signals.get(i);
            nodes = set.collectNodes();
            int count = nodes.size();
            if (count != 0) {
                for (int j = 0; j < count; j++) {
                    LayoutGroup node = nodes.get(j);
                    node.move(offset);
                }
            }
        }
    }

    /**
     * Lays signals out left to right by their running level total, converted to screen units by
     * scaleToScreen. Each node is moved by its own offset, so all nodes of one signal end up with
     * the same left edge, whatever their earlier positions. A lone signal labelled "N" is left in
     * place.
     */
    public static void spreadPositions(List<SignalGroup> signals, int baseline, double span, SceneRenderer renderer) {
        boolean hasUndetected = signals.size() == 1 && signals.get(0).label.equals("N");
        if (hasUndetected) {
            return;
        }
        List<LayoutGroup> nodes;
        double cumulative = 0.0;
        int screenWidth = renderer.getLimit();
        for (int i = 0, m = signals.size(); i < m; i++) {
            SignalGroup set = signals.get(i);
            nodes = set.collectNodes();
            int size = nodes.size();
            if (size > 0) {
                // Example: baseline 0, span 4.0, getLimit 800 and levels 1, 1, 2 give targets 0,
                // 200 and 400 before scaling.
                double target = baseline + (cumulative / span) * screenWidth;
                double targetX = renderer.scaleToScreen(target);
                for (int j = 0; j < size; j++) {
                    LayoutGroup node = nodes.get(j);
                    double offset = targetX - node.bounds.left;
                    node.move(offset);
                }
            }
            // Added even when the signal has no nodes, so an empty signal still takes up its share
            // of the width.
            cumulative += set.level;
        }
    }

    /**
     * Merges each group's signals into pool entries found through indexLookup, filling only one
     * side, secondary or primary, per call. Pool positions come from the map. A signal with zero
     * level, or whose keys are absent from the map, adds nothing. The call returns false as soon
     * as any entry's weight reaches or passes the pool size. Groups handled before that point are
     * already merged, so a false result leaves the pool partly updated.
     */
    public static boolean buildNodes(PieceData data, SparseArray<List<SignalGroup>> signalLookup,
                                     List<LinkState> pool, boolean isSecondary, NoteTable noteTable,
                                     Map<String, Integer> indexLookup) {
        int total = signalLookup.size();
        for (int i = 0; i < total; i++) {
            // valueAt walks the groups in SparseArray order, which is ascending key order.
            List<SignalGroup> signals = signalLookup.valueAt(i);
            List<LinkState> desc = new ArrayList<>();
            double interval = data.minInterval;
            int beatCount = data.beatNumerator;
            List<LinkState> temp = new ArrayList<>();
            for (SignalGroup signal : signals) {
                if (signal.level == 0.0) {
                    continue;
                }
                LinkState seed = null;
                // The secondary key is tried only when the primary key has no entry and rowB is
                // positive.
                Integer refIndex = indexLookup.get(signal.primaryKey());
                if (refIndex == null && signal.rowB > 0) {
                    refIndex = indexLookup.get(signal.secondaryKey());
                }
                if (refIndex != null) {
                    seed = new LinkState(true);
                    // Here weight holds the pool position taken from the map, and the merge loop
                    // below uses it as the slot to merge into.
                    seed.weight = refIndex;
                    seed.startIndex = signal.startIndex;
                    seed.index = signal.endIndex;
                    seed.endIndex = signal.currentIndex;
                    Options optionsData = new Options();

                    // Only the slot for the side being built is set on this new entry; the other
                    // side stays unset.
                    if (isSecondary) {
                        seed.secondary = optionsData;
                    } else {
                        seed.primary = optionsData;
                    }
                    optionsData.active = true;
                    optionsData.detail = signal;
                    optionsData.ids = new HashSet<>();
                    optionsData.levels = new SparseArray<>();
                    // Labels are split on a literal "|". An "N" among them marks the entry
                    // complete and inactive, while the other labels still add their notes.
                    String[] labels = signal.label.split("\\|");
                    for (String label : labels) {
                        if (label.equals("N")) {
                            optionsData.complete = true;
                            optionsData.active = false;

                        } else {
                            // Notes are added only when the signal's weight is positive and a
                            // noteTable was given; otherwise ids and levels stay empty.
                            if (optionsData.detail.weight > 0.0 && noteTable != null) {
                                int noteId = noteTable.getIndexByName(label);
                                optionsData.ids.add(noteId);
                                double freq = noteTable.getFrequencyByName(label);
                                optionsData.levels.put(noteId, freq);
                            }
                        }
                    }
                    temp.add(seed);
                }

            }

            double lastX;
            for (int k = 0, m = temp.size(); k < m; k++) {
                LinkState cursor = temp.get(k);
                desc.add(cursor);
                Options optionsData = null;
                if (isSecondary) {
                    optionsData = cursor.secondary;
                } else {
                    optionsData = cursor.primary;
                }
                SignalGroup signal = null;

                signal = optionsData.detail;

                Set<Integer> noteIds = optionsData.ids;
                // rowB moves where step counting starts, so the fillers of an offset signal cross
                // into the next measure index earlier.
                int offset = signal.rowB;

                lastX = signal.level;
                // number of steps in one measure
                int beatWidth = (int) Math.round(1.0 / interval * beatCount * (4.0 / data.beatDenominator));

                // Example for beatWidth: interval 0.25 in 4/4 gives round(4 × 4 × 1) = 16, and in
                // 6/8 gives round(4 × 6 × 0.5) = 12. A level not above interval adds no filler.
                if (lastX > interval) {
                    // The cast truncates: level 1.0 at interval 0.25 gives 4 steps, so filler rows
                    // 1 to 3, while level 0.99 gives only 3 steps.
                    int stepCount = (int) (lastX / interval);
                    // Example: rowB 1800 with interval 0.25 gives round(1800 / 480 / 0.25) = 15.
                    int offsetSteps = (int) Math.round(offset / 480.0 / interval);
                    for (int row = 1; row < stepCount; row++) {
                        LinkState marker = new LinkState(true);
                        // Filler weights take the pool slots right after the seed: a seed in slot
                        // 10 puts rows 1 to 3 in slots 11, 12 and 13.
                        marker.weight = cursor.weight + row;
                        marker.startIndex = cursor.startIndex;
                        // Integer division counts whole beatWidth spans passed. With offsetSteps
                        // 15 and beatWidth 16, row 1 gives 16 / 16 = 1, so the first filler
                        // already sits one index later and its startIndex is refetched from
                        // data.getStartTick.
                        marker.index = cursor.index + (row + offsetSteps) / beatWidth;
                        if (marker.index != cursor.index) {
                            marker.startIndex = data.getStartTick(marker.index);

                        }
                        if (isSecondary) {
                            marker.secondary = new Options();
                            // Fillers are inactive but copy the seed's complete flag, so the
                            // fillers of an "N" signal are complete too.
                            marker.secondary.active = false;
                            marker.secondary.complete = cursor.secondary.complete;
                            // Every filler of one signal points at the seed's own noteIds set, not
                            // at a copy.
                            marker.secondaryIds = noteIds;

                        } else {
                            marker.primary = new Options();
                            marker.primary.active = false;
                            marker.primary.complete = cursor.primary.complete;
                            marker.primaryIds = noteIds;
                        }

                        desc.add(marker);
                    }
                }

            }


            boolean handled = true;
            int poolSize = pool.size();
            // Entries are merged in the order they were built, each seed followed by its fillers,
            // into the existing pool entry at their weight.
            for (int p = 0, n = desc.size(); p < n; p++) {
                LinkState element = desc.get(p);
                if (element.weight < poolSize) {
                    LinkState current = pool.get((int) element.weight);
                    current.merge(element, isSecondary);

                } else {
                    // One out-of-range weight ends the whole call; entries before it in this group
                    // have already been merged.
                    handled = false;

                    break;
                }


            }

            if (!handled) {
                return false;

            }
        }
        return true;

    }

    /**
     * Works like buildNodes, but entries are keyed by columnIndex rather than looked up in a map.
     * Every signal with nonzero level becomes an entry, and its fillers sit every interval × 480
     * after it. Within one group a later entry with the same key replaces an earlier one in desc.
     * Across groups, an entry already in index has the new side merged in rather than being
     * replaced. The method returns true in every case.
     */
    public static boolean buildNodeMap(PieceData data, SparseArray<List<SignalGroup>> signalLookup, SparseArray<LinkState> index, boolean isSecondary, NoteTable noteTable) {
        int totalGroups = signalLookup.size();
        for (int i = 0; i < totalGroups; i++) {
            List<SignalGroup> signals = signalLookup.valueAt(i);
            SparseArray<LinkState> desc = new SparseArray<>();
            double interval = data.minInterval;
            int beatCount = data.beatNumerator;
            List<LinkState> temp = new ArrayList<>();
            for (SignalGroup signal : signals) {
                if (signal.level == 0.0) {
                    continue;
                }
                LinkState marker = null;

                marker = new LinkState(true);
                marker.flags = signal.columnIndex;
                // weight is the step number of that position: columnIndex 960 with interval 0.25
                // gives 960 / 120 = 8.
                marker.weight = marker.flags / (480.0 * interval);
                marker.startIndex = signal.startIndex;
                marker.index = signal.endIndex;
                marker.endIndex = signal.currentIndex;
                Options optionsData = new Options();

                if (isSecondary) {
                    marker.secondary = optionsData;
                } else {
                    marker.primary = optionsData;
                }
                optionsData.active = true;
                optionsData.detail = signal;
                optionsData.ids = new HashSet<>();
                optionsData.levels = new SparseArray<>();
                String[] labels = signal.label.split("\\|");
                for (String label : labels) {
                    if (label.equals("N")) {
                        optionsData.complete = true;
                        optionsData.active = false;

                    } else {
                        if (optionsData.detail.weight > 0.0 && noteTable != null) {
                            int noteId = noteTable.getIndexByName(label);
                            optionsData.ids.add(noteId);
                            double freq = noteTable.getFrequencyByName(label);
                            optionsData.levels.put(noteId, freq);
                        }
                    }
                }
                temp.add(marker);
            }

            int offset;
            for (int k = 0, m = temp.size(); k < m; k++) {
                LinkState cursor = temp.get(k);
                desc.put(cursor.flags, cursor);

                Options optionsData = null;

                if (isSecondary) {
                    optionsData = cursor.secondary;
                } else {
                    optionsData = cursor.primary;
                }
                SignalGroup signal = null;

                signal = optionsData.detail;

                Set<Integer> noteIds = optionsData.ids;
                offset = signal.rowB;
                int altitude = signal.columnIndex;
                // Looks up data.indexByTick at columnIndex minus rowB and gets -1 when it is
                // missing; in that case fillers keep the integer-division estimate of their index.
                int endIndex = data.indexByTick.get(altitude - offset, -1);
                // number of steps in one measure
                int beatWidth = (int) Math.round(1.0 / interval * beatCount * (4.0 / data.beatDenominator));
                double segmentSpan = signal.level;
                if (segmentSpan > interval) {
                    int stepCount = (int) (segmentSpan / interval);
                    int offsetSteps = (int) Math.round(offset / 480.0 / interval);
                    for (int k2 = 1; k2 < stepCount; k2++) {
                        // Example: columnIndex 960, interval 0.25 and level 0.75 give fillers at
                        // 1080 and 1200 with weights 9 and 10. The int cast truncates a fractional
                        // interval × 480 product.
                        int nextAltitude = (int) (altitude + k2 * interval * 480.0);
                        LinkState marker = new LinkState(true);
                        marker.flags = nextAltitude;
                        marker.weight = nextAltitude / (interval * 480.0);
                        marker.startIndex = cursor.startIndex;
                        marker.index = cursor.index + (k2 + offsetSteps) / beatWidth;

                        if (endIndex != -1) {
                            // When the lookup succeeded, findIndexBefore at the filler position
                            // replaces the estimate, and endIndex is read from measureNumbers at
                            // that index.
                            marker.index = data.findIndexBefore(nextAltitude, endIndex);
                            marker.endIndex = data.measureNumbers.get(marker.index);
                        }
                        if (marker.index != cursor.index) {
                            marker.startIndex = data.getStartTick(marker.index);
                        }
                        if (isSecondary) {
                            marker.secondary = new Options();
                            marker.secondary.active = false;
                            marker.secondary.complete = cursor.secondary.complete;
                            marker.secondaryIds = noteIds;
                        } else {
                            marker.primary = new Options();
                            marker.primary.active = false;
                            marker.primary.complete = cursor.primary.complete;
                            marker.primaryIds = noteIds;
                        }
                        // put replaces any entry already at that key in this group, whether it was
                        // a seed or a filler.
                        desc.put(marker.flags, marker);
                    }
                }
            }
            // desc is walked in ascending key order. New keys are inserted, and existing keys
            // merge the new side into the stored entry.
            for (int m = 0, n = desc.size(); m < n; m++) {
                LinkState marker = desc.valueAt(m);
                LinkState first = index.get(marker.flags);
                if (first == null) {
                    index.put(marker.flags, marker);

                } else {
                    first.merge(marker, isSecondary);
                }
            }


        }
        return true;
    }

    /**
     * Builds entries from one flat signal list into index keyed by columnIndex, using only signals
     * whose endIndex is at least minIndex. Normally only positively weighted signals become
     * entries, and each spans its weight, cut short at the next entry. With forceInsert every
     * signal becomes an entry and spans its full level. If index held entries on entry, a stored
     * entry at the same key only has the built side swapped in, so its other side survives.
     * Returns true in every case.
     */
    public static boolean buildNodesFromList(PieceData data, List<SignalGroup> signals, SparseArray<LinkState> index,
                                             boolean isSecondary, NoteTable noteTable, int minIndex, boolean forceInsert) {
        int offset;
        double interval = data.minInterval;
        int beatCount = data.beatNumerator;
        List<LinkState> desc = new ArrayList<>();
        SignalGroup previous = null;
        for (SignalGroup signal : signals) {
            LinkState marker;
            // Skipped signals never become previous either, so flag bits are never handed to a
            // signal below minIndex.
            if (signal.endIndex < minIndex) {
                continue;
            }
            if (forceInsert || signal.weight > 0.0) {
                marker = null;
                marker = new LinkState(true);
                marker.flags = signal.columnIndex;
                marker.weight = marker.flags / (480.0 * interval);
                marker.startIndex = signal.startIndex;
                marker.index = signal.endIndex;
                marker.endIndex = signal.currentIndex;
                Options optionsData = new Options();

                if (isSecondary) {
                    marker.secondary = optionsData;
                } else {
                    marker.primary = optionsData;
                }
                optionsData.active = true;
                optionsData.detail = signal;
                optionsData.ids = new HashSet<>();
                optionsData.levels = new SparseArray<>();
                String[] labels = signal.label.split("\\|");
                for (String label : labels) {
                    if (label.equals("N")) {
                        optionsData.complete = true;
                        optionsData.active = false;

                    } else {
                        if (optionsData.detail.weight > 0.0 && noteTable != null) {
                            int noteId = noteTable.getIndexByName(label);
                            optionsData.ids.add(noteId);
                            double freq = noteTable.getFrequencyByName(label);
                            optionsData.levels.put(noteId, freq);
                        }
                    }
                }
                desc.add(marker);
            }

            // a zero-weight signal hands its flag bits over to the previous weighted one
            if (!forceInsert) {
                if (signal.weight == 0.0) {
                    if (previous != null && (signal.hasFlagBit2() || signal.hasFlagBit4())) {
                        // flags & 6 keeps only the bit values 2 and 4, and the OR adds them
                        // without clearing the previous signal's own bits.
                        previous.flags |= (signal.flags & 6);
                    }
                }

            }
            // previous is updated even under forceInsert, but the hand-over above runs only
            // without it.
            if (signal.weight > 0.0) {
                previous = signal;
            }
        }
        int linkCount = index.size();
        // isEmpty is true when index already held entries before this call. Only then are stored
        // entries looked up. Otherwise every entry is put directly, and a later duplicate key
        // replaces the earlier one.
        boolean isEmpty = (linkCount > 0);
        LinkState previousLink = null;
        for (int q = 0, s = desc.size(); q < s; q++) {
            LinkState marker = desc.get(q);
            LinkState first = null;

            if (isEmpty) {

                first = index.get(marker.flags);
                if (first != null) {
                    // The stored entry takes rankA and the three indices from the new marker only
                    // when its other side is inactive and the new side is active; otherwise its
                    // own indices stay.
                    if (isSecondary) {
                        first.secondary = marker.secondary;
                        if (first.primary == null) {

                        } else {
                            if (!first.primary.active) {
                                if (marker.secondary.active) {
                                    first.rankA = marker.rankA;

                                    first.startIndex = marker.startIndex;
                                    first.index = marker.index;
                                    first.endIndex = marker.endIndex;

                                }
                            }
                        }
                    } else {
                        first.primary = marker.primary;
                        if (first.secondary == null) {

                        } else {
                            if (!first.secondary.active) {
                                if (marker.primary.active) {
                                    first.rankA = marker.rankA;

                                    first.startIndex = marker.startIndex;
                                    first.index = marker.index;
                                    first.endIndex = marker.endIndex;
                                }
                            }
                        }
                    }
                    // Continuing with the stored entry means the fillers below start from its
                    // indices, not from the new marker's.
                    marker = first;


                } else {
                    index.put(marker.flags, marker);

                }

            } else {
                index.put(marker.flags, marker);

            }
            Options optionsData = null;

            if (isSecondary) {
                optionsData = marker.secondary;
            } else {
                optionsData = marker.primary;
            }
            SignalGroup signal = null;

            signal = optionsData.detail;

            Set<Integer> noteIds = optionsData.ids;
            double segmentSpan = forceInsert ? signal.level : signal.weight;
            if (!forceInsert) {
                previousLink = null;
                // previousLink is the entry after this one in desc, and the gap in weight caps the
                // span so fillers stop before it. Example: weights 8 and 10 at interval 0.25 give
                // a gap of 0.5, so a span of 1.0 is cut to 0.5 and yields one filler. The 1e-6
                // margin keeps a span equal to the gap from being cut by float noise.
                if (q + 1 < desc.size()) {
                    previousLink = desc.get(q + 1);
                }
                if (previousLink != null) {
                    double offset2 = (previousLink.weight - marker.weight) * interval;
                    if (segmentSpan - offset2 > 1.0E-6d) {
                        segmentSpan = offset2;
                    }
                }
            }
            offset = signal.rowB;
            int altitude = signal.columnIndex;
            int endIndex = data.indexByTick.get(altitude - offset, -1);
            // number of steps in one measure
            int beatWidth = (int) Math.round(1.0 / interval * beatCount * (4.0 / data.beatDenominator));
            if (segmentSpan > interval) {
                // Here the count is rounded, not truncated: a span of 0.99 at interval 0.25 gives
                // round(3.96) = 4 steps.
                int stepCount = (int) Math.round(segmentSpan / interval);
                int offsetSteps = (int) Math.round(offset / 480.0 / interval);
                for (int k2 = 1; k2 < stepCount; k2++) {
                    int nextAltitude = (int) (altitude + k2 * interval * 480.0);
                    LinkState marker2 = null;

                    // A stored entry at the filler position is reused with its indices kept; only
                    // its side Options is replaced below.
                    if (isEmpty) {
                        marker2 = index.get(nextAltitude);
                    }
                    if (marker2 == null) {
                        marker2 = new LinkState(true);
                        marker2.flags = nextAltitude;
                        marker2.weight = nextAltitude / (interval * 480.0);
                        marker2.startIndex = marker.startIndex;
                        marker2.index = marker.index + (k2 + offsetSteps) / beatWidth;

                        if (endIndex != -1) {
                            marker2.index = data.findIndexBefore(nextAltitude, endIndex);
                            marker2.endIndex = data.measureNumbers.get(marker2.index);
                        }
                        if (marker2.index != marker.index) {
                            marker2.startIndex = data.getStartTick(marker2.index);

                        }
                        index.put(marker2.flags, marker2);
                    }
                    if (isSecondary) {
                        // A fresh Options replaces whatever that side held on a reused entry.
                        marker2.secondary = new Options();
                        marker2.secondary.active = false;
                        marker2.secondary.complete = marker.secondary.complete;
                        // A positive kind is copied with primaryNode onto a fresh SignalGroup
                        // detail, so the fillers carry it.
                        if (signal.kind > 0) {
                            if (marker2.secondary.detail == null) {
                                marker2.secondary.detail = new SignalGroup();
                            }
                            marker2.secondary.detail.kind = signal.kind;
                            marker2.secondary.detail.primaryNode = signal.primaryNode;
                        }
                        // the last step takes over the flag bits of the signal
                        if (k2 == stepCount - 1 && (signal.hasFlagBit2() || signal.hasFlagBit4())) {
                            if (marker2.secondary.detail == null) {
                                marker2.secondary.detail = new SignalGroup();
                            }
                            marker2.secondary.detail.flags = (signal.flags & 6);
                            // -7 is the complement of 6, so this clears bit values 2 and 4 on the
                            // source signal once they move; a later call over the same list finds
                            // them gone.
                            signal.flags &= -7;
                        }
                        marker2.secondaryIds = noteIds;
                    } else {
                        marker2.primary = new Options();
                        marker2.primary.active = false;
                        marker2.primary.complete = marker.primary.complete;
                        if (signal.kind > 0) {
                            if (marker2.primary.detail == null) {
                                marker2.primary.detail = new SignalGroup();
                            }
                            marker2.primary.detail.kind = signal.kind;
                            marker2.primary.detail.primaryNode = signal.primaryNode;
                        }
                        if (k2 == stepCount - 1 && (signal.hasFlagBit2() || signal.hasFlagBit4())) {
                            if (marker2.primary.detail == null) {
                                marker2.primary.detail = new SignalGroup();
                            }
                            marker2.primary.detail.flags = (signal.flags & 6);
                            signal.flags &= -7;
                        }

                        marker2.primaryIds = noteIds;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Places signals into a list pool by running step count and records where each one went in
     * indexLookup. weightBase grows by floor(level / interval) for every signal at or above
     * minIndex, even one that gets no entry. Each new entry takes the value weightBase had before
     * its own signal added to it. With an empty pool, entries and fillers are appended. With a
     * non-empty pool, its entries are taken in order instead, and false is returned once the pool
     * runs out, with earlier pool entries already changed.
     */
    public static boolean buildNodesWithMap(PieceData data, List<SignalGroup> signals, List<LinkState> pool,
                                            boolean isSecondary, NoteTable noteTable, int minIndex, boolean forceInsert, Map<String, Integer> indexLookup) {
        int offset;
        double interval = data.minInterval;
        int beatCount = data.beatNumerator;
        List<LinkState> desc = new ArrayList<>();
        int weightBase = 0;
        SignalGroup previous = null;
        for (SignalGroup signal : signals) {
            LinkState marker;
            if (signal.endIndex < minIndex) {
                continue;
            }
            if (forceInsert || signal.weight > 0.0) {
                marker = null;
                marker = new LinkState(true);

                marker.weight = weightBase;

                marker.startIndex = signal.startIndex;
                marker.index = signal.endIndex;
                marker.endIndex = signal.currentIndex;
                // Example: levels 1.0, 0.5 and 1.0 at interval 0.25 give weights 0, 4 and 6 under
                // each signal's primaryKey. The secondaryKey is written only when both rowA and
                // rowB are positive.
                indexLookup.put(signal.primaryKey(), weightBase);
                if (signal.rowA > 0 && signal.rowB > 0) {
                    indexLookup.put(signal.secondaryKey(), weightBase);

                }
                Options optionsData = new Options();

                if (isSecondary) {
                    marker.secondary = optionsData;
                } else {
                    marker.primary = optionsData;
                }
                optionsData.active = true;
                optionsData.detail = signal;
                optionsData.ids = new HashSet<>();
                optionsData.levels = new SparseArray<>();
                String[] labels = signal.label.split("\\|");
                for (String label : labels) {
                    if (label.equals("N")) {
                        optionsData.complete = true;
                        optionsData.active = false;

                    } else {
                        if (optionsData.detail.weight > 0.0 && noteTable != null) {
                            int noteId = noteTable.getIndexByName(label);
                            optionsData.ids.add(noteId);
                            double freq = noteTable.getFrequencyByName(label);
                            optionsData.levels.put(noteId, freq);
                        }
                    }
                }
                desc.add(marker);
            }
            // a zero-weight signal hands its flag bits over to the previous weighted one
            if (!forceInsert) {
                if (signal.weight == 0.0) {
                    if (previous != null && (signal.hasFlagBit2() || signal.hasFlagBit4())) {
                        previous.flags |= (signal.flags & 6);
                    }
                }
            }
            int weight = (int) (signal.level / interval);
            weightBase += weight;
            if (signal.weight > 0.0) {
                previous = signal;
            }
        }
        int poolSize = pool.size();

        // Whether to reuse is decided once from the pool size at entry. In reuse mode the pool
        // entries receive the new side and keep their weights and indices, unless their other side
        // is inactive and the new side is active.
        boolean reuse = poolSize > 0;
        int seed = 0;

        for (int q = 0, m = desc.size(); q < m; q++) {
            LinkState marker = desc.get(q);
            if (reuse) {
                // seed counts pool entries consumed: one per signal entry plus one per filler, the
                // same count an empty-pool call appends for the same step counts.
                if (seed >= poolSize) {
                    return false;
                }
                LinkState first = pool.get(seed);
                if (isSecondary) {
                    first.secondary = marker.secondary;
                    if (first.primary == null) {
                    } else {
                        if (!first.primary.active) {
                            if (marker.secondary.active) {
                                first.rankA = marker.rankA;
                                first.startIndex = marker.startIndex;
                                first.index = marker.index;
                                first.endIndex = marker.endIndex;
                            }
                        }
                    }
                } else {
                    first.primary = marker.primary;
                    if (first.secondary == null) {
                    } else {
                        if (!first.secondary.active) {
                            if (marker.primary.active) {
                                first.rankA = marker.rankA;
                                first.startIndex = marker.startIndex;
                                first.index = marker.index;
                                first.endIndex = marker.endIndex;
                            }
                        }
                    }
                }
                marker = first;
            } else {
                pool.add(marker);
            }
            Options optionsData = null;

            if (isSecondary) {
                optionsData = marker.secondary;
            } else {
                optionsData = marker.primary;
            }
            SignalGroup signal = null;

            signal = optionsData.detail;

            Set<Integer> noteIds = optionsData.ids;
            double segmentSpan = forceInsert ? signal.level : signal.weight;
            if (!forceInsert) {
                LinkState previousLink = null;
                if (q + 1 < desc.size()) {
                    previousLink = desc.get(q + 1);
                }
                if (previousLink != null) {
                    double offset2 = (previousLink.weight - marker.weight) * interval;
                    if (segmentSpan - offset2 > 1.0E-6d) {
                        segmentSpan = offset2;
                    }
                }
            }
            offset = signal.rowB;
            // number of steps in one measure
            int beatWidth = (int) Math.round(1.0 / interval * beatCount * (4.0 / data.beatDenominator));
            if (segmentSpan > interval) {
                int stepCount = (int) Math.round(segmentSpan / interval);
                int offsetSteps = (int) Math.round(offset / 480.0 / interval);
                for (int k2 = 1; k2 < stepCount; k2++) {
                    LinkState marker2;
                    // In reuse mode a filler takes the next pool entry as it is, keeping its
                    // weight and indices, and no key is written to indexLookup.
                    if (reuse) {
                        seed++;
                        if (seed >= poolSize) {
                            return false;
                        }
                        marker2 = pool.get(seed);
                    } else {
                        marker2 = new LinkState(true);
                        // Filler weights count up from the signal's own weight by one per step.
                        marker2.weight = marker.weight + k2;
                        marker2.startIndex = marker.startIndex;
                        marker2.index = marker.index + (k2 + offsetSteps) / beatWidth;

                        if (marker2.index != marker.index) {
                            marker2.startIndex = data.getStartTick(marker2.index);

                        }
                        if (signal.rowB >= 0) {
                            // Keys are written only when rowB is not negative, and diff wraps at
                            // beatCount × 480. Example: rowB 0, interval 0.25, beatCount 4 and
                            // step 1 give (0 + 120) % 1920 = 120, so the key reads
                            // startIndex|index|120.
                            int diff = (int) (offset + k2 * interval * 480.0) % (beatCount * 480);
                            indexLookup.put(String.valueOf(marker2.startIndex) + "|" + String.valueOf(marker2.index) + "|" + String.valueOf(diff), (int) marker2.weight);
                        }
                    }
                    if (isSecondary) {
                        marker2.secondary = new Options();
                        marker2.secondary.active = false;
                        marker2.secondary.complete = marker.secondary.complete;
                        if (signal.kind > 0) {
                            if (marker2.secondary.detail == null) {
                                marker2.secondary.detail = new SignalGroup();
                            }
                            marker2.secondary.detail.kind = signal.kind;
                            marker2.secondary.detail.primaryNode = signal.primaryNode;
                        }

                        // the last step takes over the flag bits of the signal
                        if (k2 == stepCount - 1 && (signal.hasFlagBit2() || signal.hasFlagBit4())) {
                            if (marker2.secondary.detail == null) {
                                marker2.secondary.detail = new SignalGroup();
                            }

                            marker2.secondary.detail.flags = (signal.flags & 6);
                            signal.flags &= -7;
                        }
                        marker2.secondaryIds = noteIds;
                    } else {
                        marker2.primary = new Options();
                        marker2.primary.active = false;
                        marker2.primary.complete = marker.primary.complete;
                        if (signal.kind > 0) {
                            if (marker2.primary.detail == null) {
                                marker2.primary.detail = new SignalGroup();
                            }
                            marker2.primary.detail.kind = signal.kind;
                            marker2.primary.detail.primaryNode = signal.primaryNode;
                        }
                        if (k2 == stepCount - 1 && (signal.hasFlagBit2() || signal.hasFlagBit4())) {
                            if (marker2.primary.detail == null) {
                                marker2.primary.detail = new SignalGroup();
                            }
                            marker2.primary.detail.flags = (signal.flags & 6);
                            signal.flags &= -7;
                        }
                        marker2.primaryIds = noteIds;
                    }
                    if (!reuse) {
                        pool.add(marker2);
                    }
                }
            }

            // Moves past this signal's own pool entry; the fillers have already moved seed for
            // themselves.
            seed++;
        }
        return true;
    }

    /**
     * Walks forward to the first marker holding a candidate under key, then compares its strength
     * with up to four following markers. It returns by the second clear move at the latest. The
     * timeline must hold such a candidate somewhere, since the leading search has no bounds check.
     * Returns false only while rising: on a second rise past 70% of the timeline, on two missing
     * markers after a rise with run above remaining, or when the window ends still rising.
     */
    public static boolean hasPeakAhead(List<Marker> timeline, int key, int remaining) {
        int count = timeline.size();
        PitchDetector.Candidate anchor = null;
        int cursor = 0;
        int missGap = 0;
        int run = 0;

        for (anchor = timeline.get(cursor).entries.get(key); anchor == null; anchor = timeline.get(cursor).entries.get(key)) {
            // missGap keeps the misses counted before the first hit, so after one leading miss a
            // single miss inside the window already reaches 2.
            missGap++;
            cursor++;
        }
        double prev = anchor.strength;
        cursor++;
        int limit = cursor + 4;
        // limit is cut to count only once it passes count - 1. With count 10 and the first hit at
        // index 4, the window covers indices 5 to 8 and leaves index 9 out.
        if (limit > count - 1) {
            limit = count;
        }
        run = 1;
        // 0: undecided, 1: rising, 2: falling
        int state = 0;
        while (cursor < limit) {
            anchor = timeline.get(cursor).entries.get(key);
            if (anchor == null) {
                missGap++;
                if (missGap >= 2) {
                    return run <= remaining || state != 1;
                }
            } else {
                missGap = 0;
                run++;
                double current = anchor.strength;
                // A value above prev / 1.1 counts as rising. With prev 1.0, a value of 0.95 rises
                // (1.045 > 1.0) and 0.9 falls (0.99).
                if (current * 1.1 > prev) {
                    if (state == 0) {
                        state = 1;

                    } else {
                        if (state == 1) {
                            // A second rise returns true unless it comes past 70% of the timeline;
                            // cursor 8 of 10 gives 0.8 and returns false.
                            return !((double) cursor / (double) count > 0.7);
                        } else {
                            if (state == 2) {
                                return true;
                            }
                        }
                    }
                } else {
                    if (state != 0) {
                        if (state == 1) {
                            return true;
                        }
                        if (state == 2) {
                            return true;
                        }
                    } else {
                        state = 2;
                    }
                }
                prev = current;
            }
            cursor++;
        }

        return state != 1;
    }

    /**
     * Looks back over the last remaining + 1 markers, or fewer on a shorter timeline, for one
     * whose ratio reaches the anchor's ratio, raising the bar to each new hit. Because the walk
     * runs backward, a tie moves the hit earlier. Returns true when such a marker exists and is
     * not the oldest one examined. Example: size 5 with remaining 2 examines indices 4, 3 and 2; a
     * best hit at 2 gives false, and one at 3 gives true.
     */
    public static boolean hasRisingTail(List<Marker> timeline, Marker anchor, int remaining) {
        double top = anchor.ratio;
        int cursor = timeline.size() - 1;
        int step = 0;
        int idx = -1;
        while (step <= remaining) {
            if (cursor < 0) {
                break;
            }
            Marker segment = timeline.get(cursor);
            double value = segment.ratio;
            if (value >= top) {
                idx = cursor;
                top = value;

            }
            step++;
            cursor--;
        }
        // cursor + 1 is the index of the oldest marker examined, whether the loop ended on the
        // step count or at the start of the list.
        return idx != -1 && idx != cursor + 1;
    }

    /**
     * Writes all clips back to back as one WAV file called name in FileCleaner's directory, with
     * sampleRate × 2 as the byte rate. Any exception is printed and swallowed, so the caller is
     * never told of a failure, and a partly written file can remain.
     */
    public static void writeWavFile(String name, List<Sample2> clips, int sampleRate) {
        File dir = new File(FileCleaner.getDirPath());
        if (!dir.exists()) {
            // mkdir creates only the last directory level; if a parent is missing, the directory
            // is not made and opening the stream then fails into the catch.
            dir.mkdir();
        }
        String path = (new File(dir, name)).getAbsolutePath();
        File file = new File(path);
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bfs = new BufferedOutputStream(fos)) {
            int sum = 0;
            for (int i = 0, total = clips.size(); i < total; i++) {
                sum += clips.get(i).samples.length;
            }
            // Two bytes per sample: 1000 samples give 2000 data bytes and a total of 2044 with the
            // 44-byte header.
            int dataBytes = sum * 2;
            int totalBytes = dataBytes + 44;
            int bitRate = sampleRate * 2;
            WavHeader.write(bfs, dataBytes, totalBytes, sampleRate, 1, bitRate);

            for (int j = 0, m = clips.size(); j < m; j++) {
                Sample2 item = clips.get(j);
                for (int k = 0; k < item.samples.length; k++) {
                    short value = item.samples[k];
                    // little-endian 16-bit sample
                    bfs.write(new byte[]{(byte) (value & 0xff), (byte) (value >> 8 & 0xff)});
                }
            }
            bfs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts how many of center and center + 12, 19, 24 and 28 are in counter.noteIds, from 0 to
     * 5; a center listed in locks scores 0. Example: noteIds {40, 52, 59} with center 40 hits 40,
     * 52 and 59, for a count of 3.
     */
    public static int countNeighbors(int center, Set<Integer> locks, NoteCache counter) {
        int total = 0;
        if (!locks.contains(center)) {
            int base = center;
            if (counter.noteIds.contains(center)) {
                total++;
            }

            for (int i = 0, n = gridSteps.length; i < n; i++) {
                int candidate = base + gridSteps[i];
                if (!locks.contains(center) && counter.noteIds.contains(candidate)) {
                    total++;
                }

            }
            return total;
        } else {
            return 0;
        }
    }

    /**
     * Builds one text line: the id, the start time as mm:ss.SSS, the confidence to two decimals,
     * then every peak sorted by ascending index as its note name with start time, duration and
     * strength in parentheses. Example shape: "7. 01:05.432 - 0.93,  - NAME(0.50, 1.20, 0.80, ),".
     * String.format here uses the default locale, so the decimal separator follows it.
     */
    public static String formatRecord(SessionData packet, NoteTable noteTable) {
        lastDate.setTime(packet.startTick);
        String stamp = timeFormat.format(lastDate);
        // Sorting a copy leaves packet.peaks in its own order.
        List<PeakInfo> peaks = new ArrayList<>(packet.peaks);
        peaks.sort(new Comparator<PeakInfo>() {
            @Override
            public int compare(PeakInfo o1, PeakInfo o2) {
                return o1.index - o2.index;
            }
        });
        String body = "";
        for (int i = 0, n = peaks.size(); i < n; i++) {
            PeakInfo peak = peaks.get(i);
            body = body + noteTable.getName(peak.index);
            body = body + ("(");

            body = body + (String.format("%1.2f, ", peak.startTime));
            body = body + (String.format("%1.2f, ", peak.duration));
            body = body + (String.format("%1.2f, ", peak.strength));
            body = body + (")");
            body = body + (",");

        }
        return packet.id + "" + ". " + stamp + " - " + String.format("%.2f, ", packet.confidence) + " - " + body;


    }

    /**
     * Starts a track in ref from marker. It sets upperIndex to marker.state and both bounds to
     * marker.start. Each of the marker's note indices gets a count of 1 and its candidate
     * frequency as weight. Every index in marker.indices needs a candidate in marker.entries,
     * since its freq is read. addTrackPositionCount then adds to these counts.
     */
    public static void addTrackPosition(NoteCache ref, Marker marker) {
        ref.segments.add(marker);
        ref.upperIndex = marker.state;
        ref.upperBound = ref.lowerBound = marker.start;
        for (int i = 0, n = marker.indices.size(); i < n; i++) {
            int idx = marker.indices.get(i);
            // put overwrites, so a count left from earlier under the same index restarts at 1,
            // while other indices keep their old counts.
            ref.noteCounts.put(idx, 1);
            if (ref.weights == null) {
                ref.weights = new SparseArray<>();
            }
            PitchDetector.Candidate info = marker.entries.get(idx);
            ref.weights.put(idx, info.freq);

        }
    }

    /**
     * Starts segment at item: start and end time both become its timestamp, and minimum and
     * maximum both become its source frequency, the state that addItemWithBounds then widens.
     */
    public static void addItem(Segment segment, IdentifiedItem item) {
        segment.points.add(item);
        segment.lastIndex = item.code;
        segment.endTime = segment.startTime = item.timestamp;
        segment.maximum = segment.minimum = item.source.freq;
    }


    /**
     * Appends this segment's points, then those of the directly following segment only; segments
     * after that one are not reached.
     */
    public static void collectItems(Segment segment, List<IdentifiedItem> buffer) {
        buffer.addAll(segment.points);
        Segment tail = segment.next;
        if (tail != null) {
            buffer.addAll(tail.points);
        }

    }

    /**
     * Mirrors hasPeakAhead from the end backward: finds the last marker holding a candidate under
     * key and compares it with up to four earlier markers. Rises may repeat until run passes
     * segmentLimit, which returns false. After a rise, a drop to 80% or less of the latest rising
     * value returns true, while a smaller dip keeps going. Any move after a first fall returns
     * true, and a window ending while rising returns false. The timeline must hold such a
     * candidate, since the backward search has no bounds check.
     */
    public static boolean hasFallingTrend(List<Marker> timeline, int key, int remaining) {
        int count = timeline.size();
        int cursor = count - 1;
        // idle also counts the trailing misses skipped before the anchor, as missGap does in
        // hasPeakAhead.
        int idle = 0;
        PitchDetector.Candidate anchor = timeline.get(cursor).entries.get(key);
        while (anchor == null) {
            idle++;
            cursor--;
            anchor = timeline.get(cursor).entries.get(key);
        }

        double prev = anchor.strength;
        double high = 0.0;
        cursor--;
        // stop is an exclusive lower bound. An anchor at 9 leaves cursor 8 and stop 4, so indices
        // 8 down to 5 are compared. It never goes below -1, so index 0 can be reached.
        int stop = cursor - 4;
        if (stop < -1) {
            stop = -1;
        }
        // segmentLimit is the smaller of count / 3 and remaining. Example: count 30 and remaining
        // 2 give 2, so the anchor plus two rises makes run 3 and returns false.
        int segmentLimit = count / 3;
        if (remaining < segmentLimit) {
            segmentLimit = remaining;
        }
        int run = 1;
        // 0: undecided, 1: rising, 2: falling
        int state = 0;
        while (cursor > stop) {
            anchor = timeline.get(cursor).entries.get(key);
            if (anchor == null) {
                idle++;
                if (idle >= 2) {
                    return run <= remaining || state != 1;

                }
            } else {
                idle = 0;
                run++;
                double current = anchor.strength;
                if (current * 1.1 > prev) {
                    if (state == 0) {
                        state = 1;
                        high = current;
                    } else {
                        if (state == 1) {
                            if (run > segmentLimit) {
                                return false;
                            }
                            high = current;
                        } else {
                            if (state == 2) {
                                return true;
                            }
                            high = current;
                        }
                    }
                    prev = current;

                } else {
                    if (state == 0) {
                        state = 2;
                        prev = current;

                    } else {
                        if (state == 1) {
                            // Example: high 1.0, prev 1.0, current 0.75. 0.825 is not above 1.0,
                            // and 0.75 / 1.0 ≤ 0.8 returns true; a current of 0.85 keeps going
                            // with prev 0.85.
                            if (current / high <= 0.8) {
                                return true;
                            }
                            prev = current;
                        } else {
                            if (state == 2) {
                                return true;
                            }
                            prev = current;

                        }
                    }
                }
            }
            cursor--;

        }
        return state != 1;

    }

    /**
     * Runs the same backward best-hit test as hasRisingTail, but on count. The walk also stops
     * once cursor drops to 2 or below, so an index of 2 or less is examined only as the newest
     * marker of a timeline with at most three markers. Example: size 5 with remaining at least 1
     * examines indices 4 and 3; a hit at 3 is the oldest examined and gives false.
     */
    public static boolean hasDecliningTail(List<Marker> timeline, Marker anchor, int remaining) {
        int peakValue = anchor.count;
        int cursor = timeline.size() - 1;
        int step = 0;
        int idx = -1;
        while (step <= remaining) {
            if (cursor < 0) {
                break;
            }
            int count = timeline.get(cursor).count;
            if (count >= peakValue) {
                idx = cursor;
                peakValue = count;
            }
            step++;
            cursor--;

            if (cursor <= 2) {
                break;
            }
        }
        return idx != -1 && idx != cursor + 1;
    }

    /**
     * Adds marker to a track that addTrackPosition began. upperBound moves to marker.start, while
     * lowerBound and upperIndex stay. Each of the marker's note counts grows by one, maxCount
     * keeps the largest count seen, and each weight is replaced by the latest candidate frequency.
     * Example: a note counted 2 that appears again becomes 3, and maxCount rises to 3 if it was
     * lower.
     */
    public static void addTrackPositionCount(NoteCache ref, Marker marker) {
        ref.segments.add(marker);
        ref.upperBound = marker.start;
        for (int i = 0, n = marker.indices.size(); i < n; i++) {
            int idx = marker.indices.get(i);
            int base = ref.noteCounts.get(idx) + 1;
            if (base > ref.maxCount) {
                ref.maxCount = base;

            }
            ref.noteCounts.put(idx, base);
            if (ref.weights == null) {
                ref.weights = new SparseArray<>();
            }
            PitchDetector.Candidate info = marker.entries.get(idx);
            ref.weights.put(idx, info.freq);

        }
    }

    /**
     * Extends a segment that addItem started: endTime moves to the item's timestamp and the
     * frequency range widens, while startTime and lastIndex stay. The else branch is enough
     * because addItem sets minimum equal to maximum and they only move apart, so a value above the
     * maximum cannot also be below the minimum.
     */
    public static void addItemWithBounds(Segment segment, IdentifiedItem item) {
        segment.points.add(item);
        segment.endTime = item.timestamp;
        if (item.source.freq > segment.maximum) {
            segment.maximum = item.source.freq;

        } else {
            if (item.source.freq < segment.minimum) {
                segment.minimum = item.source.freq;

            }
        }

    }
}
