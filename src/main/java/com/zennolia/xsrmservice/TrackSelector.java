/*
 * Decides which indexed ChainBuilder the incoming NoteCache frames currently follow, and keeps a
 * small window of neighbouring builders active. addFrame appends each frame to history and sends
 * it either to primaryTrack alone or through processWithSelected. That method feeds the selected
 * builder and calls chooseTrack when there is no selection or when setActiveIndices has asked for
 * a rebuild. chooseTrack scores the active builders, moves the window to the winner and tells the
 * owning session's listener through onPair. offset follows the selected builder's window end for
 * isNearEnd, while buildIndexMap turns the builders' best chains into a per-frame step distance.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.Track;
import com.zennolia.xsrmservice.route.TrackState;

import java.util.ArrayList;
import java.util.List;

public class TrackSelector {

    /**
     * Returns true only when a builder is selected; canSkip also drops builders whose best chain
     * does not cover the current frame.
     */
    public boolean chooseTrack(NoteCache noteCache, int frameIndex, boolean canSkip) {
        ArrayList<ChainBuilder> chainBuilders = new ArrayList<ChainBuilder>();
        int count = activeIndices.size();
        ArrayList<Track> traces = new ArrayList<Track>();
        for(int i = 0; i < count; ++i) {
            int chainIndex = activeIndices.get(i);
            ChainBuilder chainBuilder = tracks.get(chainIndex);
            if (chainBuilder == null) continue;
            chainBuilders.add(chainBuilder);
            // Each active builder first receives the frame, so the rankings below include it.
            Track trace = chainBuilder.addFrame(noteCache, frameIndex).track;
            if (trace != null) traces.add(trace);
        }

        count = chainBuilders.size();
        boolean found = false;
        int minMeasureCount = 0;
        int mostFirstMeasureAverage = 0;
        for(int i = 0; i < count; ++i) {
            ChainBuilder builder = chainBuilders.get(i);
            Track bestTrack = builder.bestChain;
            if (bestTrack == null) continue;
            if (canSkip && !bestTrack.covers(frameIndex - builder.firstIndex)) continue;
            Measurement firstMeasure = builder.bestChain.first();
            int chainFrom = builder.firstChainFrom(firstMeasure);
            if (firstMeasure == null) continue;
            int currMeasureCount = builder.lengthUpTo(chainFrom);
            // Among builders whose chain reaches at least 3 measures, minMeasureCount ends as the
            // largest count. mostFirstMeasureAverage ends as the largest prefixLength among the
            // builders with that count.
            if (currMeasureCount < 3) continue;
            if (currMeasureCount > minMeasureCount) {
                minMeasureCount = currMeasureCount;
                mostFirstMeasureAverage = builder.prefixLength(chainFrom);
                found = true;
            } else if (currMeasureCount == minMeasureCount) {
                int otderPreMeasureAverage = builder.prefixLength(chainFrom);
                if (otderPreMeasureAverage > mostFirstMeasureAverage) {
                    mostFirstMeasureAverage = otderPreMeasureAverage;
                    found = true;
                }
            }

        }

        if (!found) return false;


        // The integer prefix is divided by the count, and the bar is 60 at 3 measures, dropping 5
        // per extra measure. At 5 measures the bar is 50, so 260 (52) passes while 240 (48) fails.
        double preMeasureAverageRate = mostFirstMeasureAverage / (double)minMeasureCount;

        // longer chains are accepted with a lower average
        if(preMeasureAverageRate < (60 - (minMeasureCount-3)*5))
            return false;

        count = chainBuilders.size();
        for(int i = 0; i < count; ++i) {
            ChainBuilder builder = chainBuilders.get(i);
            // Each builder may widen its best chain. A replacement raises both thresholds, so
            // later builders in this loop are held to the new measurement count and score.
            Track broadTrack = builder.findChain(minMeasureCount, mostFirstMeasureAverage, frameIndex, canSkip);
            if (broadTrack != null) {
                builder.bestChain = broadTrack;
                minMeasureCount = builder.bestChain.measurements.size();
                mostFirstMeasureAverage = builder.bestChain.score;
            }
        }

        ArrayList<ChainBuilder> okBuilders = new ArrayList<ChainBuilder>();
        count = chainBuilders.size();
        for(int i = 0; i < count; ++i) {
            ChainBuilder builder = chainBuilders.get(i);
            Track bestTrack = builder.bestChain;
            if (bestTrack == null) continue;
            if (canSkip && !bestTrack.covers( frameIndex - builder.firstIndex)) continue;
            int chainFrom = builder.firstChainFrom(builder.bestChain.first());
            int currMeasureCount = builder.lengthUpTo(chainFrom);
            // Only builders that still meet both raised thresholds stay candidates; if none do,
            // nothing is selected and the method returns false.
            if (currMeasureCount < minMeasureCount) continue;
            int currPreMeasureAverage = builder.prefixLength(chainFrom);
            if (currPreMeasureAverage < mostFirstMeasureAverage) continue;
            okBuilders.add(builder);
        }
        boolean chosen = false;
        if (okBuilders.size() > 0) {
            if (okBuilders.size() == 1) {
                // The builder's count field is what selectedIndex stores and what indexes tracks.
                selectedIndex = okBuilders.get(0).count;
            } else {
                if (selectedIndex != -1) {
                    // first candidate past the current one, else the last candidate
                    int nextIndex = -1;
                    int builderCount = okBuilders.size();
                    for(int bi = 0; bi < builderCount; ++bi) {
                        ChainBuilder builder = okBuilders.get(bi);
                        nextIndex = builder.count;
                        if (nextIndex > selectedIndex) {
                            break;
                        }
                    }
                    selectedIndex = nextIndex;
                } else {
                    selectedIndex = okBuilders.get(0).count;
                }
            }
            // While the chosen builder is incomplete, active builders above it are reset; those
            // below it keep their state.
            if (!tracks.get(selectedIndex).isComplete()) {
                count = activeIndices.size();
                for(int i = 0; i < count; ++i) {
                    int activeIndex = activeIndices.get(i);
                    if (activeIndex == selectedIndex) continue;
                    ChainBuilder builder = tracks.get(activeIndex);
                    if (builder == null) continue;
                    if (activeIndex > selectedIndex) {
                        builder.reset();
                    }
                }
            }
            int preIndex = selectedIndex;
            // The window starts at the selection and spans windowSize indices, shifted back at the
            // top. With windowSize 2 and maxIndex 9, selection 9 gives 8 and 9, and selection 4
            // gives 4 and 5.
            int postIndex = preIndex + windowSize - 1;
            if (postIndex > maxIndex) {
                postIndex = maxIndex;
                preIndex = postIndex + 1 - windowSize;
            }
            activeIndices.clear();
            for(int i = preIndex; i <= postIndex; ++i) {
                activeIndices.add(i);
            }
            // A completed choice satisfies any rebuild asked for by setActiveIndices.
            needsRebuild = false;
            chosen = true;
        }

        if (chosen && this.listener != null) {
            // listener must be a TaskAdapter here or the cast throws. onPair gets the previous
            // target and the new index, and currentTarget only changes when the session has a
            // callback.
            TaskAdapter selectionListener = (TaskAdapter) this.listener;
            PracticeEngine2 session = selectionListener.owner;
            PracticeListener callback = session.listener;
            if (callback != null) {
                callback.onPair(session.currentTarget, selectedIndex);
                selectionListener.owner.currentTarget = selectedIndex;
            }
        }

        return chosen;
    }

    /**
     * True when the selected builder, below maxIndex, is within limit steps of its last step: 40
     * steps, offset 35 and limit 4 give 39 >= 39. A selection at maxIndex, or no selection, gives
     * false.
     */
    public boolean isNearEnd(int limit) {
        if (selectedIndex == -1) return false;
        if (selectedIndex < maxIndex) {
            ChainBuilder nextBuilder = tracks.get(selectedIndex);
            if (nextBuilder == null) return false;
            return offset + limit >= nextBuilder.steps.size() - 1;
        }
        return false;
    }

    /**
     * Returns one entry per stored frame holding the step distance of matched measures; a larger
     * steps admits more builders and restarts.
     */
    public List<Integer> buildIndexMap(int steps) {

        ArrayList<Integer> ret = new ArrayList<Integer>();
        int totalCount = history.size();
        int rangeOffset = steps;
        for(int i = 0; i < totalCount; ++i) ret.add(0);
        int chainCount = tracks.size();
        for(int i = 0; i < chainCount; ++i) {
            ChainBuilder builder = tracks.valueAt(i);
            // Only chains with more than 3 measurements contribute.
            if (builder.bestChain != null && builder.bestChain.measurements.size() > 3 && builder.firstIndex - rangeOffset < builder.lastPos + builder.steps.size()) {
                int pitchIndex = builder.firstIndex;
                int screenIndex = builder.lastPos;
                Track bestChain = builder.bestChain;
                int count = bestChain.measurements.size();
                for(int j = 0; j < count; ++j) {
                    Measurement m = bestChain.measurements.get(j);
                    int measurePitchLocalIndex = m.frame;
                    int measureScreenLocalIndex = m.step;
                    int measurePitch = measurePitchLocalIndex + pitchIndex;
                    // The distance is the measure's absolute step minus its absolute frame. Step 2
                    // on a builder at lastPos 10, matched at frame 5 past firstIndex 20, gives 12
                    // - 25 = -13.
                    int screenDistance = measureScreenLocalIndex + screenIndex - measurePitch;
                    // Entries start at 0 and keep the smallest value seen, so only negative
                    // distances replace them.
                    if(screenDistance < ret.get(measurePitch)) {
                        ret.set(measurePitch, screenDistance);
                    }
                }
            }
            int restartCount = builder.restarts.size();
            for(int j = 0; j < restartCount; ++j) {
                ChainBuilder.ChainRef r = builder.restarts.get(j);
                if (r.origin - rangeOffset < builder.steps.size()) {
                    // applyShift writes into the same list for restarts whose origin lies within
                    // range.
                    builder.applyShift(r, ret);
                }
            }
        }
        // fill gaps with the previous value
        int count = ret.size();
        // [0, -3, 0, 0, -5] becomes [0, -3, -3, -3, -5], and a leading 0 stays.
        for(int i = 1; i < count; ++i) {
            if(ret.get(i) == 0) {
                ret.set(i, ret.get(i-1));
            }
        }

        return ret;
    }

    private List<NoteCache> history = new ArrayList<>();
    /**
     * End of the selected or primary builder's current window, set from windowEnd; it is reset to
     * 0 when a jump leads to a new choice.
     */
    protected int offset;
    protected boolean needsRebuild;
    public Listener listener;

    public boolean addFrame(NoteCache noteCache) {
        int currentIndex = history.size();
        if (history.size() > 0) {
            List<NoteCache> notes = history;
            NoteCache lastCache = notes.get(notes.size() - 1);
            // The previous frame's offset is filled with the lowerBound difference when the next
            // frame arrives, and only while it is still 0.
            if (lastCache.offset == 0)
                lastCache.offset = noteCache.lowerBound - lastCache.lowerBound;
        }
        history.add(noteCache);
        if (primaryTrack != null)
            return feedPrimary(noteCache, currentIndex);
        else
            return processWithSelected(noteCache, currentIndex);
    }

    public interface Listener {
    }

    protected int minIndex = 0;
    protected int maxIndex = -1;
    protected SparseArray<ChainBuilder> tracks = new SparseArray<>();
    protected List<Integer> activeIndices = new ArrayList<>();
    protected int selectedIndex = -1;
    private int windowSize = 2;
    /**
     * Consecutive frames without a window end for the selected builder; three drop the selection
     * unless it is at the last index.
     */
    private int missCount;
    protected ChainBuilder primaryTrack;
    protected boolean isAtLast() {
        return selectedIndex == maxIndex && activeIndices.contains(selectedIndex);
    }
    protected boolean processWithSelected(NoteCache noteCache, int frameIndex) {
        boolean tracked = false;
        if (selectedIndex != -1) {
            ChainBuilder selectedBuilder = tracks.get(selectedIndex);
            if (selectedBuilder == null) return false;
            selectedBuilder.addFrame(noteCache, frameIndex);
            if (selectedBuilder.isComplete() && selectedIndex + 1 <= maxIndex) {
                ChainBuilder nextBuilder = tracks.get(selectedIndex + 1);
                if (nextBuilder != null)
                    nextBuilder.addFrame(noteCache, frameIndex);
            }
            int end = selectedBuilder.windowEnd();
            if (end != -1) {
                // A jump means the window end moved back more than 3 steps: with offset 20, end 16
                // is a jump and end 17 is not.
                boolean jump = end < offset - 3;
                offset = end;
                missCount = 0;
                if (jump) {
                    if (selectedBuilder.isComplete()) {
                        if (chooseTrack(noteCache, frameIndex, true))
                            offset = 0;
                    }
                }
                tracked = true;
            } else {
                if (!isAtLast()) {
                    if (++missCount == 3) {
                        selectedIndex = -1;
                        missCount = 0;
                    }
                }
            }
            if (needsRebuild) {
                int targetIndex = selectedIndex;
                boolean exists = false;
                int activeCount = activeIndices.size();
                // activeIndices must not be empty here. The last active index is left out of the
                // search unless it is maxIndex, so a selection sitting there still leads to
                // chooseTrack: with window 4 and 5, maxIndex 9 and selection 5, the selector
                // re-chooses.
                if (activeIndices.get(activeIndices.size() - 1) < maxIndex)
                    --activeCount;
                int i;
                for(i = 0; i < activeCount; ++i) {
                    if (activeIndices.get(i) == targetIndex) {
                        exists = true;
                        break;
                    }
                }
                if (exists || isAtLast()) {
                    return tracked;
                }
            } else {
                return tracked;
            }
        }
        // Reached with no selection, or when a rebuild was asked for and the selection lies
        // outside the searched window.
        chooseTrack(noteCache, frameIndex, false);
        return tracked;
    }

    protected boolean feedPrimary(NoteCache noteCache, int frameIndex) {
        TrackState result = primaryTrack.addFrame(noteCache, frameIndex);
        // offset moves only when the frame attached and the builder reports a window end.
        if (result.attached) {
            int end = primaryTrack.windowEnd();
            if (end != -1) {
                offset = end;
            }
        }
        return result.attached;
    }
    public void setActiveIndices(List<Integer> indices) {
        // Only the first and last entries count: [3, 6] activates 3, 4, 5 and 6, and each one
        // except the selection restarts from its best chain.
        if (indices.size() == 0) return;
        activeIndices.clear();
        int start = indices.get(0);
        int end = indices.get(indices.size() - 1);
        for (int i = start; i <= end; ++i) {
            activeIndices.add(i);
            if (i != selectedIndex) {
                ChainBuilder otherChain = tracks.get(i);
                if (otherChain != null) {
                    otherChain.restartFromBest();
                }
            }
        }
        if (activeIndices.size() > windowSize) {
            windowSize = activeIndices.size();
        }
        // A single index gets a neighbour: the next one or, at maxIndex, the previous one, so [9]
        // with maxIndex 9 becomes [8, 9]. The added neighbour is not restarted.
        if (activeIndices.size() == 1) {
            int activeIndex = activeIndices.get(0);
            if (activeIndex == maxIndex) {
                --activeIndex;
                if (activeIndex >= minIndex) {
                    activeIndices.add(0, activeIndex);
                }
            } else {
                ++activeIndex;
                if (activeIndex <= maxIndex) {
                    activeIndices.add(activeIndex);
                }
            }
            if (activeIndices.size() > windowSize)
                windowSize = activeIndices.size();
        }
        // Makes the next processWithSelected search the new window for the selection.
        needsRebuild = true;
    }

    public TrackSelector() {
        new NoteTable();
    }
}
