/*
 * Splits a stream of per-frame pitch items into note segments. addFrame buffers each item in
 * frames, with a parallel ratios entry giving the pitch step from the previous frame as a
 * percentage of a semitone. It closes a segment on a pause of 200 or more timestamp units, on a
 * jump to a new pitch held for two more frames, or on slow drift of 85 cents away from a baseline.
 * Closed frames are removed from the front of both lists and ratios[0] is zeroed so later scans
 * treat the new head as stable. flush closes the stable run left at end of stream, and reset
 * clears the buffer.
 */
package com.zennolia.xsrmservice.pitch;

import com.zennolia.xsrmservice.b1.DoubleMovingAverage;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.IdentifiedItem;
import com.zennolia.xsrmservice.route.Segment;

import java.util.ArrayList;
import java.util.List;

public class VoiceSegmenter {
    /**
     * Minimum buffered frames before a jump can close a full note, and the small-step count at
     * which drift tracking starts; static, so setFrameDuration on any instance changes it for all.
     */
    public static int minFrames = 7;
    private IdentifiedItem lastFrame = null;
    /**
     * frames and ratios always have the same length, since every add, remove and clear touches
     * both; ratios[i] is the step into frames[i].
     */
    private List<IdentifiedItem> frames = new ArrayList();
    private List<Double> ratios = new ArrayList();
    /**
     * Moving average of pitch, not of level; it is read as currentLevel in drift tracking.
     */
    private DoubleMovingAverage energyAverage = new DoubleMovingAverage(3);
    /**
     * Hz width of one semitone above and below the previous frame's pitch, used to scale the next
     * step.
     */
    private double riseThreshold = 0.0d;
    private double fallThreshold = 0.0d;
    /**
     * Pitch that drift is measured from; peak and valley below hold the highest and lowest cents
     * deviation from it so far, with the average pitch and frames index where each occurred.
     */
    private double baseline = 0.0d;
    private long lastTimestamp = 0;
    private double peakLevel = 0.0d;
    private double peakDelta = 0.0d;
    private int peakIndex = 0;
    private double valleyLevel = 0.0d;
    private double valleyDelta = 0.0d;
    private int valleyIndex = 0;
    /**
     * Small steps since the last jump: a jump sets it to 0, each small step adds 1, and reset puts
     * it at -1, so the first small step after a reset brings it only to 0.
     */
    private int changeCount = -1;

