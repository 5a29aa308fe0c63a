/*
 * Tracks a set of SequenceAligners that try to match incoming notes against pieces, and picks
 * which aligner or group of aligners is selected. addNote feeds each note to every aligner, and a
 * finished or low-credit status resets all tracking. tryCommitDetection fills the primary
 * selection from the aligners' best chains. After that, addNote gathers the best new candidate
 * tracks, tryCommitCandidates moves their aligners into the secondary selection, and
 * commitSelection copies the secondary into the primary. Aligners are also filed per piece in
 * three slots, one per type, which lets a ready type-3 aligner decide between versions.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.practice.DownloadTask;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.SelectionState;
import com.zennolia.xsrmservice.route.Track;
import com.zennolia.xsrmservice.route.TrackState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SegmentTracker {
    /**
     * Created in the constructor; most loops here assume it is non-null.
     */
    protected List<SequenceAligner> sessions = null;
    private SelectionState primaryResult    = new SelectionState();
    private SelectionState secondaryResult  = new SelectionState();
    private List<Track> candidateKeys     = new ArrayList<>();
    /**
     * Maps each candidate track to the aligner that produced it; it is only cleared in
     * resetTracking, so entries from earlier notes remain.
     */
    private Map<Track, SequenceAligner> candidateMap = new HashMap<>();
    private List<NoteCache> noteHistory = new ArrayList<>();
    /**
     * Index type-1 holds the aligner of that type for the piece; empty slots stay null.
     */
    protected Map<PieceData,SequenceAligner[]> slotsByKey = new HashMap<>();
    private Set<Integer> seenIds = new HashSet<>();

    /**
     * type must be 1, 2 or 3, since it selects slot type-1 of the piece's three-slot array.
     */
    protected void addSequence(PieceData key, List<LinkState> trs, int type, int startIndex, DownloadTask ctx) {
        SequenceAligner[] arr = new SequenceAligner[3];
        arr[0] = arr[1] = arr[2] = null;
        slotsByKey.put(key, arr);
        SequenceAligner c = new SequenceAligner(key, trs, type, startIndex);
        c.context = ctx;
        sessions.add(c);
        arr[type - 1] = c;
    }

    /** Commit the candidate pool into the secondary selection. */
    public boolean tryCommitCandidates() {
        // Candidates are only moved to the secondary selection once a primary selection exists and
        // addNote has left at least one candidate.
        if (!primaryResult.hasSelection()) return false;

        if (candidateKeys.size() == 0) return false;

        // Give up if a selected aligner already covers more than 75% of the candidate span
        Track mA = candidateKeys.get(0);
        // The span runs from the first candidate's first measurement frame to its last; only that
        // first candidate defines it.
        Measurement eA = mA.measurements.get(0);
        List<Measurement> cellsA = mA.measurements;
        Measurement eB = cellsA.get(cellsA.size() - 1);

        List<SequenceAligner> scan = null;
        if (primaryResult.selectedItem != null) {
            scan = new ArrayList<>();
            scan.add(primaryResult.selectedItem);
        }
        else if (primaryResult.groupMembers != null) {
            scan = new ArrayList<>(primaryResult.groupMembers);
        }
        int sz2 = scan.size();
        for (int idx = 0; idx < sz2; idx++) {
            SequenceAligner t2 = scan.get(idx);
            int bnd1 = eA.frame;
            int bnd2 = eB.frame;

            // An aligner with no candidates starting at the span's last frame is not counted
            // against the commit.
            SparseArray<Measurement> row1 = t2.candidatesByStart.get(bnd2);
            if (row1 == null || row1.size() == 0) continue;

            int total = bnd2 - bnd1 + 1;
            int filled = 0;

            for (int pos = bnd1; pos <= bnd2; pos++) {
                SparseArray<Measurement> rowX = t2.candidatesByStart.get(pos);
                if (rowX != null && rowX.size() > 0) filled++;
            }
            // For span frames 10..17, total is 8; 7 filled frames give 0.875 and block the commit,
            // while 6 give exactly 0.75 and do not.
            double ratio = (double) filled / total;

            boolean stop = ratio > 0.75;
            if (!stop) continue;
            return false;
        }

        // Select the aligners that produced the candidates
        scan.clear();
        int sz = candidateKeys.size();
        for (int idx = 0; idx < sz; idx++) {
            Track uu = candidateKeys.get(idx);
            scan.add(candidateMap.get(uu));
        }

        int cnt = scan.size();
        // A single aligner goes into the secondary selection as an item; several are committed as
        // a group only when they all belong to one piece, otherwise nothing is committed.
        if (cnt == 1) {
            SequenceAligner x = scan.get(0);
            if (secondaryResult.selectItem(x, false)) {
                return true;
            }
        }
        else if (cnt > 0) {
            HashSet<PieceData> pieces = new HashSet<>();
            for (int idx = 0; idx < cnt; idx++) {
                PieceData k2 = scan.get(idx).parent;
                pieces.add(k2);
            }
            if (pieces.size() == 1) {
                PieceData wK = (PieceData) pieces.toArray()[0];
                if (secondaryResult.selectGroup(wK, scan, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Touches every aligner; the block index is not used. */
    public void refreshSequences(int blk) {
        int sz = sessions.size();
        for (int idx = 0; idx < sz; idx++) {
            SequenceAligner mgr = sessions.get(idx);
            mgr.getClass();
        }
    }

    /** Resets all aligners and selections; when asked, re-adds the notes that survive. */
    public void resetTracking(boolean resetSurvivors) {
        // This method checks sessions for null because it can be reached through addNote and the
        // replay below.
        if (sessions != null) {
            int midx = sessions.size();
            for (int idx = 0; idx < midx; idx++) {
                SequenceAligner mgrX = sessions.get(idx);
                mgrX.reset();
            }
        }

        candidateKeys.clear();
        candidateMap.clear();

        // Both selections are cleared field by field, so neither hasSelection call passes until a
        // new commit.
        primaryResult.selectedItem   = null;
        primaryResult.selectedGroup  = null;
        primaryResult.groupMembers   = null;

        secondaryResult.selectedItem = null;
        secondaryResult.selectedGroup= null;
        secondaryResult.groupMembers = null;

        // Notes with a non-negative upperIndex are replayed through addNote with qSave true. If a
        // replayed note ends an aligner again, addNote calls resetTracking(false), which clears
        // the history without further replay.
        if (resetSurvivors) {
            List<NoteCache> surv = new ArrayList<>();
            int cnt0 = noteHistory.size();
            for (int idx = 0; idx < cnt0; idx++) {
                NoteCache aa = noteHistory.get(idx);
                if (aa.upperIndex < 0) continue;
                surv.add(aa);
            }

            noteHistory.clear();
            int cnt = surv.size();
            if (cnt != 0) {
                String msg = String.valueOf(cnt) + " notes are survived.";
            }
            for (int idx = 0; idx < cnt; idx++) {
                NoteCache nb = surv.get(idx);
                addNote(nb, true);
            }
        } else {
            noteHistory.clear();
        }
    }

    /** Push match-mode into every aligner. */
    public void setMode(int mode) {
        // Sets the same mode on every aligner; there is no per-aligner mode.
        int sz = sessions.size();
        for (int imk = 0; imk < sz; imk++) {
            SequenceAligner mgrX = sessions.get(imk);
            mgrX.mode = mode;
        }
    }

    /** Locate an aligner by (songId, trackIdx, version). */
    public SequenceAligner findSequence(int songId, int trackIdx, int blockSeq) {
        // Linear search by book id, piece id and version, returning the first match or null when
        // none matches.
        int cnt = sessions.size();
        for (int idx = 0; idx < cnt; idx++) {
            SequenceAligner u2 = sessions.get(idx);
            if (u2.parent.bookId == songId && u2.parent.pieceId == trackIdx) {
                if (u2.getVersion() == blockSeq) return u2;
            }
        }
        return null;
    }

    /** Picks the best-matching aligner, or a group of them, into the primary selection. */
    public boolean tryCommitDetection() {
        // Runs only while no primary selection exists; once one is made, candidates are handled
        // through addNote and tryCommitCandidates.
        if (primaryResult.hasSelection()) return false;
        if (sessions != null) {
            ArrayList<SequenceAligner> list = new ArrayList<>();

            int minLen = 3;
            int maxScore = 0;
            int mCount = 0;
            boolean anyQualifies = false;
            int cntAll = sessions.size();
            // First pass: an aligner whose chain length is under 3 is skipped. A longer chain
            // wins; at equal length a larger prefixLength wins, giving the best length mCount and
            // score maxScore.
            for (int idx = 0; idx < cntAll; idx++) {
                SequenceAligner u2 = sessions.get(idx);
                Track h = u2.bestChain;
                if (h == null) continue;

                Measurement lo = h.first();
                int j2 = u2.firstChainFrom(lo);
                if (lo == null) continue;

                int cnt2 = u2.lengthUpTo(j2);
                if (cnt2 < minLen) continue;

                if (cnt2 > mCount) {
                    maxScore = u2.prefixLength(j2);
                    anyQualifies = true;
                    mCount = cnt2;
                }
                else if (cnt2 == mCount) {
                    int dd = u2.prefixLength(j2);
                    if (dd > maxScore) {
                        maxScore = dd;
                        anyQualifies = true;
                    }
                }
            }

            if (anyQualifies == false) return false;

            // The required average score falls by 5 for each matched step beyond 3. At mCount 3
            // the cut is 60; at mCount 7 it is 40, so maxScore must reach 280.
            double ratio = (double) maxScore / mCount;
            int cut = 60 - (mCount - 3) * 5;
            if (ratio < cut) return false;

            HashSet<PieceData> pieces = new HashSet<>();
            // Second pass: every aligner that ties on both length and score is collected, so
            // several versions or pieces may match together.
            for (int idx = 0; idx < cntAll; idx++) {
                SequenceAligner u2 = sessions.get(idx);
                Track h2 = u2.bestChain;
                if (h2 == null) continue;
                int baseIdx = u2.firstChainFrom(h2.first());
                int c3 = u2.lengthUpTo(baseIdx);
                int s3 = u2.prefixLength(baseIdx);
                if (c3 == mCount && s3 == maxScore) {
                    list.add(u2);
                }
            }

            int cnt3 = list.size();
            // With one match, the piece's slots are looked up; every aligner is registered there
            // by addSequence. classifyCluster returns 1, 2 or 3, which maps to slot 0, slot 1 or
            // the type-3 aligner itself.
            if (cnt3 == 1) {
                SequenceAligner pick = list.get(0);
                PieceData k2 = pick.parent;

                // A ready third-slot aligner decides which version to select
                SequenceAligner[] slots = slotsByKey.get(k2);
                SequenceAligner pending = slots[2];

                if (pending != null && pending.isReady() && primaryResult.selectedItem != pick) {
                    int trnIdx = pending.classifyCluster(pending.bestChain);
                    String msg = "Trned: " + String.valueOf(trnIdx);

                    // A version is chosen only where the piece has an aligner for it.
                    if (trnIdx == 1 && slots[0] != null) pick = slots[0];
                    else if (trnIdx == 2 && slots[1] != null) pick = slots[1];
                    else if (trnIdx == 3) pick = pending;
                }

                if (primaryResult.selectItem(pick, true)) {
                    return true;
                }
            }
            else if (cnt3 > 0) {
                pieces.clear();
                boolean hasV3 = false;
                boolean hasV1 = false;
                boolean hasV2 = false;
                for (int idx = 0; idx < cnt3; idx++) {
                    SequenceAligner m2 = list.get(idx);
                    if (m2.getVersion() == 3) hasV3 = true;
                    if (m2.getVersion() == 1) hasV1 = true;
                    if (m2.getVersion() == 2) hasV2 = true;
                    pieces.add(m2.parent);
                }
                if (pieces.size() == 1) {
                    PieceData kx = (PieceData) pieces.toArray()[0];

                    // A ready third-slot aligner may pick one version among the matches
                    if (hasV3) {
                        SequenceAligner[] slots = slotsByKey.get(kx);
                        SequenceAligner pending = slots[2];

                        // A classified version is taken only if a match of that version is among
                        // the tied aligners, or if it is 3. Otherwise the code falls back to
                        // selecting the whole group.
                        if (pending != null && pending.isReady()) {
                            int trnIdx2 = pending.classifyCluster(pending.bestChain);
                            String msg2 = "Trned: " + String.valueOf(trnIdx2);

                            SequenceAligner verified = null;
                            if (trnIdx2 == 1 && hasV1) verified = slots[0];
                            else if (trnIdx2 == 2 && hasV2) verified = slots[1];
                            else if (trnIdx2 == 3) verified = pending;

                            if (verified != null) {
                                if (primaryResult.selectItem(verified, true)) {
                                    return true;
                                }
                            }
                        }
                    }

                    if (primaryResult.selectGroup(kx, list, true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when an aligner exists for the piece's book, piece and version and it holds at
     * least one candidate start entry.
     */
    public boolean hasPopulatedSequence(PieceData key, int ver) {
        SequenceAligner c = findSequence(key.bookId, key.pieceId, ver);
        return c != null && c.candidatesByStart.size() > 0;
    }

    // ---- Constructor ----
    public SegmentTracker(PieceData key, List<LinkState> trs, int type, int startIndex, NoteTable tbl, DownloadTask ctx) {
        // sessions must exist before addSequence adds to it; the first aligner is registered with
        // the given type.
        sessions = new ArrayList<>();
        seenIds.clear();
        addSequence(key, trs, type, startIndex, ctx);
    }

    /**
     * Applies the same shift to every stored note, including ones kept after a reset.
     */
    public void shiftNoteIndices(int shift) {
        int cnt = noteHistory.size();
        for (int idx = 0; idx < cnt; idx++) {
            NoteCache nc = noteHistory.get(idx);
            nc.shiftIndices(shift);
        }
    }

    public void setBounds(int bar1, int bar2) {
        int cnt = sessions.size();
        for (int idx = 0; idx < cnt; idx++) {
            SequenceAligner m2 = sessions.get(idx);
            m2.setBounds(bar1, bar2);
        }
    }

    public void setBlocks(List<SequenceAligner.Span> blocks) {
        int cnt = sessions.size();
        for (int idx = 0; idx < cnt; idx++) {
            SequenceAligner m2 = sessions.get(idx);
            m2.setBlocks(blocks);
        }
    }

    /**
     * Returns true only when some aligner reports a finished, badly finished or low-credit result
     * and tracking was reset; otherwise it returns false.
     */
    public boolean addNote(NoteCache nc, boolean qSave) {
        if (!noteHistory.isEmpty()) {
            NoteCache pre = noteHistory.get(noteHistory.size() - 1);
            // The previous note's offset is filled in only while it is still 0. With a lowerBound
            // of 120 followed by 150, it becomes 30.
            if (pre.offset == 0) pre.offset = nc.lowerBound - pre.lowerBound;
        }
        noteHistory.add(nc);

        ArrayList<Track> trList = new ArrayList<Track>();
        // A track needs at least 6 measurements; at exactly 6 it must also have a score of at
        // least 0 to qualify.
        int curLen = 6;
        int curScore = 0;
        boolean hasQualified = false;
        int cnt = sessions.size();
        for (int idx = 0; idx < cnt; idx++) {
            SequenceAligner m = sessions.get(idx);
            // Each aligner receives the note in order. On a terminal status the method returns at
            // once, so later aligners do not get this note.
            TrackState aU = m.addPage(nc);
            if (aU.status == XSServiceEnums.GenerationResult.GENERATED_CORRECTLY
                    || aU.status == XSServiceEnums.GenerationResult.GENERATED_BADLY
                    || aU.status == XSServiceEnums.GenerationResult.LOW_CREDIT) {
                // With qSave false, the reset replays the surviving notes; with qSave true, it
                // discards the history.
                resetTracking(!qSave);
                return true;
            }

            // Candidate tracks are gathered only while a primary selection exists, and never from
            // completed aligners.
            if (!primaryResult.hasSelection()) continue;

            if (m.isComplete()) continue;

            Track gapU = aU.track;
            if (gapU == null) continue;
            // A track must have a hit ratio above 0.8, a first measurement, and a first step of 0.
            if (gapU.getHitRatio() <= 0.8) continue;

            Measurement ep = gapU.first();
            if (ep == null) continue;

            if (ep.step != 0) continue;

            int tmpLen = gapU.measurements.size();
            // trList keeps every track that was best at the moment it was seen, including earlier
            // ones that were later beaten; the filter below keeps only the final best.
            if (tmpLen > curLen) {
                hasQualified = true;
                curLen = tmpLen;
                curScore = gapU.score;
                trList.add(gapU);
                candidateMap.put(gapU, m);
            }
            else if (tmpLen == curLen) {
                int tmpScore = gapU.score;
                if (tmpScore > curScore) {
                    hasQualified = true;
                    curScore = tmpScore;
                    trList.add(gapU);
                    candidateMap.put(gapU, m);
                }
                else if (tmpScore == curScore) {
                    hasQualified = true;
                    trList.add(gapU);
                    candidateMap.put(gapU, m);
                }
            }
        }
        // candidateKeys is rebuilt on every note, and it ends up empty when nothing qualified this
        // time.
        if (primaryResult.hasSelection()) {
            candidateKeys.clear();
            if (hasQualified) {
                int cntH = trList.size();
                for (int hi = 0; hi < cntH; hi++) {
                    Track hx = trList.get(hi);
                    // For example, if tracks of length 7 and score 5, then length 8 and score 3
                    // were added, only the 8/3 track stays.
                    if (hx.measurements.size() == curLen && hx.score == curScore) {
                        candidateKeys.add(hx);
                    }
                }
            }
        }
        return false;
    }

    /** Moves the secondary selection into the primary one. */
    public void commitSelection() {
        // An item selection wins; otherwise the secondary group and its members are passed on as
        // they stand.
        SequenceAligner sel = secondaryResult.selectedItem;
        if (sel != null) {
            primaryResult.selectItem(sel, true);
        }
        else {
            PieceData gP = secondaryResult.selectedGroup;
            primaryResult.selectGroup(gP, secondaryResult.groupMembers, true);
        }
    }
}
