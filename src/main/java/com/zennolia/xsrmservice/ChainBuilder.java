/*
 * Aligns a stream of note frames against an ordered list of route steps and keeps the best run of
 * consecutive matches. addFrame scores the new frame against every active step, stores each
 * measurement above 0.6 in candidatesByStart by frame and step, extends a chain when a measurement
 * sits exactly one frame and one step after its tail, and starts new chains otherwise. It also
 * checks the previous frame's measurements against recorded durations and updates bestChain.
 * pickEnd, usually reached through windowEnd, reads the selected list and frameIndex left by the
 * latest addFrame call, so it must follow addFrame: it prunes covered chains, links chains
 * backwards into groups and keeps the strongest group. reset and restartFromBest clear this shared
 * state, and restartFromBest first records the best chain as a ChainRef that applyShift reads.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Sample;
import com.zennolia.xsrmservice.route.Slot;
import com.zennolia.xsrmservice.route.SystemGroup;
import com.zennolia.xsrmservice.route.Track;
import com.zennolia.xsrmservice.route.TrackState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ChainBuilder matches every frame against the route steps and joins the
 * matches of consecutive frames into chains, then picks the best chain.
 */
public class ChainBuilder {

    /**
     * Snapshot that restartFromBest takes before clearing state: origin comes from firstIndex,
     * offset from lastPos and chain from bestChain. applyShift turns one of these back into
     * per-frame values.
     */
    public class ChainRef {
        /**
         * firstIndex at the time of the restart.
         */
        public int origin;
        /**
         * lastPos at the time of the restart.
         */
        public int offset;
        /**
         * the best chain at the time of the restart.
         */
        public Track chain = null;
    }

    /**
     * Every live chain. pickEnd sorts this list in place and removes chains from it, so any index
     * into it (lengthUpTo, prefixLength, firstChainFrom) is only meaningful for the current order.
     */
    private List<Track> chains = new ArrayList<Track>();
    /**
     * Only the route entries that passed the constructor's hasSide(flag) test; a measurement's
     * step is an index into this list, not into the list the caller passed in.
     */
    protected List<LinkState> steps;
    /**
     * scale applied to the nominal duration of a step.
     */
    protected double scale = 1.0;
    /**
     * Bounds on a step's cost (delt in tryMatch) for the frame's duration to be added to a chain's
     * average; setScale keeps minRatio at 0.25 or more and maxRatio at 1.0 or more.
     */
    protected double minRatio = 0.25;
    protected double maxRatio = 1.0;
    public int count;
    /**
     * Copied into ChainRef.offset when restartFromBest records a restart.
     */
    public int lastPos;

    // member for adjusting feature

    /**
     * enables adjusting mode, which shifts the chains to the chosen one.
     */
    public boolean adjusting;
    /**
     * Offset passed with the first frame after the frame list was empty; findChain measures idxEnd
     * against it and restarts store it as ChainRef.origin.
     */
    public int firstIndex;
    /**
     * accumulated frame shift applied in adjusting mode.
     */
    protected int trimmed;

    // chain restart feature member

    protected List<NoteCache> frames = new ArrayList<NoteCache>();
    /**
     * Measurements indexed by frame position, then by step. Every measurement that scores above
     * 0.6 is stored here, including ones left out of selected. removeChain expects an entry for
     * each frame of a chain it removes.
     */
    protected SparseArray<SparseArray<Measurement>> candidatesByStart = new SparseArray<SparseArray<Measurement>>();
    /**
     * Position of the latest frame on the route, computed as the raw frame count minus trimmed, so
     * after an adjusting shift it no longer equals the frames list index.
     */
    protected int frameIndex = 0;
    /**
     * Measurements of the current frame that either extended a chain or lie 1 to 3 steps behind
     * frameIndex; pickEnd builds its candidate chains from this list.
     */
    protected List<Measurement> selected = new ArrayList<Measurement>();
    /**
     * Step reached by the last accepted group end, or -1 before the first one; pickEnd rejects a
     * jump away from it unless the chain is long enough.
     */
    protected int refPos = -1;
    /**
     * Longest chain with a match ratio above 0.8, with ties between equal lengths going to the
     * higher score.
     */
    public int bestLength = 0;
    public Track bestChain = null;
    /**
     * Bit 1 enables matching against a step's primary side, bit 2 against its secondary side.
     */
    protected int flags;
    public List<ChainRef> restarts = new ArrayList<>();

