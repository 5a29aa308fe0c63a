/*
 * Splits a stream of Marker objects into NoteCache groups: each process call returns the closed
 * cache when it cuts, and null otherwise. A cut starts from marker.hidden. It is then vetoed or
 * confirmed by comparing ratio, weight, kind and count with earlier segments, and by per-key
 * strength changes from last to marker built by buildCandidates. When a cut looks likely but the
 * marker brings keys absent from last, the marker is parked in pending with stage set to 1 and
 * judged on the next call. reset clears all state, so the next call opens a fresh cache.
 */
package com.zennolia.xsrmservice.pitch2;

import android.util.SparseArray;

import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.Marker;
import com.zennolia.xsrmservice.route.NoteCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteSegmenter {

    /**
     * Per-key strength comparison from one marker to the next. Keys present in both go into
     * ratiosUp (strength same or higher) or ratiosDown, valued new strength over old. Keys only in
     * the newer marker go into unmatched.
     */
    private static class CandidateSet
    {
        SparseArray<Double> ratiosUp = new SparseArray<Double>();
        SparseArray<Double> ratiosDown = new SparseArray<Double>();
        Set<Integer> unmatched = new HashSet<Integer>();
    };
    /**
     * Open cache; null until the first process call and after reset.
     */
    private NoteCache           current=null;
    /**
     * Previous marker seen by process; null makes the next call start a fresh cache.
     */
    private Marker              last=null;
    /**
     * Markers held back by a deferred decision; they join whichever cache is open when
     * flushPending runs.
     */
    private List<Marker>        pending=new ArrayList<Marker>();
    /**
     * CandidateSet stored for each parked marker, read back when the deferred decision is resolved
     * and removed on flush.
     */
    private Map<Marker, CandidateSet>   candidates=new HashMap<Marker,CandidateSet>();
    /**
     * 1 while a marker is parked awaiting judgement on the next call, 0 otherwise.
     */
    private int                 stage=0;

    /**
     * Feeds one marker; thresh only scales the vetoes for caches of 1 to 4 segments.
     */
    public  NoteCache   process(Marker marker, int thresh)
    {
        // Fresh start (first call, after reset or after clearLast): the marker seeds a new cache
        // and nothing is emitted. A cache left by clearLast is replaced without being returned,
        // and pending is kept.
        if(last==null){
            this.stage=0;
            this.current= new NoteCache();
            ChartBuilder.addTrackPosition(current,marker);
            this.last=marker;
            return  null;
        }else{
            // Cut candidate taken from marker.hidden; the checks below mostly veto it, while the
            // deferred-stage test and the 8000 span limit can cut on their own.
            boolean split=marker.hidden;
            int size=current.segments.size();
            if (!split) {
                // ignore
            } else if (size == 0) {
                // 起始片段默认为非独立段
                split = false;
            } else if (size < 3) {
                Marker trackBase = current.segments
                        .get(0);
                // With 1 or 2 segments a cut is vetoed when compare against the first segment is
                // below 150*thresh/1000 (150 at thresh 1000) and that segment's kind exceeds 3
                // times marker's.
                if (Marker.compare(marker, trackBase) < 150*thresh/1000&&
                        trackBase.kind>3*marker.kind) {
                    split = false;
                }
            } else if (size < 5) {
                Marker trackBase = current.segments
                        .get(0);
                // With 3 or 4 segments the bound is thresh/5 (200 at thresh 1000) and the kind
                // factor is 5; from 5 segments on there is no veto here.
                if (Marker.compare(marker, trackBase) < thresh/5&&
                        trackBase.kind>5*marker.kind) {
                    split = false;
                }
            }
            // Resolves a parked marker: cand is the set stored when last was parked. If weight did
            // not drop or neither test cuts, the parked marker stays pending and is flushed into
            // the current cache further down, before this marker.
            if (stage == 1) {
                stage = 0;
                if (marker.weight < last.weight) {
                    CandidateSet cand = candidates.get(last);
                    CandidateSet next = buildCandidates(
                            last, marker);
                    boolean flag = false;
                    if (cand.unmatched != null) {
                        // flag becomes true when a key that was new at the parked marker is still
                        // present now, i.e. it appears in next's up or down ratios.
                        for (int unmatch : cand.unmatched) {
                            if ((next.ratiosDown.indexOfKey(unmatch) < 0)
                                    && next.ratiosUp.indexOfKey(unmatch) < 0) {
                                continue;
                            }
                            flag = true;
                        }
                    }
                    int downCount = cand.ratiosDown.size();
                    // Both cuts go through startSession, which flushes pending into the new cache,
                    // so parked markers open it and this marker follows. The second test passes
                    // last's falling keys as shouldSplit's first array and this step's rising keys
                    // as its second.
                    if (flag) {
                        // 和上一次比又出现了或者消失了音阶，断定为独立的段
                        return  startSession(marker);
                    } else if ((downCount > 0)
                            && shouldSplit(last,
                            cand.ratiosDown, next.ratiosUp)) {
                        // 断定为独立的段
                        return  startSession(marker);
                    }
                }
            }
            // Weight dropped from last: cut on a ratio jump near the recent segments, or with 5 or
            // more segments require a strong rising key. Locked markers skip this branch and the
            // next, so for them hidden after the size vetoes decides alone.
            if (!marker.locked && split&&marker.weight<last.weight) {
                boolean trackCut = false;
                // A rise of more than 10% in ratio from last cuts at once.
                if (marker.ratio > last.ratio * 1.1) {
                    // 非音阶级别明显升高
                    trackCut = true;
                } else {
                    // ratio|<|->ratio, only detect latest 4 neighbours
                    List<Marker> trackDatas = current.segments;
                    Date date = ChartBuilder.lastDate;
                    // 倒数第一个
                    int end = trackDatas.size() - 1;
                    // 低谷前一个片段与波谷的距离
                    int dec = 0;
                    // 低谷
                    int index=0;
                    Marker base = marker;
                    // Window of at most the last 4 segments, indices end down to end-3, clipped at
                    // 0.
                    int minIndex = end - 3;
                    if (minIndex < -1) {
                        minIndex = -1;
                    }
                    // Walks backward while each earlier segment's ratio is at least the later
                    // one's. It stops at the first segment lower than its successor (a trough),
                    // leaving base at that successor.
                    for (index = end; index > minIndex; index--) {
                        Marker f = trackDatas.get(index);
                        if (f.ratio < base.ratio) {
                            break;
                        }
                        base = f;
                    }
                    // No trough in the window: index -1 disables the peak test below.
                    if (index == minIndex) {
                        index = -1;
                    }
                    // Widens the window by one and keeps walking back from the trough while ratios
                    // do not exceed base, counting steps in dec; 1 means no step was taken.
                    minIndex = minIndex - 1;
                    if (minIndex < -1) {
                        minIndex = -1;
                    }
                    // <-|<|ratio
                    dec = 1;
                    for (int k = index - 1; k > minIndex; k--) {
                        Marker f = trackDatas.get(k);
                        if (f.ratio > base.ratio) {
                            break;
                        }
                        base = f;
                        dec++;
                    }
                    // 超出检索范围的，不予处理
                    if (index != end && index != -1) {
                        // Only a trough strictly inside the window counts: peak is the segment
                        // after it, and after is the next one, or marker when peak is the last
                        // segment. Example: ratios 5, 10, 8 and marker 7 stop the walk at index 0;
                        // peak 10 exceeds 5*1.3 = 6.5, so the cut follows if peak's weight exceeds
                        // the trough's.
                        Marker peak = trackDatas.get(index + 1);
                        Marker after = (index + 1 == end) ? marker : trackDatas.get(index + 2);
                        // index->index+1，index+2
                        if ((peak.ratio > trackDatas.get(index).ratio
                                * 1.3
                                || peak.ratio > after.ratio * 1.3)
                                && peak.weight > trackDatas.get(index).weight) {
                            trackCut = true;
                        }
                        // <-|<|ratio->|->ratio, continuous dec drop too big
                        else if (dec > 1 && peak.ratio > base.ratio
                                * 1.2) {
                            trackCut = true;
                        }
                        // <-|<|ratio->|->ratio, continuous dec drop too big
                        else if(dec>1&&peak.ratio >marker.ratio*1.2){
                            trackCut = true;
                        }
                    }
                }
                // A jump was found: build per-key changes from last to marker; next counts keys
                // whose strength rose by at least 5%.
                if (trackCut) {
                    // 对于新增音阶造成的跳跃，等待音阶稳定后尝试再次切分
                    // last->marker, buffer current and determine later on next
                    // update
                    CandidateSet cand = buildCandidates(last,
                            marker);
                    int next = cand.ratiosUp.size();
                    for (int i = 0, sz = cand.ratiosUp.size(); i < sz; i++) {
                        if (cand.ratiosUp.valueAt(i) < 1.05) {
                            next--;
                        }
                    }
                    // No key rose 5%. If marker brings new keys, it is parked without joining
                    // current and decided on the next call; otherwise shouldSplit on the falling
                    // keys decides. With a rising key the hidden cut stands.
                    if (next == 0) {
                        // no key appears, cut when marker and last are under
                        // same key
                        if (cand.unmatched.size() != 0) {
                            // buffer for next update
                            pending.add(marker);
                            candidates.put(marker, cand);
                            last = marker;
                            stage = 1;
                            return  null;
                        } else if (shouldSplit(marker,
                                cand.ratiosDown, null)) {
                            split = true;
                        } else {
                            split = false;
                        }
                    }
                } else if (size > 4 && last != null) {
                    // try cut with strong change or new key appears
                    // 非音阶级别稳定，尝试音阶切分
                    CandidateSet cand = buildCandidates(last,
                            marker);
                    // size2 counts rising keys that pass all of: ratio at least 1.1, strength at
                    // least 1000, and a first partial of order at most 1 with magnitude at least
                    // 1000. None means no cut.
                    int size2 = cand.ratiosUp.size();
                    for (int i = 0, sz = cand.ratiosUp.size(); i < sz; i++) {
                        // 音阶保持不变或降低
                        if (cand.ratiosUp.valueAt(i) < 1.1) {
                            size2--;
                        } else {
                            int key = cand.ratiosUp.keyAt(i);
                            PitchDetector.Candidate cand2 = marker.entries
                                    .get(key);
                            // 能量与最低音程均达到阈值时保留
                            if (cand2.strength >= 1000) {
                                PitchDetector.Partial p = cand2.partials.get(0);
                                if (p.order <= 1 && p.magnitude >= 1000) {
                                    // keep
                                } else {
                                    size2--;
                                }
                            } else {
                                size2--;
                            }
                        }
                    }
                    // 能量强度尚未达标，不予进行音阶切分
                    if (size2 == 0) {
                        split = false;
                    } else {
                        // A cut also needs ratio or count above current's last segment (not last
                        // while a marker is pending), or a rising or declining tail found by
                        // ChartBuilder over 3 segments.
                        Marker last2 = current.segments
                                .get(current.segments.size() - 1);
                        // 非音阶级别上升
                        boolean trackRise = (marker.ratio > last2.ratio);
                        // 基音级别上升
                        boolean toneRise = (marker.count > last2.count);
                        if (!trackRise) {
                            trackRise = ChartBuilder.hasRisingTail(
                                    current.segments, marker, 3);
                        }
                        if (!toneRise) {
                            toneRise = ChartBuilder.hasDecliningTail(current.segments,
                                    marker, 3);
                        }
                        if (!(trackRise || toneRise)) {
                            split = false;
                        }
                    }
                } else {
                    // Weight dropped without a jump and with at most 4 segments: no cut.
                    split = false;
                }
            } else if (!marker.locked && split) {
                // Weight did not drop: only markers of kind below 500 in a non-empty cache face
                // the veto below; the rise check after it always applies.
                if (marker.kind < 500 && size > 0) {
                    boolean  add=false;
                    // With 5 or more segments, add is set by any rising key that rose at least
                    // 10%, has strength of 3000 or more, or has a first partial of order 1 with
                    // magnitude over 2000. A set add skips the veto.
                    if (size > 4) {
                        CandidateSet cand = buildCandidates(
                                last, marker);
                        int size2 = cand.ratiosUp.size();
                        for (int i = 0; i < size2; i++) {
                            if (cand.ratiosUp.valueAt(i) >= 1.1) {
                                add = true;
                                break;
                            } else {
                                int key = cand.ratiosUp.keyAt(i);
                                PitchDetector.Candidate cand2 = marker.entries
                                        .get(key);
                                if (cand2.strength >= 3000) {
                                    add = true;
                                    break;
                                } else {
                                    PitchDetector.Partial p = cand2.partials.get(0);
                                    if (p.order == 1) {
                                        if (p.magnitude > 2000) {
                                            add = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Veto: take the nearest segment not higher than its successor, looking back
                    // at most 3 segments and otherwise using the last one. If marker.start minus
                    // its start is under 100 and it already holds every marker key, there is no
                    // cut.
                    if (!add) {
                        // 寻找最近的谷点段，若新段的音阶都已在其中出现，不做切分
                        double trans = marker.ratio;
                        List<Marker> trackDatas = current.segments;
                        Marker last3 = null;
                        int rises = 0;
                        for (int index = trackDatas.size() - 1; index >= 0; index--) {
                            Marker f = trackDatas.get(index);
                            if (!(f.ratio > trans)) {
                                last3 = f;
                                break;
                            }
                            if (++rises == 3) {
                                break;
                            }
                            trans = f.ratio;
                        }
                        if (last3 == null) {
                            last3 = trackDatas.get(trackDatas.size() - 1);
                        }
                        // 两个连续段间隔时长超过100ms，不做过渡段检索
                        if (marker.start - last3.start < 100) {
                            boolean allKnown = true;
                            for (int i = 0, sz = marker.indices
                                    .size(); i < sz; i++) {
                                int idx = marker.indices.get(i);
                                PitchDetector.Candidate cand = marker.entries
                                        .get(idx);
                                if (!last3.keys.contains(idx)) {
                                    allKnown = false;
                                    break;
                                }
                            }
                            if (allKnown) {
                                split = false;
                            }
                        }
                    }
                }
                // A cut needs ratio or count above current's last segment. The tail helpers are
                // tried only with 2 or more segments, and an empty cache never cuts.
                if (split) {
                    boolean trackRise;
                    boolean toneRise;
                    if (size > 0) {
                        Marker last2 = current.segments
                                .get(current.segments.size() - 1);
                        // 非音阶级别上升
                        trackRise = (marker.ratio > last2.ratio);
                        // 基音级别上升
                        toneRise = (marker.count > last2.count);
                        if (size > 1) {
                            if (!trackRise) {
                                trackRise = ChartBuilder.hasRisingTail(
                                        current.segments, marker, 3);
                            }
                            if (!toneRise) {
                                toneRise = ChartBuilder.hasDecliningTail(current.segments,
                                        marker, 3);
                            }
                        }
                    } else {
                        toneRise = false;
                        trackRise = false;
                    }
                    if (!trackRise && !toneRise) {
                        split = false;
                    }
                }
            }
            // Pending markers are flushed into the closing cache before it is returned, so they
            // stay with the earlier group.
            if (split) {
                // clear marker pending
                flushPending();
                // cut track segment, reset and use new note list
                NoteCache  session = current;
                current = new NoteCache();
                ChartBuilder.addTrackPosition(current,marker);
                this.last =marker;
                return  session;
            } else {
                // clear marker pending
                flushPending();
                ChartBuilder.addTrackPositionCount(current,marker);
                // The cache is closed anyway when its bounds span over 8000; marker, already added
                // to it, also seeds the new cache.
                if (current.upperBound - current.lowerBound > 8000) {
                    flushPending();
                    // cut track segment, reset and use new note list
                    NoteCache    session = current;
                    current = new NoteCache();
                    ChartBuilder.addTrackPosition(current,marker);
                    this.last =marker;
                    return  session;
                }
            }
            this.last =marker;
            return  null;
        }
    }

    /**
     * Adds each pending marker to current in order, using addTrackPositionCount once both bounds
     * are nonzero and addTrackPosition otherwise. It drops their candidates entries and returns
     * whether anything was flushed.
     */
    public boolean  flushPending()
    {
        int size=pending.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Marker t = pending.get(i);
                if (current.lowerBound != 0 && current.upperBound != 0) {
                    ChartBuilder.addTrackPositionCount(current, t);
                } else {
                    ChartBuilder.addTrackPosition(current,t);
                }
                candidates.remove(t);
            }
            pending.clear();
            return  true;
        }
        return  false;
    }

    /**
     * Closes current and opens a new cache with pending markers first, then marker. Marker goes in
     * through addTrackPositionCount when something was flushed before it.
     */
    private NoteCache  startSession(Marker marker)
    {
        // cut track segment, reset and use new note list
        NoteCache session = current;
        current = new NoteCache();
        // clear marker pending, and insert into sibling track
        if (flushPending()) {
            ChartBuilder.addTrackPositionCount(current,marker);
        }else{
            ChartBuilder.addTrackPosition(current,marker);
        }
        this.last=marker;
        return  session;
    }

    /**
     * For each marker key shared with last, stores marker strength divided by last's strength (raw
     * marker strength when last's is 0). The value goes in ratiosDown when strength fell and in
     * ratiosUp otherwise. Example: 200 then 300 gives up 1.5, 200 then 100 gives down 0.5. A null
     * last makes every key unmatched.
     */
    private static CandidateSet buildCandidates(Marker last, Marker marker)
    {
        CandidateSet cands = null;
        if (last == null) {
            cands = new CandidateSet();
            cands.unmatched.addAll(marker.indices);
        } else {
            cands = new CandidateSet();
            for (int i = 0, sz = marker.indices.size(); i < sz; i++) {
                int key = marker.indices.get(i);
                if (last.keys.contains(key)) {
                    PitchDetector.Candidate cand1 = last.entries.get(key);
                    PitchDetector.Candidate cand = marker.entries.get(key);
                    double rate = cand.strength;
                    double rate_1 = cand1.strength;
                    double ratio = rate_1 == 0 ? rate : rate / rate_1;
                    if (rate < rate_1) {
                        cands.ratiosDown.put(key, ratio);
                    } else {
                        cands.ratiosUp.put(key, ratio);
                    }
                } else {
                    cands.unmatched.add(key);
                }
            }
        }
        return cands;
    }

    /**
     * Counts first-array keys for which ChartBuilder.hasFallingTrend holds from the index given by
     * countRecentMatches(marker, 6144), and adds the size of the second array. It returns true
     * when the count exceeds 1 or covers over half the first array. Example: 3 keys with 1 falling
     * gives 1/3, false; 1 key falling gives 1.0, true. With an empty first array a count of 1
     * divides to infinity, so the result is true.
     */
    private boolean shouldSplit(Marker marker, SparseArray<Double> ratiosUp,
                                SparseArray<Double> ratiosDown)
    {
        int size = ratiosUp.size();
        int index = current.countRecentMatches(marker, 6144);
        if(current.segments.size() > index + 1)
        {
            int stat = 0;
            for (int i = 0; i < size; i++) {
                int sz = ratiosUp.keyAt(i);
                if(ChartBuilder.hasFallingTrend(current.segments, sz, index)){
                    stat++;
                }
            }
            if(ratiosDown != null && ratiosDown.size() > 0)
                stat += ratiosDown.size();
            if(stat > 1 || (double) stat / size > 0.5)
                return true;
        }
        return false;
    }

    /**
     * Clears all state; the next process call opens a new cache and returns null.
     */
    public  void    reset()
    {
        this.current=null;
        this.last=null;
        this.pending.clear();
        this.candidates.clear();
        this.stage=0;
    }

    /**
     * Shifts the open cache's indices by step; does nothing before the first marker or after
     * reset.
     */
    public  void    updateSession(int step)
    {
        if(current!=null){
            current.shiftIndices(step);
        }
    }

    public  NoteCache  getSession()
    {
        return  current;
    }

    public  int  getPendingCount()
    {
        return  pending.size();
    }

    /**
     * Makes the next process call start a new cache; unlike reset, the open cache is then replaced
     * unreturned and pending markers stay queued.
     */
    public  void    clearLast()
    {
        this.last=null;
    }
}