    /**
     * Returns at most one closed segment per call, or null; the frames of a returned segment have
     * already been removed from the buffer.
     */
    public Segment addFrame(IdentifiedItem sourceFrame, int sampleRate) {
        Segment segment;
        if (frames.size() > 0) {
            long gap = sourceFrame.timestamp - lastTimestamp;
            // A long pause closes all buffered frames as one segment; the new frame starts afresh
            if (gap >= 200) {
                Segment prefixSegment = new Segment();
                ChartBuilder.addItem(prefixSegment, frames.get(0));
                int size = frames.size();
                for (int index = 1; index < size; index++) {
                    ChartBuilder.addItemWithBounds(prefixSegment, frames.get(index));
                }
                reset();
                String message = "Voice note is segmented by time and volume dist at recogResult id = " + String.valueOf(sourceFrame.id);
                // After reset lastFrame is null, so this call just buffers the frame as the first
                // of a new run and returns null, which is why its result is dropped.
                addFrame(sourceFrame, sampleRate);
                return prefixSegment;
            }
        }
        double currentRatio = sourceFrame.ratio;
        lastTimestamp = sourceFrame.timestamp;
        frames.add(sourceFrame);
        energyAverage.add(sourceFrame.source.freq);
        if (lastFrame != null) {
            double difference = sourceFrame.source.freq - lastFrame.source.freq;
            // Pitch change as a percentage of one semitone up or down
            double changeRatio = difference > 0.0d ? (difference / riseThreshold) * 100.0d : difference < 0.0d ? -((difference / fallThreshold) * 100.0d) : 0.0d;
            // Both directions come out positive; e.g. a previous pitch of 220 Hz gives
            // riseThreshold 13.08 Hz, so a step to 226.54 Hz scores 50, the jump limit used below.
            ratios.add(Double.valueOf(changeRatio));
            if (changeRatio >= 50.0d) {
                changeCount = 0;
                segment = null;
            } else {
                changeCount++;
                // Checked on the second small step after a jump, so frames[frameCount-3] is that
                // jump frame and the last two frames confirm the new pitch.
                if (changeCount == 2) {
                    int frameCount = frames.size();
                    if (frameCount >= minFrames) {
                        double averageTailPitch = 0.0d;
                        // averageTailPitch is the mean of the last three frames, i.e. the new
                        // pitch.
                        for (int index2 = frameCount - 3; index2 < frameCount; index2++) {
                            averageTailPitch += frames.get(index2).source.freq;
                        }
                        averageTailPitch /= 3.0d;
                        int expectedTail = frameCount - 3;
                        int count = 0;
                        int segmentStart = -1;
                        int segmentEnd = 0;
                        // Finds the first run of small steps in ratios[0..expectedTail];
                        // segmentEnd stops at the first jump after it, or becomes -1 if no jump
                        // ends the run within that range.
                        while (true) {
                            if (segmentEnd <= expectedTail) {
                                if (ratios.get(segmentEnd).doubleValue() < 50.0d) {
                                    if (segmentStart == -1) {
                                        segmentStart = segmentEnd;
                                    }
                                    count++;
                                } else if (count > 0) {
                                    break;
                                }
                                segmentEnd++;
                            } else {
                                segmentEnd = -1;
                                break;
                            }
                        }
                        // More than two stable frames are needed before the jump; otherwise
                        // nothing closes and the frames stay buffered.
                        if (segmentEnd == -1 || count <= 2) {
                            segment = null;
                        } else {
                            int length = segmentEnd - segmentStart;
                            // When the run ends at the newest jump and spans 5 or more frames, its
                            // last two are left out of the average; e.g. length 10 averages frames
                            // 0..7, yet the segment still holds all 10.
                            int mergeEnd = segmentEnd == expectedTail ? length >= 5 ? length - 2 : length : length;
                            int sum = 0;
                            segment = null;
                            double segmentPitch = 0.0d;
                            int start = segmentStart;
                            int used = mergeEnd;
                            int index3 = start;
                            while (index3 < segmentEnd) {
                                IdentifiedItem frame = frames.get(index3);
                                if (sum < used) {
                                    segmentPitch += frame.source.freq;
                                    sum++;
                                }
                                if (segment == null) {
                                    segment = new Segment();
                                    ChartBuilder.addItem(segment, frame);
                                } else {
                                    ChartBuilder.addItemWithBounds(segment, frame);
                                }
                                index3++;
                            }
                            double segmentPitch2 = segmentPitch / sum;
                            double deviation;
                            // Skipped only when the jump sits at expectedTail and the new pitch
                            // lies within 50 cents of the run's mean; then the jump is erased from
                            // ratios and the run keeps growing.
                            if (segmentEnd != expectedTail || !((deviation = NoteTable.centsDeviation(segmentPitch2, averageTailPitch)) < 50.0d) || !(deviation > -50.0d)) {
                                // E.g. ten frames near 220 Hz, a jump at frame 10 to 247 Hz held
                                // by frames 11 and 12: segmentEnd equals expectedTail 10, the
                                // means differ by about 200 cents, spanTime is 0, and since frame
                                // 10 is near the tail mean, frames 0..9 are returned and 10..12
                                // remain.
                                IdentifiedItem startFrame = frames.get(segmentEnd);
                                IdentifiedItem endFrame = frames.get(expectedTail);
                                // spanTime counts from the jump frame to frames[expectedTail],
                                // 2048 per unit of expiry plus the status difference; the limit is
                                // sampleRate*40/1000, e.g. 1920 at 48000.
                                long spanTime = ((endFrame.expiry - startFrame.expiry) * 2048) + (endFrame.status - startFrame.status);
                                if (spanTime <= (sampleRate * 40) / 1000) {
                                    // 1.0293... is a quarter tone (2^(1/24))
                                    if (spanTime > 0 && averageTailPitch > segmentPitch2 / 1.029302236643492d && averageTailPitch < 1.029302236643492d * segmentPitch2) {
                                        // The excursion's ratios are zeroed and its frames
                                        // flattened to the run's mean, so the run continues and no
                                        // segment is returned; this writes freq on the candidate
                                        // objects themselves.
                                        for (int seg = segmentEnd; seg <= expectedTail; seg++) {
                                            ratios.set(seg, Double.valueOf(0.0d));
                                        }
                                        int segmentEnd2 = segmentEnd;
                                        while (segmentEnd2 < expectedTail) {
                                            frames.get(segmentEnd2).source.freq = segmentPitch2;
                                            segmentEnd2++;
                                        }
                                        segment = null;
                                    } else {
                                        // The run is returned. If the jump frame is already within
                                        // a quarter tone of the new pitch, only the run is dropped
                                        // and the jump frame plus the next two get zero ratios; if
                                        // not, the excursion goes too and only the last three
                                        // frames stay.
                                        double startPitch = startFrame.source.freq;
                                        int removeCount = expectedTail;
                                        int resetCount = 1;
                                        if (startPitch > averageTailPitch / 1.029302236643492d && startPitch < averageTailPitch * 1.029302236643492d) {
                                            removeCount = segmentEnd;
                                            resetCount = 3;
                                        }
                                        for (int removeIndex = 0; removeIndex < removeCount; removeIndex++) {
                                            ratios.remove(0);
                                            frames.remove(0);
                                        }
                                        for (int resetIndex = 0; resetIndex < resetCount; resetIndex++) {
                                            ratios.set(resetIndex, Double.valueOf(0.0d));
                                        }
                                    }
                                } else {
                                    // A longer excursion becomes its own terminal segment chained
                                    // from segment.next; when segmentEnd equals expectedTail it
                                    // has no frames and next stays null. Only the last three
                                    // frames stay buffered.
                                    Segment segment2 = null;
                                    for (int index4 = segmentEnd; index4 < expectedTail; index4++) {
                                        IdentifiedItem frame = frames.get(index4);
                                        if (segment2 == null) {
                                            segment2 = new Segment();
                                            segment2.terminal = true;
                                            ChartBuilder.addItem(segment2, frame);
                                        } else {
                                            ChartBuilder.addItemWithBounds(segment2, frame);
                                        }
                                    }
                                    segment.next = segment2;
                                    for (int removeIndex2 = 0; removeIndex2 < expectedTail; removeIndex2++) {
                                        ratios.remove(0);
                                        frames.remove(0);
                                    }
                                    ratios.set(0, Double.valueOf(0.0d));
                                }
                            } else {
                                ratios.set(expectedTail, Double.valueOf(0.0d));
                                segment = null;
                            }
                        }
                    } else {
                        // Too few frames for a full note. If the frame at frameCount-3 was a jump,
                        // everything before that jump frame is emitted as one terminal segment.
                        int relevantIndex = frames.size() - 1;
                        boolean isMidPhrase = false;
                        int checkIndex = relevantIndex - 2;
                        if (checkIndex >= 0) {
                            relevantIndex = ratios.get(checkIndex).doubleValue() >= 50.0d ? 1 : 0;
                        } else {
                            relevantIndex = 0;
                        }
                        if (relevantIndex != 0) {
                            isMidPhrase = true;
                        }
                        if (isMidPhrase) {
                            // changeCount is 2 here, so snippetLength is frameCount - 3; e.g. 5
                            // buffered frames with a jump at index 2 emit frames 0 and 1 and leave
                            // the jump frame at the head.
                            int snippetLength = frameCount - changeCount - 1;
                            int index5 = 0;
                            segment = null;
                            while (index5 < snippetLength) {
                                IdentifiedItem frame = frames.get(index5);
                                if (segment == null) {
                                    segment = new Segment();
                                    ChartBuilder.addItem(segment, frame);
                                } else {
                                    ChartBuilder.addItemWithBounds(segment, frame);
                                }
                                index5++;
                            }
                            segment.terminal = true;
                            for (int removeIndex3 = 0; removeIndex3 < snippetLength; removeIndex3++) {
                                ratios.remove(0);
                                frames.remove(0);
                            }
                            ratios.set(0, Double.valueOf(0.0d));
                        } else {
                            segment = null;
                        }
                    }
                } else {
                    segment = null;
                }
                // After minFrames small steps, the mean of the first three buffered frames becomes
                // the baseline, and peak and valley restart from it.
                if (changeCount - minFrames == 0) {
                    double stableLevel = findStableLevel(3, 0);
                    baseline = stableLevel;
                    peakLevel = stableLevel;
                    peakDelta = 0.0d;
                    peakIndex = 0;
                    valleyLevel = stableLevel;
                    valleyDelta = 0.0d;
                    valleyIndex = 0;
                }
                if (changeCount >= minFrames) {
                    double currentLevel = energyAverage.average;
                    double centsDeviation = NoteTable.centsDeviation(currentLevel, baseline);
                    // At most one of peak or valley moves per frame. Their indices point into
                    // frames and go stale when frames are removed, which is why they are zeroed
                    // whenever a segment is returned.
                    if (centsDeviation > peakDelta) {
                        peakLevel = currentLevel;
                        peakDelta = centsDeviation;
                        peakIndex = frames.size() - 1;
                    } else if (centsDeviation < valleyDelta) {
                        valleyLevel = currentLevel;
                        valleyDelta = centsDeviation;
                        valleyIndex = frames.size() - 1;
                    }
                    // Split once the pitch drifts far from the baseline or from the last extreme
                    if (centsDeviation >= 85.0d || centsDeviation <= -85.0d) {
                        segment = cutSegment(baseline, 0, currentLevel);
                    } else if (centsDeviation < 0.0d && peakDelta - centsDeviation >= 85.0d) {
                        segment = cutSegment(peakLevel, peakIndex, currentLevel);
                    } else if (centsDeviation > 0.0d && centsDeviation - valleyDelta >= 85.0d) {
                        segment = cutSegment(valleyLevel, valleyIndex, currentLevel);
                    }
                }
            }
        } else {
            ratios.add(Double.valueOf(0.0d));
            segment = null;
        }
        lastFrame = sourceFrame;
        // One semitone up (2^(1/12) - 1) and down (1 - 2^(-1/12)) relative to the current pitch
        riseThreshold = sourceFrame.source.freq * 0.05946309435929531d;
        fallThreshold = sourceFrame.source.freq * 0.05612568731830658d;
        // Peak and valley are zeroed, but baseline keeps its value.
        if (segment != null) {
            peakLevel = 0.0d;
            peakDelta = 0.0d;
            peakIndex = 0;
            valleyLevel = 0.0d;
            valleyDelta = 0.0d;
            valleyIndex = 0;
        }
        return segment;
    }

