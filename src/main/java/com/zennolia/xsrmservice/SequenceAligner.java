package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Segment;
import com.zennolia.xsrmservice.route.Track;
import com.zennolia.xsrmservice.route.TrackState;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows one piece in one version (1 right hand, 2 left hand, 3 both) through its steps: the
 * ChainBuilder chains fed with recorded notes. Once its best chain reaches the last step while it
 * is selected, addPage reports the pass as generated.
 */
public class SequenceAligner extends ChainBuilder {

    /** Receiver of the aligner's events. */
    public interface Callback2 {
    }

    /** A run of steps, first to last inclusive, followed in the given order by setBlocks. */
    public static class Span {
        public int start;
        public int end;

        public Span(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public PieceData parent;
    public Object context;
    public int mode;
    /** Every step of the piece; setBounds and setBlocks choose the ones followed. */
    private final List<LinkState> allSteps;
    /** Set while this aligner is part of the selection, the only time it reports a result. */
    private boolean inSelection;

    public SequenceAligner(PieceData key, List<LinkState> trs, int type, int startIndex) {
        super(trs, type);
        parent = key;
        allSteps = new ArrayList<>(steps);
        lastPos = startIndex;
    }

    public void attach(ServiceMarker owner) {
        context = owner;
    }

    public int getVersion() {
        return flags;
    }

    /** Adds the next recorded note. */
    public TrackState addPage(NoteCache note) {
        TrackState ts = addFrame(note, frames.size());
        Track best = bestChain;
        if (inSelection && best != null && best.last().step == steps.size() - 1) {
            double ratio = best.getHitRatio();
            ts.status = ratio >= 0.8 ? XSServiceEnums.GenerationResult.GENERATED_CORRECTLY
                    : ratio >= 0.5 ? XSServiceEnums.GenerationResult.GENERATED_BADLY
                    : XSServiceEnums.GenerationResult.LOW_CREDIT;
        }
        return ts;
    }

    /** Adds a sung segment as a note of its fitted pitch, lasting until the next one starts. */
    public TrackState feedSegment(Segment segment) {
        NoteCache note = new NoteCache();
        NoteTable table = NoteTable.getShared();
        int key = 48 + (int) Math.round(12.0 * Math.log(segment.fitValue / table.getFrequency(48)) / Math.log(2.0));
        note.noteIds.add(key);
        note.weights = new SparseArray<>();
        note.weights.put(key, 1.0);
        note.lowerBound = segment.startTime;
        note.upperBound = segment.endTime;
        note.offset = segment.getDuration();
        return addPage(note);
    }

    public boolean isReady() {
        return bestChain != null;
    }

    /**
     * Which version the chain was played in: 1 when only primary sides matched fully, 2 when only
     * secondary ones did, 3 when both did.
     */
    public int classifyCluster(Track chain) {
        int primary = 0, secondary = 0;
        if (chain != null) {
            for (Measurement m : chain.measurements) {
                if (m.right != null && m.right.count == 0) primary++;
                if (m.left != null && m.left.count == 0) secondary++;
            }
        }
        return primary > 0 && secondary > 0 ? 3 : secondary > primary ? 2 : 1;
    }

    /** Follows only the steps first to last and starts over. */
    public void setBounds(int first, int last) {
        List<Span> one = new ArrayList<>();
        one.add(new Span(first, last));
        setBlocks(one);
    }

    /** Follows the given runs of steps one after another (a route with repeats) and starts over. */
    public void setBlocks(List<Span> blocks) {
        steps.clear();
        for (Span span : blocks) {
            for (int i = Math.max(span.start, 0); i <= span.end && i < allSteps.size(); i++) {
                steps.add(allSteps.get(i));
            }
        }
        reset();
    }

    /** The selected aligner moves its other chains onto the chosen one. */
    public void setReversed(boolean value) {
        adjusting = value;
    }

    public void setTrimmed(boolean value) {
        inSelection = value;
    }
}