    /**
     * 为当前帧挑选最佳的链组
     *
     * @param curPos 候选步范围的起点（含）
     * @param mxPos  候选步范围的终点（不含）
     * @return 选中链末端的步位置，没有则为 -1
     */
    public int pickEnd(int curPos, int mxPos) {
        // s0 holds the chains of this frame's selected measurements whose step lies in [curPos,
        // mxPos); all holds every selected measurement's chain, as a fallback.
        ArrayList<Track> s0, all;
        s0 = new ArrayList();
        all = new ArrayList();

        int i = 0;
        Iterator it = selected.iterator();
        // 收集本帧候选测量所在的链：全部放入 all，步位置在范围内的放入 s0
        while (it.hasNext()) {
            Measurement j = (Measurement) it.next();
            Track t = j.track;
            all.add(t);
            if (j.step >= curPos && j.step < mxPos) {
                s0.add(t);
            }
        }
        if (s0.size() == 0) {
            s0 = all;
        }

        // With nothing selected for this frame, fall back to every stored measurement of the frame
        // in the step range, attached or not.
        if (s0.size() == 0) {
            SparseArray junctions = candidatesByStart.get(frameIndex);
            if (junctions != null) {
                int n = junctions.size();
                for (i = 0; i < n; i++) {
                    Measurement j = (Measurement) junctions.valueAt(i);
                    if (j.step >= curPos && j.step < mxPos) {
                        s0.add(j.track);
                    }
                }
            }
        }

        // Window of accepted diagonal values: with 10 steps (lastStep 9) at frame 4 it is [0, 5];
        // at frame 12, past the end, it becomes [-3, 0].
        int pos = frameIndex;
        int lastStep = steps.size() - 1;
        int mxPos2 = lastStep - pos;
        int curPos2;
        if (mxPos2 < 0) {
            curPos2 = mxPos2;
            mxPos2 = 0;
        } else {
            curPos2 = 0;
        }
        ArrayList<Slot> starts = new ArrayList<>();
        ArrayList<Slot> ends = new ArrayList<>();
        // 结束在最后一步的链放入 starts，其余放入 ends
        for (Track c : chains) {
            Measurement m0 = c.first();
            Measurement m1 = c.last();
            if (m1.frame < 0 || m1.frame == pos) {
                continue;
            }
            Slot h = new Slot();
            h.startFrame = m0.frame;
            h.endFrame = m1.frame;
            h.diagonal = c.diagonal;
            h.track = c;

            if (m1.step == lastStep) {
                starts.add(h);
            } else {
                ends.add(h);
            }
        }
        // Drop chains ending at the last step that another chain covers
        int p, q, p1;
        for (Slot h : starts) {
            for (Slot h1 : ends) {
                p = h1.diagonal;
                // A chain that ends at the final step is covered when another chain with an
                // acceptable diagonal starts at the same frame and ends later, or starts earlier
                // and ends at the same frame or later; for example a final-step chain over frames
                // 5..8 is covered by one over frames 3..8.
                if (p >= curPos2 && p <= mxPos2 || p < curPos2 && h.diagonal < p || p > mxPos2 && h.diagonal > p) {
                    q = h1.startFrame;
                    p1 = h.startFrame;
                    if (q == p1 && h1.endFrame > h.endFrame || q < p1 && h1.endFrame == h.endFrame
                            || q < p1 && h1.endFrame > h.endFrame) {
                        h.covered = true;
                    }
                }
            }
        }
        // Removal waits until both loops finish so starts and ends are not changed while they are
        // being scanned.
        for (Slot h1 : starts) {
            if (h1.covered) {
                removeChain(h1.track);
            }
        }
        Set spoiled = new HashSet<Track>();
        // After Track's natural ordering, the leading run of chains whose measurement count is not
        // below the first chain's count is reordered with OffsetComparator(0); sorted is the same
        // list as chains, so this reorders chains directly.
        Collections.sort(chains);
        Track c;
        List<Track> sorted = chains;
        int n = sorted.size();
        // 长度最大的几条链再按 OffsetComparator 排序
        if (n >= 2) {
            ArrayList<Track> largest = new ArrayList<Track>();
            c = sorted.get(0);
            int count = c.measurements.size();
            for (int i1 = 0; i1 < n; i1++) {
                c = sorted.get(i1);
                if (c.measurements.size() < count) {
                    break;
                }
                largest.add(c);
            }
            Collections.sort(largest, new Track.OffsetComparator(0));
            for (int i1 = 0, ln = largest.size(); i1 < ln; i1++) {
                sorted.set(i1, largest.get(i1));
            }
        }
        n = chains.size();

        // A finished chain c discards a later chain c2 that also ended before this frame when c
        // spans c2's frames (same start and later end, earlier start and same end, or earlier
        // start and later end) and the diagonal window test passes.
        for (i = 0; i < n; i++) {
            c = chains.get(i);
            if (c.discarded) {
                continue;
            }
            Measurement m0 = c.first();
            Measurement m1 = c.last();

            if (m0.frame < 0 || m1.frame > pos) {
                continue;
            }
            for (int j = i + 1; j < n; j++) {
                Track c2 = chains.get(j);
                if (c2.discarded) {
                    continue;
                }
                Measurement m2 = c2.first();
                Measurement m3 = c2.last();
                if (m2.frame < 0 || m3.frame > pos || m3.frame == pos) {
                    continue;
                }

                // mark c2 as discarded when c covers it
                int k = c.diagonal;
                if ((k >= curPos2 && k <= mxPos2 || k < curPos2
                        && c2.diagonal < k || k > mxPos2 && c2.diagonal > k)
                        && (m0.frame == m2.frame && m1.frame > m3.frame || m0.frame < m2.frame
                        && m1.frame == m3.frame || m0.frame < m2.frame && m1.frame > m3.frame)) {
                    c2.discarded = true;
                    spoiled.add(c2);
                    j--;
                }
            }
        }

        // til marks this frame's candidate chains; s3 becomes the pool of surviving older chains
        // that groups may link back to.
        HashSet til = new HashSet();
        n = s0.size();
        for (i = 0; i < n; i++) {
            til.add(s0.get(i));
        }

        ArrayList s3 = new ArrayList();
        int rc = chains.size();
        for (i = 0; i < rc; i++) {
            c = chains.get(i);
            if (c.discarded) {
                continue;
            }
            if (til.contains(c)) {
                continue;
            }
            s3.add(c);
        }

        SystemGroup g = null;
        ArrayList b = new ArrayList();
        // Grouping and selection run only when an older chain exists; otherwise g stays null and
        // -1 is returned even if s0 is non-empty.
        if (s3.size() != 0) {

            // One group is built per entry of s0, so b stays index-parallel to s0 and gIdx can
            // later pick the group's starting chain from s0.
            int m = s0.size();
            for (i = 0; i < m; i++) {
                HashSet opt;
                c = (Track) s0.get(i);
                SystemGroup group = new SystemGroup();
                // opt starts with all of this frame's candidates plus the chain itself and grows
                // with every appended chain, so findNext can never pick a chain twice within one
                // group.
                opt = new HashSet(til);
                group.start(c);
                opt.add(c);
                Track nextChain;
                int last;
                boolean trapped;
                Measurement m4 = c.first();

                // A chain that already starts at step 0 or frame 0 cannot have a predecessor, so
                // the walk stops there.
                if (m4.step == 0 || m4.frame == 0) {
                    trapped = true;
                } else {
                    trapped = false;
                }
                if (!trapped) {
                    last = c.first().frame;
                    nextChain = findNext(s3, c, opt);
                    // A predecessor is taken only if it starts before the current chain and ends
                    // at most 3 steps before the current chain's first step; for example a chain
                    // starting at step 10, frame 12 accepts one ending at step 8 that starts at
                    // frame 7.
                    if (nextChain == null
                            || (nextChain.first().frame < last && c.first().step
                            - nextChain.last().step <= 3)) {
                        trapped = false;
                    } else {
                        trapped = true;
                    }
                    while (!trapped) {
                        if (nextChain == null) {
                            break;
                        }
                        group.append(nextChain);
                        opt.add(nextChain);
                        Measurement m5 = nextChain.first();
                        if (m5.step == 0 || m5.frame == 0) {
                            trapped = true;
                        } else {
                            trapped = false;
                        }
                        if (trapped) {
                            break;
                        }
                        m5 = nextChain.first();
                        last = m5.frame;
                        Track prevChain = nextChain;
                        nextChain = findNext(s3, prevChain, opt);
                        if (nextChain == null
                                || (nextChain.first().frame < last && prevChain
                                .first().step - nextChain.last().step <= 3)) {
                            trapped = false;
                        } else {
                            trapped = true;
                        }
                    }
                }
                b.add(group);
            }

            // Groups are ranked by count(), then score(), then span(); a later group must be
            // strictly better on the first differing key to replace an earlier one.
            int maxLen = 0;
            double maxScore = 0;
            int gIdx = -1, maxFrame = 0;
            int len;
            m = b.size();
            for (i = 0; i < m; i++) {
                SystemGroup currentGroup = (SystemGroup) b.get(i);
                len = currentGroup.count();
                if (len > maxLen) {
                    maxLen = len;
                    maxScore = currentGroup.score();
                    maxFrame = currentGroup.span();
                    gIdx = i;
                    g = currentGroup;
                } else if (len == maxLen) {
                    double score = currentGroup.score();
                    if (score > maxScore) {
                        maxScore = score;
                        maxFrame = currentGroup.span();
                        gIdx = i;
                        g = currentGroup;
                    } else if (score == maxScore) {
                        int dt = currentGroup.span();
                        if (dt > maxFrame) {
                            maxFrame = dt;
                            gIdx = i;
                            g = currentGroup;
                        }
                    }
                }
            }
            if (g != null) {
                c = g.items.getLast();
                curPos = c.last().step;
                if (refPos == -1) {
                    refPos = curPos;
                }

                // The end is accepted if it lies within 5 steps of refPos or the chain has at
                // least half that many measurements: with refPos 20 and curPos 30, len is 10, so a
                // chain of 5 measurements passes and one of 4 does not.
                len = curPos - refPos;
                if (len < 0) {
                    len = -len;
                }
                int half = len / 2;
                boolean found = false;
                boolean switched = false;
                if (len < 6 || c.measurements.size() >= half) {
                    found = true;
                }
                // If it fails, the first group whose end is 1 or 2 steps ahead of refPos is taken
                // instead and marked as switched.
                if (!found) {
                    for (i = 0, m = b.size(); i < m; i++) {
                        SystemGroup alt = (SystemGroup) b.get(i);
                        curPos = alt.items.getLast().last().step;
                        if (curPos > refPos && curPos - refPos < 3) {
                            g = alt;
                            gIdx = i;
                            found = true;
                            switched = true;
                            break;
                        }
                    }
                }
                if (found) {
                    // In adjusting mode the rival chains of this frame are only flagged discarded,
                    // and the chosen one is kept.
                    if (adjusting) {
                        for (i = 0, n = s0.size(); i < n; i++) {
                            ((Track) s0.get(i)).discarded = true;
                        }
                        c = (Track) s0.get(gIdx);
                        c.discarded = false;
                        if (!switched && c.measurements.size() >= 3) {
                            Measurement m2 = c.first();
                            int frame = m2.frame;
                            // offset is how far the chosen chain's first frame is ahead of its
                            // step; for frame 12 at step 9 it is 3, and chains starting at frame
                            // 12 or later have their frames moved back by 3 and their diagonal
                            // raised by 3.
                            int offset = frame - m2.step;
                            if (offset != 0) {
                                // Chains starting before the chosen frame are dropped, and
                                // candidatesByStart is rebuilt from the shifted chains alone so
                                // its frame keys match the new frame numbers.
                                List<Track> temp = new ArrayList<Track>(chains);
                                chains.clear();
                                candidatesByStart.clear();
                                Iterator it0 = temp.iterator();
                                while (it0.hasNext()) {
                                    Track c2 = (Track) it0.next();
                                    if (c2.first().frame >= frame) {
                                        for (int i1 = 0, ln2 = c2.measurements.size(); i1 < ln2; i1++) {
                                            m2 = c2.measurements.get(i1);
                                            m2.frame -= offset;
                                        }
                                        c2.diagonal += offset;
                                        chains.add(c2);
                                        for (int i1 = 0, ln2 = c2.measurements.size(); i1 < ln2; i1++) {
                                            m2 = c2.measurements.get(i1);
                                            SparseArray<Measurement> js = candidatesByStart
                                                    .get(m2.frame);
                                            if (js == null) {
                                                js = new SparseArray<Measurement>();
                                                candidatesByStart.put(m2.frame, js);
                                            }
                                            js.append(m2.step, m2);
                                        }
                                    }
                                }
                                // trimmed accumulates the shift so the next addFrame computes
                                // frameIndex as frame count minus trimmed, and frames.get(index +
                                // trimmed) still finds the raw frame.
                                trimmed += offset;
                            }

                        }
                    } else {
                        // 缺省模式下，则删除下边的，该帧初步匹配的候选链
                        for (i = 0, n = s0.size(); i < n; i++) {
                            c = (Track) s0.get(i);
                            if (i != gIdx) {
                                removeChain(c);
                            }
                        }
                    }
                    // Reached only when an end was accepted; after a rejection refPos keeps its
                    // previous value.
                    refPos = curPos;
                } else {
                    g = null;
                }
            }
        }

        c = g != null ? (Track) g.items.getLast() : null;
        return c != null ? c.last().step : -1;
    }