    /**
     * With startOffset 0, returns the mean of the first windowSize pitches, e.g. 220, 222 and 218
     * give 220, and needs that many frames. Otherwise it slides a window over start indices below
     * startOffset - windowSize and returns the mean of the window with the lowest variance (mean
     * of squares minus squared mean), or 0 if none scores under 100000.
     */
    private double findStableLevel(int windowSize, int startOffset) {
        int index;
        if (startOffset == 0) {
            double sum = 0.0d;
            for (index = 0; index < windowSize; index++) {
                sum += frames.get(index).source.freq;
            }
            return sum / ((double) windowSize);
        }
        double stability = 100000.0d;
        int loopEnd = startOffset - windowSize;
        double resultLevel = 0.0d;
        for (index = 0; index < loopEnd; index++) {
            int rangeEnd = index + windowSize;
            double sumH = 0.0d;
            double sumS = 0.0d;
            for (int sampleIdx = index; sampleIdx < rangeEnd; sampleIdx++) {
                double pitch = frames.get(sampleIdx).source.freq;
                sumH += pitch;
                sumS += pitch * pitch;
            }
            double avg = sumH / ((double) windowSize);
            double variance = (sumS / ((double) windowSize)) - (avg * avg);
            if (variance < stability) {
                stability = variance;
                resultLevel = avg;
            }
        }
        return resultLevel;
    }

