/*
 * Buffers incoming audio segments in a doubly linked list of sample nodes, finds an onset, and
 * from it cuts consecutive 8192-sample blocks for the PracticeEngine2 listener. addFrame appends
 * each segment. While the head has no onset, it runs an energy-based or peak-based search, and
 * when that finds nothing it reports the head as onTick and drops it. Once an onset is set, loud
 * or flagged blocks go to onAudioFrame and their end is remembered; quiet blocks move the head
 * forward and are reported as onTick. skipSamples, handlePartialBlock and dropToIndex rewind the
 * head relative to that remembered end. Positions are compared as startTime * 2048 + index.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.recording.AudioProcessor;
import com.zennolia.xsrmservice.recording.Frame;
import com.zennolia.xsrmservice.recording.Segment;
import com.zennolia.xsrmservice.recording.Tuning;

import java.util.List;

public class OnsetDetector
{

    public interface OnsetListener {
    }

    /**
     * The sample limit passed to checkPeaks for quiet blocks; setLowResolution switches it between
     * 1024 and 2048.
     */
    private static int frameSize = 2048;

    /**
     * Must be a PracticeEngine2 at runtime, because addFrame casts it before every callback.
     */
    public OnsetListener listener = null;
    private FrameNode head = null;
    private FrameNode tail = null;
    /**
     * The mean absolute sample level that a window or block must reach to count as loud.
     */
    private double threshold;
    private Frame currentBlock;
    /**
     * The node and sample index where the last block handed to onAudioFrame ended; dropToIndex
     * rewinds from here.
     */
    private FrameNode markerNode;
    private int markerIndex;
    /**
     * baseTime and baseIndex locate the last accepted onset; checkPeaks only accepts peaks more
     * than AudioProcessor.blockSize samples after it.
     */
    public long baseTime;
    public int baseIndex;
    /**
     * Starts at 0. advanceTo sets 1 for energy or flux-positioned onsets and 2 for magnitude-only
     * ones, and a rejected lone flux peak sets 1.
     */
    public int state;
    public short lastBand;
    /**
     * Set by advanceTo to whether the new onset index lies beyond that node's previous one;
     * handlePartialBlock returns it.
     */
    private boolean extended;
    private boolean adaptive;
    /**
     * The number of windows detectEnergyOnset splits the head's length into when adaptive search
     * is off.
     */
    private int minGap;

    public void addFrame(Segment segment, int i) {
        FrameNode frameNode = new FrameNode();
        // A node's startTime is the segment id, which checkPeaks treats as a count of 2048-sample
        // frames; the segment's own startTime goes to sampleOffset, the base for block timestamps.
        frameNode.startTime = segment.id;
        int length = segment.samples.length;
        frameNode.values = new int[length];
        double rms_value = 0.0;
        for (int i2 = 0; i2 < length; i2++) {
            int i3 = segment.samples[i2];
            frameNode.values[i2] = i3;
            rms_value += (double) (i3 > 0 ? i3 : -i3);
        }
        // The stored rmsLevel is the mean absolute sample value: samples 3 and -5 give 4.
        segment.rmsLevel = rms_value / length;
        // The peak lists are shared by reference with the segment, while the samples are copied.
        frameNode.indexList = segment.peakPositions;
        frameNode.levelMap = segment.peakSamples;

        FrameNode head = this.head;
        if (head == null) {
            this.head = frameNode;
            frameNode.sampleOffset = segment.startTime;
            this.tail = frameNode;
        } else {
            frameNode.sampleOffset = segment.startTime;
            frameNode.prev = this.tail;
            this.tail.next = frameNode;
            this.tail = frameNode;
            // Appending forgets the last block's end, so skipSamples and dropToIndex do nothing
            // until another block is delivered.
            this.currentBlock = null;
            this.markerNode = null;
            this.markerIndex = -1;
            // With no onset in the head yet, the search runs once 4096 samples past the head are
            // buffered; if it fails, the head's audio is reported as a tick and discarded.
            if (head != null && head.onsetIndex == -1
                    && hasEnoughFrames(head, 4096) && !detectEnergyOnset(4096, this.minGap)) {
                OnsetListener onsetListener = this.listener;
                FrameNode frameNode2 = this.head;
                ((PracticeEngine2) onsetListener).onTick(frameNode2.sampleOffset);
                dropHead();
            }
            FrameNode frameNode3 = this.head;
            if (frameNode3 != null && frameNode3.onsetIndex != -1) {
                // Each pass cuts one 8192-sample block starting at the head's onset and rebuilds
                // it from the current head, so progress depends on head moving between passes.
                while (hasEnoughFrames(this.head, 8192)) {
                    this.currentBlock = new Frame(8192);
                    FrameNode frameNode4 = this.head;
                    long j = frameNode4.sampleOffset;
                    int i6 = frameNode4.onsetIndex;
                    // Integer arithmetic: an onsetIndex of 4410 with i = 44100 adds 100 to
                    // sampleOffset.
                    this.currentBlock.timestamp = j + ((i6 * 1000) / i);
                    this.currentBlock.isPeak = frameNode4.flagged;
                    this.currentBlock.isVoiced = frameNode4.flaggedAlt;
                    this.currentBlock.duration = frameNode4.startTime;
                    this.currentBlock.count = i6;
                    this.currentBlock.maxValue = frameNode4.level;
                    // i7 walks the current node; after the copy it is the index of the block's
                    // last sample, because the break skips the increment.
                    int i7 = i6;
                    double rms_level = 0.0;
                    FrameNode frameNode5 = frameNode4;
                    int frameIndex = 0;
                    boolean frameFilled = false;
                    while (frameNode5 != null) {
                        int[] iArr = frameNode5.values;
                        for (; i7 < iArr.length; i7++) {
                            int i10 = iArr[i7];
                            this.currentBlock.samples[frameIndex] = i10;
                            rms_level += (double) (i10 > 0 ? i10 : -i10);
                            frameIndex++;
                            if (frameIndex == 8192) {
                                frameFilled = true;
                                break;
                            }
                        }
                        if (frameIndex >= 8192) {
                            break;
                        }
                        frameNode5 = frameNode5.next;
                        i7 = 0;
                    }
                    if (frameFilled) {
                        Frame frame = this.currentBlock;
                        double rms_level2 = rms_level / 8192.0;
                        frame.level = rms_level2;
                        // A quiet, unflagged block: unless adaptive search finds a new onset, the
                        // head jumps to the node holding the block's last sample, with its marker
                        // just past it.
                        if (!frame.isPeak && !(rms_level2 > this.threshold)) {
                            if (!this.adaptive || !checkPeaks(frameSize)) {
                                frameNode5.marker = i7 + 1;
                                frameNode5.prev = null;
                                this.head = frameNode5;
                            }
                            // Drops that node when the block ended on its final sample.
                            trimHead();
                            OnsetListener onsetListener2 = this.listener;
                            long j2 = this.currentBlock.timestamp;
                            ((PracticeEngine2) onsetListener2).onTick(j2);
                        } else {
                            // Remembers the block's end so that skipSamples, handlePartialBlock or
                            // dropToIndex can place the next start relative to it.
                            this.markerNode = frameNode5;
                            this.markerIndex = i7;
                            OnsetListener onsetListener3 = this.listener;
                            ((PracticeEngine2) onsetListener3).onAudioFrame(frame);
                        }
                    }
                }
            }
        }
    }

    private boolean hasEnoughFrames(FrameNode frameNode, int i) {
        if (frameNode == null) {
            return false;
        }
        int i2 = frameNode.onsetIndex;
        // Counts samples from the node's onset (none when unset) and then adds each following
        // node, so at least one following node is needed: a 2048-sample head with onset 1000 gives
        // 1048, then 3096, then 5144, which reaches 4096.
        int length = i2 != -1 ? (frameNode.values.length - i2) + 0 : 0;
        while (true) {
            frameNode = frameNode.next;
            if (frameNode == null) {
                return false;
            }
            length += frameNode.values.length;
            if (length >= i) {
                return true;
            }
        }
    }

    public OnsetDetector() {
        Math.pow(10.0d, 3.0d);
        // 10^2.6 is about 398, scaled by Tuning.thresholdScale once at construction.
        this.threshold = Math.pow(10.0d, 2.6d) * Tuning.thresholdScale;
        this.currentBlock = null;
        this.markerNode = null;
        this.markerIndex = -1;
        this.baseTime = 0;
        this.baseIndex = 0;
        this.state = 0;
        this.lastBand = 0;
        this.extended = true;
        this.adaptive = true;
        this.minGap = 4;
    }

    /**
     * Drops nodes whose id is below j, then records onset i in the first node at or after it; such
     * a node must exist, or head becomes null and the loop throws.
     */
    private void advanceTo(long j, int i, int i2, short maxFrequency) {
        while (true) {
            FrameNode frameNode = this.head;
            long startTime = frameNode.startTime;
            if (startTime < j) {
                dropHead();
            } else {
                // Compares against that node's old onsetIndex, so landing on a later, unset node
                // (-1) gives true.
                this.extended = i > frameNode.onsetIndex;
                frameNode.onsetIndex = i;
                // The marker restarts at the onset, so trimHead drops the node only once reading
                // passes its end.
                frameNode.marker = i;
                this.baseTime = startTime;
                this.baseIndex = i;
                this.state = i2;
                this.lastBand = maxFrequency;
                return;
            }
        }
    }

    public static void setLowResolution(boolean z) {
        frameSize = z ? 1024 : 2048;
    }

    /**
     * In adaptive mode this defers to checkPeaks; otherwise it scans gap consecutive windows from
     * the head's onset, or from 0 when none is set.
     */
    private boolean detectEnergyOnset(int maxLength, int gap) {
        if (this.adaptive) {
            return checkPeaks(maxLength);
        }

        FrameNode current = this.head;
        int index = current.onsetIndex;
        if (index == -1) {
            index = 0;
        }

        boolean detected = false;
        int begin = index;
        // A 2048-sample head with gap 4 gives four 512-sample windows, and a window may run into
        // following nodes.
        int length = current.values.length / gap;

        for (int i = gap; i > 0; i--) {
            FrameNode node = current;
            int sum = 0;
            int j = begin;

            for (int k = 0; k < length; k++) {
                int sample = node.values[j];
                sum += sample < 0 ? -sample : sample;
                j++;
                if (j == node.values.length) {
                    node = node.next;
                    if (node == null) {
                        // Running out of buffered samples partway through a window ends the search
                        // as not found.
                        return detected;
                    }
                    j = 0;
                }
            }

            // The first window whose mean absolute level reaches the threshold becomes the onset,
            // at the window's starting node and index, with state 1 and band 0.
            if ((double) sum / length >= this.threshold) {
                advanceTo(current.startTime, begin, 1, (short) 0);
                return true;
            }

            current = node;
            begin = j;
        }

        return detected;
    }

    /**
     * Unlinks the head and promotes its successor; head must be non-null, and tail is left as it
     * is.
     */
    private void dropHead() {
        FrameNode frameNode = this.head;
        FrameNode frameNode2 = frameNode.next;
        this.head = frameNode2;
        frameNode.next = null;
        if (frameNode2 != null) {
            frameNode2.prev = null;
        }
    }

    /**
     * Finds the first flux peak (indexList) and the first magnitude peak (levelMap keys) that lie
     * more than AudioProcessor.blockSize samples after the last accepted onset and less than limit
     * samples after the head's onset. It then chooses an onset from them and moves the head there
     * through advanceTo.
     */
    private boolean checkPeaks(int limit) {
        // The number of nodes to scan: a limit of 4096 gives 3, and 2048 gives 2.
        int peakLimit = limit / 2048 + 1;
        FrameNode current = this.head;
        long baseStartTime = current.startTime;
        int baseOnsetIndex = current.onsetIndex;
        if (baseOnsetIndex == -1) {
            baseOnsetIndex = 0;
        }

        boolean fluxPeakFound = false;
        boolean magPeakFound = false;

        int fluxPeakIndex = -1;
        int magPeakIndex = -1;
        long fluxPeakTime = 0;
        long magPeakTime = 0;
        short magPeakBand = 0;

        // Search for flux peak (HFC-like)
        int frameCount = 0;
        while (!fluxPeakFound && frameCount < peakLimit && current != null) {
            // Node ids are taken as consecutive 2048-sample frames when flattening positions.
            long frameRelTime = 2048L * (current.startTime - this.baseTime);
            long segBaseRelTime = 2048L * (current.startTime - baseStartTime);
            List<Integer> peakList = current.indexList;
            if (peakList != null) {
                for (int k = 0, size = peakList.size(); k < size; k++) {
                    int peakPos = peakList.get(k);
                    // Only the first qualifying peak in list order counts.
                    if (peakPos - this.baseIndex + frameRelTime > AudioProcessor.blockSize && peakPos - baseOnsetIndex + segBaseRelTime < limit) {
                        fluxPeakTime = current.startTime;
                        fluxPeakIndex = peakPos;
                        fluxPeakFound = true;
                        break;
                    }
                }
            }
            current = current.next;
            frameCount++;
        }

        // Widen the search window when the flux peak lies in the last searched frame
        long magLimit = limit;
        if (fluxPeakFound) {
            long headStart = head.startTime;
            if (fluxPeakTime == (headStart + (long) peakLimit) - 1) {
                // Raises the node count to reach blockSize samples past the flux peak, and raises
                // magLimit to just beyond that point, so a magnitude peak slightly after it can
                // still be found.
                int widenedLimit = (int) ((fluxPeakTime * 2048L + fluxPeakIndex + AudioProcessor.blockSize) / 2048L - headStart + 1L);
                if (widenedLimit > peakLimit) {
                    peakLimit = widenedLimit;
                }
                magLimit = Math.max(magLimit, (fluxPeakTime - headStart) * 2048L + fluxPeakIndex - baseOnsetIndex + AudioProcessor.blockSize + 1L);
            }
        }

        FrameNode magxCurrent = head;
        frameCount = 0;
        while (!magPeakFound && frameCount < peakLimit && magxCurrent != null) {
            long magRelTime = 2048L * (magxCurrent.startTime - this.baseTime);
            long magBaseRelTime = 2048L * (magxCurrent.startTime - baseStartTime);
            SparseArray<Short> magMap = magxCurrent.levelMap;
            if (magMap != null) {
                for (int k = 0, size = magMap.size(); k < size; k++) {
                    int peakPos = magMap.keyAt(k);
                    if (peakPos - this.baseIndex + magRelTime > AudioProcessor.blockSize && peakPos - baseOnsetIndex + magBaseRelTime < magLimit) {
                        magPeakTime = magxCurrent.startTime;
                        // The map value is kept as the band passed to advanceTo and stored as the
                        // head's level.
                        magPeakBand = magMap.valueAt(k);
                        magPeakIndex = peakPos;
                        magPeakFound = true;
                        break;
                    }
                }
            }
            magxCurrent = magxCurrent.next;
            frameCount++;
        }

        if (fluxPeakFound && !magPeakFound) {
            // A lone flux peak is accepted only right after a magnitude-only onset (state 2) and
            // within 8192 samples of it; otherwise state drops to 1 and nothing is found.
            if (this.state == 2
                    && (fluxPeakTime - this.baseTime) * 2048L + (fluxPeakIndex - this.baseIndex) < 8192L) {
                advanceTo(fluxPeakTime, fluxPeakIndex, 1, lastBand);
                this.head.flagged = true;
                this.head.flaggedAlt = true;
                this.head.level = lastBand;
                return true;
            }
            this.state = 1;
            return false;
        }
        if (magPeakFound && !fluxPeakFound) {
            // A lone magnitude peak gives state 2 and flaggedAlt false, which becomes the block's
            // isVoiced.
            advanceTo(magPeakTime, magPeakIndex, 2, magPeakBand);
            this.head.flagged = true;
            this.head.flaggedAlt = false;
            this.head.level = magPeakBand;
            return true;
        }
        if (fluxPeakFound && magPeakFound) {
            // When both peaks exist, the onset is always placed at the flux position, moved to the
            // midpoint only if the magnitude peak comes at least blockSize later; the band comes
            // from the magnitude peak.
            boolean fluxBeforeMag = fluxPeakTime < magPeakTime
                    || (fluxPeakTime == magPeakTime && fluxPeakIndex < magPeakIndex);
            if (fluxBeforeMag) {
                long distance = (magPeakTime - fluxPeakTime) * 2048L + (magPeakIndex - fluxPeakIndex);
                // Combined sample positions are averaged: ids 10 and 13 with indexes 100 and 1500
                // give id 11, index 1824.
                if (distance >= AudioProcessor.blockSize) {
                    String msg = "Mag onset pos is far from hfc pos, use middle position, dist = " + String.valueOf(distance);
                    long middle = (fluxPeakTime * 2048L + fluxPeakIndex + magPeakTime * 2048L + magPeakIndex) / 2L;
                    fluxPeakTime = middle / 2048L;
                    fluxPeakIndex = (int) (middle % 2048L);
                }
                advanceTo(fluxPeakTime, fluxPeakIndex, 1, magPeakBand);
            } else {
                advanceTo(fluxPeakTime, fluxPeakIndex, 1, magPeakBand);
            }
            this.head.flagged = true;
            this.head.flaggedAlt = true;
            this.head.level = magPeakBand;
            return true;
        }
        return false;
    }


    public static int getFrameSize() {
        return frameSize;
    }

    public void trimHead() {
        FrameNode frameNode = this.head;
        // A marker at or past the node's length means the node is fully consumed.
        if (frameNode != null && frameNode.marker >= frameNode.values.length) {
            dropHead();
        }
    }

    /**
     * After a block has been delivered, this sets the next block to start i samples after that
     * block's start, unless adaptive search finds a fresh onset first; i = 6144 calls
     * dropToIndex(2048).
     */
    public void skipSamples(int i) {
        if (this.markerNode != null && (!this.adaptive || !checkPeaks(i))) {
            dropToIndex(8192 - i);
        }
    }

    public double getThreshold() {
        return this.threshold;
    }

    public void setAdaptive(boolean z) {
        this.adaptive = z;
    }

    /**
     * Performs the same rewind as skipSamples, but when adaptive search finds an onset it returns
     * extended, which is false only if the onset fell at or before the same node's earlier onset
     * index.
     */
    public boolean handlePartialBlock(int i) {
        if (this.adaptive) {
            this.extended = true;
            if (checkPeaks(i)) {
                return this.extended;
            }
        }
        dropToIndex(8192 - i);
        return true;
    }

    /**
     * Walks back i samples from just past the delivered block's end and makes that node the head,
     * with its onset there; nodes passed over lose their onset and marker. A block ending at index
     * 1023 with i = 2048 and 2048-sample nodes gives the previous node, onset 1024.
     */
    public void dropToIndex(int i) {
        FrameNode frameNode = this.markerNode;
        if (frameNode != null) {
            int i2 = this.markerIndex + 1;
            while (true) {
                FrameNode frameNode2 = frameNode.prev;
                if (frameNode2 != null && i2 < i) {
                    i2++;
                    i -= i2;
                    frameNode.marker = -1;
                    frameNode.onsetIndex = -1;
                    i2 = frameNode2.values.length - 1;
                    frameNode = frameNode2;
                } else {
                    frameNode.onsetIndex = i2 - i;
                    frameNode.marker = frameNode.onsetIndex;
                    // Cutting prev detaches every node before the new head.
                    frameNode.prev = null;
                    this.head = frameNode;
                    return;
                }
            }
        }
    }

    /**
     * Empties the buffer and the onset history; threshold, adaptive, extended, minGap and listener
     * keep their values.
     */
    public void clearState() {
        this.head = null;
        this.tail = null;
        this.currentBlock = null;
        this.markerNode = null;
        this.markerIndex = -1;
        this.baseTime = 0;
        this.baseIndex = 0;
        this.state = 0;
        this.lastBand = 0;
    }

    public void updateThreshold() {
        Math.pow(10.0d, 3.0d);
        // Call this after Tuning.thresholdScale changes, because the threshold is otherwise fixed
        // at construction.
        this.threshold = Math.pow(10.0d, 2.6d) * Tuning.thresholdScale;
    }

    private static class FrameNode {
        public long startTime = 0;
        public long sampleOffset = 0;
        public FrameNode prev = null;
        public FrameNode next = null;
        /**
         * -1 means no onset is set in this node; when this node is head, blocks start here.
         */
        public int onsetIndex = -1;
        /**
         * The read position checked by trimHead; dropToIndex sets it to -1 on nodes it rewinds
         * past.
         */
        public int marker = 0;
        public int[] values = null;
        /**
         * Flux peak sample indexes, and magnitude peak indexes mapped to band values.
         */
        public List<Integer> indexList = null;
        public SparseArray<Short> levelMap = null;
        /**
         * flagged, flaggedAlt and level become the block's isPeak, isVoiced and maxValue.
         */
        public boolean flagged = false;
        public boolean flaggedAlt = false;
        public short level = 0;
    }

}