    /**
     * Adds to bestChain's measurement count the counts of those among the first idx chains that
     * share its diagonal and start before it. bestChain must be set and idx must not exceed the
     * chain count.
     */
    public int lengthUpTo(int idx) {
        Measurement m0 = bestChain.first();
        int len = bestChain.measurements.size();
        int i0 = bestChain.diagonal;

        for (int i = 0; i < idx; i++) {
            Track c = (Track) chains.get(i);
            if (c.diagonal != i0) {
                continue;
            }
            Measurement m2 = c.first();
            if (m2.frame < m0.frame) {
                len += c.measurements.size();
            }
        }

        return len;
    }

    /**
     * Looks for the first chain whose tail is exactly one frame and one step before j; chains
     * ending at the last step or already holding a measurement of j's frame are skipped. The break
     * keeps c pointing at that chain.
     */
    protected boolean attach(Measurement j) {
        Track c = null;
        boolean connected = false;
        for (Iterator i = chains.iterator(); i.hasNext(); ) {
            c = (Track) i.next();
            Measurement m0 = c.last();
            if (j.frame == m0.frame) {
                continue;
            }
            if (m0.step == steps.size() - 1) {
                continue;
            }

            int rep = m0.frame + 1;
            int col = m0.step + 1;
            int err = j.frame - rep;
            int en1 = j.step - col;
            if (err == 0 && en1 == 0) {
                connected = true;
                break;
            }
        }
        if (connected) {
            j.track = c;
            int seedCount = 0;

            // A side with no misses counts 2 for the secondary (left) side and 1 for the primary
            // (right) side, the same values addFrame gives matchCount, so seedCount equals
            // matchCount only when every scored side had zero misses; both sides scored with one
            // primary miss gives 2 against 3, a partial match.
            if (j.left != null && j.left.count == 0) {
                seedCount = 2;
            }
            if (j.right != null && j.right.count == 0) {
                seedCount++;
            }

            if (seedCount != j.matchCount) {
                c.partialCount++;
            } else {
                c.fullCount++;
            }
            c.addMeasurement(j);
        }

        return connected;
    }