    /**
     * Closes frames 0 through the index chosen by Segment.findSplitIndex, inclusive, and removes
     * them. changeCount drops by the number removed so it covers only buffered frames, and the
     * baseline is recomputed from the new head if that count still reaches minFrames.
     */
    private Segment cutSegment(double levelA, int seedIndex, double levelB) {
        int splitPoint = Segment.findSplitIndex(levelA, levelB, seedIndex, frames, 3);
        Segment splitSegment = null;
        for (int index = 0; index <= splitPoint; index++) {
            IdentifiedItem frame = frames.get(index);
            if (splitSegment == null) {
                splitSegment = new Segment();
                ChartBuilder.addItem(splitSegment, frame);
            } else {
                ChartBuilder.addItemWithBounds(splitSegment, frame);
            }
        }
        for (int index2 = 0; index2 <= splitPoint; index2++) {
            ratios.remove(0);
            frames.remove(0);
        }
        ratios.set(0, Double.valueOf(0.0d));
        changeCount -= splitPoint + 1;
        if (changeCount >= minFrames) {
            baseline = findStableLevel(3, 0);
        }
        return splitSegment;
    }

    /**
     * Neither the moving pitch average nor the static minFrames is cleared, so the average still
     * carries pitches from before the reset.
     */
    public void reset() {
        lastFrame = null;
        frames.clear();
        ratios.clear();
        riseThreshold = 0.0d;
        fallThreshold = 0.0d;
        baseline = 0.0d;
        peakLevel = 0.0d;
        peakDelta = 0.0d;
        peakIndex = 0;
        valleyLevel = 0.0d;
        valleyDelta = 0.0d;
        valleyIndex = 0;
        lastTimestamp = 0;
        changeCount = -1;
    }