    /**
     * Same sum as lengthUpTo, but adding chain scores instead of measurement counts.
     */
    public int prefixLength(int idx) {
        Measurement m0 = bestChain.first();
        int len = bestChain.score;
        int i0 = bestChain.diagonal;

        for (int i = 0; i < idx; i++) {
            Track c = (Track) chains.get(i);
            if (c.diagonal != i0) {
                continue;
            }
            Measurement m2 = c.first();
            if (m2.frame < m0.frame) {
                len += c.score;
            }
        }

        return len;
    }

    /**
     * 加入新的片段
     */
    public TrackState addFrame(NoteCache m, int offset) {
        // When the frame list is empty this call starts a new run, so the caller's offset becomes
        // firstIndex.
        int size = frames.size();
        if (size == 0) {
            firstIndex = offset;
        }
        frames.add(m);

        TrackState ts = new TrackState();
        int indexStart, indexEnd;

        selected.clear();

        // 1. 现在是切片位置，指切片在路程中的位置
        frameIndex = size - trimmed;
        indexEnd = steps.size();
        // Each active step is scored against the frame's note ids; left starts as all of the
        // frame's ids and loses those claimed by either side, so its final size is skipCount.
        for (int i = 0; i < indexEnd; i++) {
            LinkState link = steps.get(i);
            if (!link.isActive()) {
                continue;
            }

            int loopType = flags;
            HashSet left = new HashSet(m.noteIds);
            int missCount;
            int hitCount;
            Measurement j;
            missCount = 0;
            hitCount = 0;
            j = null;

            // 2. 核心算法，将切片和路线中建立匹配，
            //    切片生成的measurement是候选，后面会排出不适合的。
            if ((loopType & 2) != 0 && link.hasSide(2) && link.secondary.ids.size() > 0) {
                hitCount = 2;
                double samples = 0;
                HashSet repeaters = new HashSet();
                HashSet clicks = new HashSet();
                Iterator it = link.secondary.ids.iterator();
                Integer id;
                while (it.hasNext()) {
                    id = (Integer) it.next();
                    if (m.noteIds.contains(id)) {
                        samples += m.weights.get(id).doubleValue();
                        repeaters.add(id);
                        left.remove(id);
                    } else {
                        missCount++;
                        clicks.add(id);
                    }
                }

                j = new Measurement();
                j.left = new Sample();
                if (missCount > 0) {
                    j.left.ids = clicks;
                }
                j.left.weight = samples / (double) link.secondary.ids.size();
                j.leftPos = link.secondary.ids.size();
                j.left.count = missCount;
            }

            // Primary side, scored like the secondary side; its misses are added to missCount so
            // the check below sees both sides.
            if ((loopType & 1) != 0 && link.hasSide(1) && link.primary.ids.size() > 0) {
                hitCount++;
                int misses = 0;
                double samples = 0;
                HashSet repeaters = new HashSet();
                HashSet clicks = new HashSet();
                Iterator it = link.primary.ids.iterator();
                Integer id;
                while (it.hasNext()) {
                    id = (Integer) it.next();
                    if (m.noteIds.contains(id)) {
                        samples += m.weights.get(id).doubleValue();
                        repeaters.add(id);
                        left.remove(id);
                    } else {
                        misses++;
                        clicks.add(id);
                    }
                }

                if (j == null) {
                    j = new Measurement();
                }
                j.right = new Sample();
                if (misses > 0) {
                    j.right.ids = clicks;
                }
                j.right.weight = samples / (double) link.primary.ids.size();
                j.rightPos = link.primary.ids.size();
                j.right.count = misses;
                missCount += misses;
            }

            if (j == null) {
                continue;
            }
            j.matchCount = hitCount;
            j.skipCount = left.size();

            // When no id of either scored side is missing, both weights are set to 1.0 regardless
            // of the frame's own weights.
            if (missCount == 0) {
                if (j.right != null) {
                    j.right.weight = 1.0;
                }
                if (j.left != null) {
                    j.left.weight = 1.0;
                }
            }
            // Written as a negated comparison, so a NaN score is also rejected.
            if (!(j.getScore() > 0.6)) {
                continue;
            }
            // Every kept measurement is indexed by frame position and step, even if it is left out
            // of selected below.
            int refIndex = j.frame = frameIndex;
            int idx = j.step = i;

            SparseArray<Measurement> js = candidatesByStart.get(refIndex);
            if (js == null) {
                js = new SparseArray<>();
                candidatesByStart.put(frameIndex, js);
            }
            js.append(idx, j);
            ts.attached = attach(j);
            // unattached candidates are kept only if 1..3 steps behind the frame index
            if (!ts.attached) {
                // An unattached measurement stays selected only if its step is 1 to 3 behind
                // frameIndex: at frameIndex 10, steps 7, 8 and 9 qualify and steps 6 or 10 do not.
                int dist = frameIndex - idx;
                if (dist <= 0 || dist > 3) {
                    continue;
                }
            }
            selected.add(j);
        }

        // The previous frame's measurements that belong to a chain are checked against that
        // frame's duration; indexStart + trimmed maps the shifted position back to the raw frame,
        // for example position 6 with trimmed 3 reads frames.get(9).
        indexStart = frameIndex - 1;
        SparseArray<Measurement> junctions;
        if (indexStart >= 0) {
            junctions = candidatesByStart.get(indexStart);
            if (junctions != null) {
                NoteCache m2 = frames.get(indexStart + trimmed);
                indexEnd = junctions.size();
                for (int i = 0; i < indexEnd; i++) {
                    Measurement j = junctions.valueAt(i);
                    if (j.track != null) {
                        tryMatch(m2, j);
                    }
                }
            }
        }

        junctions = candidatesByStart.get(frameIndex);
        if (junctions != null) {
            indexEnd = junctions.size();
            for (int i = 0; i < indexEnd; i++) {
                Measurement j = junctions.valueAt(i);
                if (j.assigned) {
                    Track tmp = j.track;
                    int lenc = tmp.measurements.size();
                    // Measurements flagged assigned compete for bestChain only when their chain's
                    // match ratio is above 0.8: a longer chain wins, and an equal-length one wins
                    // only with a higher score.
                    if (tmp.matchRatio() > 0.8) {
                        if (lenc > this.bestLength) {
                            bestLength = lenc;
                            this.bestChain = j.track;
                            ts.track = bestChain;
                        } else if (lenc == this.bestLength) {
                            int bestScore;
                            if (this.bestChain == null) {
                                bestScore = 0;
                            } else {
                                bestScore = this.bestChain.score;
                            }
                            if (j.track.score > bestScore) {
                                this.bestChain = j.track;
                                ts.track = bestChain;
                            }
                        }
                    }
                } else {
                    // Any other measurement starts a new single-measurement chain scored as cost ×
                    // 100; its duration is recorded only when the step's cost equals exactly 1.0
                    // and the frame's offset is positive.
                    LinkState g = (LinkState) this.steps.get(j.step);
                    double cost = j.getScore();
                    int supply = j.step + 1;
                    Track exist = new Track();
                    j.track = exist;
                    exist.addMeasurement(j);
                    this.chains.add(exist);
                    int seedCount = 0;
                    if (j.left != null && j.left.count == 0) {
                        seedCount = 2;
                    }
                    if (j.right != null && j.right.count == 0) {
                        seedCount++;
                    }
                    if (seedCount != j.matchCount) {
                        exist.partialCount++;
                    } else {
                        exist.fullCount++;
                    }
                    exist.score = (int) (exist.score + (int) (cost * 100.0));
                    double ratio = stepCost(g, supply);
                    if (ratio == 1.0 && m.offset > 0L) {
                        exist.durationCount++;
                        exist.durationSum +=
                                (double) m.offset;
                    }
                }
            }
        }

        return ts;
    }

    /**
     * Finds the best chain to place just before time: a candidate is scored by how many of its
     * measurements survive overlap (rest) against the steps or frames left between the two
     * (freeCount), and the highest ratio wins, then the smaller weight, then the smaller lost.
     */
    private Track findNext(List<Track> buckets, Track time, Set<Track> avoid) {
        Measurement st = time.first();
        int idx1 = st.step - 1;
        int i0 = st.frame - 1;
        Track choice = null;
        // Nothing can precede a chain that starts at step 0 or frame 0.
        if (idx1 < 0 || i0 < 0) {
            return choice;
        }

        double min = 0.0D;
        int off = 10000, loss = off;
        int en0 = time.diagonal;
        int i = buckets.size();
        if (en0 < 0) {
            en0 = -en0;
        }

        for (int j = 0; j < i; j++) {
            Track sub = buckets.get(j);
            if (avoid.contains(sub)) {
                continue;
            }
            Measurement mLast = sub.last();
            int en2 = sub.diagonal;
            int absEn2 = en2;
            if (absEn2 < 0) {
                absEn2 = -absEn2;
            }
            int idx2 = en2 - time.diagonal;
            int buckLen = sub.measurements.size();
            int jammed, lost, freeCount, weight, gap, shift;
            // For a candidate whose diagonal is not above this chain's, the gap is counted in
            // frames; a negative gap means overlap, and the overlap is trimmed off the candidate's
            // length before counting its partial and unchecked measurements.
            if (idx2 <= 0) {
                gap = i0 - mLast.frame;
                if (gap < 0) {
                    buckLen += gap;
                    if (buckLen < 0) {
                        continue;
                    }

                    // A candidate trimmed to nothing is skipped unless its absolute diagonal is
                    // below this chain's, and then it counts as one clean measurement.
                    if (buckLen != 0) {
                        jammed = sub.countPartial(buckLen, true);
                        lost = buckLen - sub.countChecked(buckLen, true);
                        shift = 0;
                    } else if (absEn2 >= en0) {
                        continue;
                    } else {
                        shift = 0;
                        buckLen = 1;
                        jammed = 0;
                        lost = 0;
                    }
                } else {
                    jammed = sub.partialCount;
                    lost = buckLen - sub.hits;
                    shift = gap;
                    if (lost < 0) {
                        lost = 0;
                    }
                }
                freeCount = idx1 - mLast.step - gap + shift;
                weight = shift + jammed;
            } else if (idx2 == 0) {
                freeCount = i0 - mLast.frame;
                jammed = sub.partialCount;
                weight = freeCount + jammed;
                lost = buckLen - sub.hits;
                if (lost < 0) {
                    lost = 0;
                }
            } else {
                // For a candidate on a higher diagonal the gap is counted in steps instead, with
                // the same trimming on overlap.
                gap = idx1 - mLast.step;
                if (gap <= 0) {
                    buckLen += gap;
                    if (buckLen < 0) {
                        continue;
                    }

                    if (buckLen != 0) {
                        jammed = sub.countPartial(buckLen, true);
                        lost = buckLen - sub.countChecked(buckLen, true);
                        shift = 0;
                    } else if (absEn2 >= en0) {
                        continue;
                    } else {
                        shift = 0;
                        buckLen = 1;
                        jammed = 0;
                        lost = 0;
                    }
                } else {
                    jammed = sub.partialCount;
                    lost = buckLen - sub.hits;
                    shift = gap;
                    if (lost < 0) {
                        lost = 0;
                    }
                }
                int end = mLast.frame;
                // pending is the number of frames between the candidate's tail and this chain's
                // start that the step gap does not explain; their offsets are summed from the raw
                // frame list, capped at its size.
                int pending = i0 - end - gap;
                // candidates separated by a total offset of 5000 or more are skipped
                if (pending > 0) {
                    end++;
                    int pin = this.trimmed + end + pending;
                    int cap = this.frames.size();
                    if (pin > cap) {
                        pin = cap;
                    }
                    long ms = 0L;
                    for (end += this.trimmed; end < pin; end++) {
                        ms += this.frames.get(end).offset;
                    }
                    if (ms >= 5000L) {
                        continue;
                    }
                }
                freeCount = pending + shift;
                weight = shift + jammed;
            }

            // For example rest 4 with freeCount 2 gives 2.0, while rest 3 with freeCount 0 uses
            // 0.90 and gives about 3.33; a negative freeCount gives a negative ratio, which is
            // made positive.
            int rest = buckLen - jammed;
            if (rest < 0) {
                rest = 0;
            }

            double den = freeCount;
            if (freeCount == 0) {
                den = 0.90;
            }
            double ratio = rest / den;
            ratio = ratio < 0.0D ? -ratio : ratio;

            // min starts at 0, so a candidate with ratio 0 can still be chosen through the tie
            // branch when its weight is below the initial 10000.
            if (ratio > min) {
                min = ratio;
                choice = sub;
                off = weight;
                loss = lost;
            } else if (ratio == min) {
                if (weight < off) {
                    off = weight;
                    loss = lost;
                    choice = sub;
                } else if (weight == off && lost < loss) {
                    loss = lost;
                    choice = sub;
                }
            }
        }
        return choice;
    }