    /**
     * Shifts the code field of each buffered item, not its timestamp; lastTimestamp stays
     * unchanged.
     */
    public void shiftTimestamps(int offset) {
        int index = 0;
        int size = frames.size();
        while (index < size) {
            frames.get(index).code -= offset;
            index++;
        }
    }

    /**
     * Runs the same first-stable-run scan as addFrame but over all frames. The run must hold more
     * than two small steps, and frames after the jump that ends it are dropped. The buffer is
     * reset even when null is returned.
     */
    public Segment flush() {
        int loopEnd = frames.size();
        int segmentStart = -1;
        int low = 0;
        int index = 0;
        while (true) {
            if (index >= loopEnd) {
                break;
            } else if (ratios.get(index).doubleValue() < 50.0d) {
                if (segmentStart == -1) {
                    segmentStart = index;
                }
                low++;
            } else if (low > 0) {
                loopEnd = index;
                break;
            }
            index++;
        }
        Segment rightSeg = null;
        if (low > 2) {
            for (int i = segmentStart; i < loopEnd; i++) {
                IdentifiedItem item = frames.get(i);
                if (rightSeg == null) {
                    rightSeg = new Segment();
                    ChartBuilder.addItem(rightSeg, item);
                } else {
                    ChartBuilder.addItemWithBounds(rightSeg, item);
                }
            }
        }
        reset();
        return rightSeg;
    }

    /**
     * Integer division into the shared static minFrames: 540/20 is 27, 540/1000 is 0, and 0 throws
     * ArithmeticException.
     */
    public void setFrameDuration(int sizeFs) {
        minFrames = 540 / sizeFs;
    }

    /**
     * 0 means no frame since the last reset or resetTimestamp; SegmentPipeline.elapsedSince
     * returns 0 in that case.
     */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public void resetTimestamp() {
        lastTimestamp = 0;
    }
}