    /**
     * Runs pickEnd over 6 steps either side of frameIndex, clamped to the step list: at frameIndex
     * 3 with 20 steps the range is [0, 9).
     */
    public int windowEnd() {
        int start = frameIndex - 6;
        int end = frameIndex + 6;
        if (start < 0) {
            start = 0;
        }
        if (end >= steps.size()) {
            end = steps.size() - 1;
        }

        return pickEnd(start, end);
    }

    /**
     * Returns the index of the first chain, in the current list order, starting at or after
     * first's frame; 0 both when that is index 0 and when no chain qualifies.
     */
    public int firstChainFrom(Measurement first) {
        int i, n;
        Track c;
        for (i = 0, n = chains.size(); i < n; i++) {
            c = (Track) chains
                    .get(i);
            if (c.first().frame >= first.frame) {
                break;
            }
        }

        return i == n ? 0 : i;
    }

    /**
     * Accepts a chain only if it has at least len measurements and at least iScore, then raises
     * both thresholds to that chain's values, so a later chain must match or beat both. With
     * excludeAdjusting set, only chains whose covers(dt) is true are tried; null is returned if
     * none meets the starting thresholds.
     */
    public Track findChain(int len, int iScore, int idxEnd, boolean excludeAdjusting) {
        Track c, best = null;
        int dt = idxEnd - firstIndex;
        int bestIdx = 10000;
        for (int i = 0, n = chains.size(); i < n; i++) {
            c = chains.get(i);
            if (!excludeAdjusting || c.covers(dt)) {
                int ln2 = c.measurements.size();
                if (ln2 >= len && c.score >= iScore) {
                    // An exact tie on both length and score goes to the chain with the smaller
                    // diagonal.
                    if (ln2 != len || c.score != iScore || c.diagonal < bestIdx) {
                        len = c.measurements.size();
                        iScore = c.score;
                        bestIdx = c.diagonal;
                        best = c;
                    }
                }
            }
        }

        return best;
    }

    /**
     * 构造链路建造者，flag 用于筛选参与匹配的 link
     */
    public ChainBuilder(List<LinkState> s, int flag) {
        // flags both filters the steps here and selects which sides addFrame scores.
        flags = flag;
        steps = new ArrayList<LinkState>();
        for (int i = 0, n = s.size(); i < n; i++) {
            LinkState sub = (LinkState) s.get(i);
            if (sub.hasSide(flags)) {
                steps.add(sub);
            }
        }
    }

    /**
     * 计算某一步的标定时长，最后一步取其缺省值
     */
    private double stepCost(LinkState child, int idx) {
        // Past the last step there is no next step to measure against, so the step's own minimum
        // value is used.
        if (idx >= steps.size()) {
            return child.getMinValue();
        }

        LinkState sub = (LinkState) steps.get(idx);
        // The cost is the next step's weight minus this step's weight, times scale: weights 12 and
        // 15 at scale 2 give 6.
        double delta = sub.weight - child.weight;
        return (double) delta * scale;
    }

    /**
     * 通过时间比例来衡量测量是否与链匹配：
     * 误差小于链上样本均值的 15% 时视为连续。
     */
    private boolean tryMatch(NoteCache m, Measurement j) {
        Track c = j.track;
        int idx = j.step;
        double d = j.getScore();
        double delt = stepCost((LinkState) steps.get(idx), idx + 1);
        long offset = m.offset;
        // The frame's offset divided by the step cost gives the value compared with the chain's
        // running average.
        double cost = (double) offset / delt;

        // With no recorded durations the average is the value itself, so the error is 0 and the
        // match holds whenever cost is positive.
        double sample = c.durationCount > 0 ? c.durationSum / (double) c.durationCount : cost;

        double err = cost - sample;
        err = err < 0.0D ? -err : err;
        // 根据误差确定是不是可以合并
        boolean connected = err < sample * 0.15D;

        if (connected) {
            c.hits++;
            j.setMatched(true);

            // When j opens the chain its score is replaced rather than added to, and a connected
            // measurement counts twice as much as an unconnected one (100 against 50 times the
            // measurement score).
            if (c.first() == j) {
                c.score = (int) (100.0D * d);
            } else {
                c.score += (int) (100.0D * d);
            }

            // Only steps whose cost lies within [minRatio, maxRatio] feed the running average.
            if (delt >= minRatio && delt <= maxRatio) {
                c.durationCount++;
                c.durationSum += cost;
            }
        } else {
            // set junction miss, but no break chain.
            j.setMatched(false);
            if (c.first() == j) {
                c.score = (int) (50.0D * d);
            } else {
                c.score += (int) (50.0D * d);
            }
        }

        return connected;
    }

    /**
     * 设定旅程标度；minRatio 不小于 0.25，maxRatio 不小于 1.0。
     */
    public void setScale(double newScale) {
        // scale 0.1 gives [0.25, 1.0]; scale 2 gives [2, 2].
        scale = newScale;
        minRatio = scale;
        maxRatio = scale;
        if (scale < 0.25D) {
            minRatio = 0.25D;
        }
        if (scale < 1.0D) {
            maxRatio = 1.0D;
        }
    }

    /**
     * 从链表和候选表中同步去除 Track
     */
    public void removeChain(Track c) {
        // Each measurement's entry is removed from candidatesByStart by frame and step before the
        // chain itself is dropped, so the two structures stay in step.
        if (c.measurements == null) {
            return;
        }
        for (int i = 0, n = c.measurements.size(); i < n; i++) {
            Measurement m = c.measurements.get(i);
            SparseArray js = candidatesByStart.get(m.frame);
            js.remove(m.step);
        }
        chains.remove(c);
    }

    /**
     * 按重启记录计算链中各测量的位置差，写入 values 中较小的值。
     */
    protected void applyShift(ChainRef r2, List<Integer> values) {
        // For each measurement, pos = frame + origin and the value is step + offset − pos; origin
        // 5, offset 2, frame 3 and step 4 give pos 8 and value −2. values must already hold an
        // entry at every such pos.
        Track c = r2.chain;
        int start = r2.origin;
        int g = r2.offset;
        for (int i = 0, n = c.measurements.size(); i < n; i++) {
            Measurement m1 = c.measurements.get(i);
            int pos = m1.frame + start;
            int voc = m1.step + g - pos;
            if (voc < values.get(pos).intValue()) {
                values.set(pos, voc);
            }
        }
    }

    /**
     * True once there are at least as many frames as steps; with 10 steps, after the tenth frame.
     */
    public boolean isComplete() {
        return frames.size() > (steps.size() - 1);
    }

    /**
     * Clears every piece of match state including restarts; firstIndex is set again by the next
     * addFrame because the frame list is then empty.
     */
    public void reset() {
        frames.clear();
        candidatesByStart.clear();

        // clear adjusting context
        chains.clear();
        trimmed = 0;

        refPos = -1;
        bestLength = 0;
        bestChain = null;
        restarts.clear();

        frameIndex = 0;
        selected.clear();
    }

    /**
     * Clears the chains and frames like reset but keeps the restart list and appends the current
     * best chain to it first; frameIndex and selected are recomputed by the next addFrame, which
     * finds an empty frame list and zero trimmed.
     */
    public void restartFromBest() {
        frames.clear();
        candidatesByStart.clear();

        // clear adjusting context
        chains.clear();
        trimmed = 0;
        refPos = -1;

        if (bestChain != null) {
            ChainRef r = new ChainRef();
            r.origin = firstIndex;
            r.offset = this.lastPos;
            r.chain = bestChain;
            restarts.add(r);
        }

        bestLength = 0;
        bestChain = null;
    }
}
