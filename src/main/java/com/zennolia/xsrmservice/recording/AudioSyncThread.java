/*
 * Runs a worker thread that drains recorded audio buffers from a queue and passes them through a
 * state machine kept in state. It first stores samples in 4096-sample segments, finds a loud onset
 * with three chained moving averages, and refines it by correlating against referenceSamples. It
 * then counts samples up to a target position, learns per-bin ratios between the recording and the
 * matching segments from source, and subtracts the scaled source spectrum from overlapping
 * windows. Finished segments go to mainHandler as message 0 and events go to eventHandler.
 * Timestamps are rebuilt from block counts so that segments stay evenly spaced.
 */
package com.zennolia.xsrmservice.recording;

import android.os.Handler;

import com.zennolia.xsrmservice.AudioRecorderThread;
import com.zennolia.xsrmservice.BackgroundMusicPlayer;
import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.SegmentListener;
import com.zennolia.xsrmservice.fft.Fft;
import com.zennolia.xsrmservice.b1.IntMovingAverage;
import com.zennolia.xsrmservice.audio.SampleMarker;
import com.zennolia.xsrmservice.route.Accumulator;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.Sample2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * processBuffer, running on this thread, owns the sample state. Input reaches it from other
 * threads through the blocking queue, and stop or flush requests arrive through volatile flags.
 */
public class AudioSyncThread extends Thread implements SegmentListener {
    /**
     * Samples per second. configure sets it, and until then the constructor's timing fields assume
     * 48000.
     */
    private int sampleRate;
    /**
     * onEnd or markEndBuffer sets this pair. run stops once this exact buffer object has been
     * processed and then hands it to mainHandler as message 2.
     */
    private boolean hasEndBuffer;
    private Sample2 endBuffer;
    /**
     * Volatile because requestStop writes it from another thread while run reads it.
     */
    private volatile boolean stopped;
    /**
     * Unbounded queue that queueInput and onStart fill, and that run drains in arrival order.
     */
    private BlockingQueue<Sample2> inputQueue;

    /**
     * Receives processed segments as message 0 and the end buffer as message 2. setEventHandler is
     * what sets it.
     */
    private Handler mainHandler;
    /**
     * Receives messages 17, 13 and 14, and setMainHandler is what sets it. It must be set before
     * state 0 finishes its search, because message 17 is sent without a null check.
     */
    private Handler eventHandler;

    // first run, we gather all incoming buffers in order to build a list of shifted segments
    private Sample2 current;
    /**
     * Next write position in current. A segment is full when this reaches current.samples.length,
     * which is 4096 unless a padding step changed it.
     */
    private int writeOffset;
    /**
     * Whole blocks counted since baseTime. A segment's timestamp is baseTime plus this count times
     * blockMillis, so rounding errors do not pile up from block to block.
     */
    private long blocksSinceTime;
    /**
     * Milliseconds per 4096-sample block, that is 4096000 divided by sampleRate.
     */
    private double blockMillis;
    private long baseTime;
    /**
     * Buffers seen since the last timestamp that matched the prediction. A value of zero makes the
     * next buffer the new anchor.
     */
    private long repeatCount;
    /**
     * Anchor timestamp from which buffer times are predicted.
     */
    private long expectedTime;
    /**
     * Expected milliseconds between input buffers, computed as AudioRecorderThread.minBufferSize
     * times 500 over the sample rate.
     */
    private double stepRatio;
    /**
     * Samples stored since detection began. State 1 compares it with targetTime.
     */
    private long samplesWritten;
    /**
     * Three quarters of the gap passed to configure. It limits how far a later, louder peak may
     * move bestOffset.
     */
    private int minGap;
    /**
     * Onset estimate in samples, counted from the start of segments. Zero means none has been
     * found yet. It seeds the correlation search.
     */
    private long bestOffset;
    /**
     * Picks the branch processBuffer takes: 0 detect, 1 wait for the target sample, 2 learn noise
     * ratios, 3 filter, 4 hold, 5 re-align, 6 pass through.
     */
    private volatile int state;
    private int windowSize;
    /**
     * Three 480-sample moving averages chained so that each one feeds the next. Together they
     * smooth the rectified signal before a peak is picked.
     */
    private IntMovingAverage levelGate;
    private IntMovingAverage rangeGate;
    private IntMovingAverage peakGate;

    /**
     * Number of full segments state 0 gathers before it searches for the best offset.
     */
    private int segmentTarget;
    /**
     * Recorded segments kept in order during states 0 and 1. Sample position p lies in element p /
     * 4096 at index p % 4096.
     */
    private List<Sample2> segments;
    /**
     * Samples at the start that cannot supply a level peak. This is 200 ms at 48000 Hz by default.
     */
    private int warmupSamples;

    /**
     * Signal correlated against the recording. The search reads indexes correlationSpan / 2
     * through about three halves of correlationSpan, so the array must be at least that long.
     */
    short[] referenceSamples;
    int referenceOffset;
    /**
     * Length in samples of each stretch compared in the correlation search.
     */
    private int correlationSpan;
    /**
     * latency and extraDelay are added to the best position to give targetTime. All three are in
     * samples.
     */
    private long latency;
    private int extraDelay;
    /**
     * Sample count at which state 1 places the new segment boundary.
     */
    private long targetTime;
    /**
     * Running total of half padding steps applied by compareSegments. Shortening steps lower it
     * and lengthening steps raise it.
     */
    private long timeShift;
    /**
     * Highest smoothed level seen so far in state 0.
     */
    private double peakLevel;
    /**
     * Samples that have passed the level gates in state 0. It places each peak in segment
     * coordinates.
     */
    private long totalSamples;
    /**
     * Hann-shaped table of 4096 weights shared by all instances. Only the noise analysis windows
     * use it.
     */
    private static double[] hannWindow;


    // incremental spectrum averaging (second run, analyze)
    private SegmentNode head, tail;
    /**
     * Supplies the background segment that matches each index. It is cast to BackgroundMusicPlayer
     * wherever a segment is fetched.
     */
    private SampleMarker source;
    /**
     * Samples held in the linked queue, adding each node's primary length. Windows are taken while
     * more than 4096 samples lie beyond readOffset.
     */
    private int pendingSamples;
    /**
     * Start of the next window inside the head node's primary segment.
     */
    private int readOffset;
    /**
     * Windows accumulated in state 2. The analysis ends after 93 of them.
     */
    private int frameCount;
    /**
     * Per-bin average ratio of recorded magnitude to source magnitude. After analysis it scales
     * the source spectrum that is subtracted.
     */
    private double[] magnitudeSum;
    private int[] magnitudeCount;
    /**
     * True once the ratios are learned, so a later pass through state 1 can go straight to
     * filtering.
     */
    private boolean noiseReady;
    /**
     * Index of the last segment handled. The next full segment uses index + 1 to fetch its source
     * segment, so the starting value of -1 makes the first one 0.
     */
    private int segmentIndex;
    /**
     * Limit, divided by binRate to get a bin count, below which ratios are zeroed so those bins
     * pass unfiltered. Zero turns this off.
     */
    private double maxShift;

    /**
     * Index after whose processing state 3 moves to state 4. A value of -1 means none.
     */
    private int stopSegment;
    /**
     * Segments gathered in states 4 and 5. collectBase and collectOffset give the sample position
     * around which state 5 searches.
     */
    private List<Sample2> collected;
    private int collectBase;
    private int collectOffset;

    /**
     * Interleaved real and imaginary arrays for the recorded window (A) and the source window (B):
     * 4096 complex points plus two spare values.
     */
    private double[] spectrumA, spectrumB;
    /**
     * Filtered time-domain window that computeVolumeStats writes and processSegment blends into
     * output segments.
     */
    private short[] outputWindow;
    /**
     * Work and coefficient tables passed unchanged to every Fft.transform call.
     */
    private int[] fftWork;
    private double[] fftTwiddle;

    // debug stuff
    private List<Sample2> debugInput, debugOutput;

    /**
     * Handles one input buffer: it first repairs the buffer's timestamp, then copies its samples
     * one by one into current and acts on state each time a segment fills. One buffer can cross a
     * state change, in which case the rest of its samples are handled by the follow-up loop in the
     * same branch.
     */
    private void processBuffer(Sample2 buf) {
        // A flush requested from another thread sets the segment index here, before any sample of
        // this buffer is counted.
        if (indexPending) {
            indexPending = false;
            segmentIndex = flushSegment;
        }
        // patch up timestamp to avoid gaps
        if (repeatCount == 0) expectedTime = buf.timestamp;
        // Example with stepRatio 40: a buffer at 1000 becomes the anchor and keeps 1000. The next,
        // at 1043, is predicted as 1040 and rewritten to 1040. The next, at 1080, matches the
        // prediction of 1080, so the anchor moves there.
        long stamp = (long) (expectedTime + repeatCount * stepRatio);
        // reset counter when timestamp matches
        if (stamp == buf.timestamp) {
            repeatCount = 0;
            expectedTime = buf.timestamp;
        }
        buf.timestamp = stamp;
        repeatCount++;

        switch (state) {
            case 0:
                // A null current means detection is starting afresh, either on the first buffer or
                // after a flush from state 4.
                if (current == null) {
                    samplesWritten = 0;
                    totalSamples = 0;
                    timeShift = 0;
                    baseTime = buf.timestamp;
                    // Counts start at the first sample of this segment, so bestOffset and the
                    // candidate positions index segments directly.
                    current = new Sample2(new short[4096], baseTime);
                }
                boolean pastWarmup = false;
                int i = 0;
                for (; i < buf.samples.length; i++) {
                    current.samples[writeOffset] = buf.samples[i];
                    ++samplesWritten;
                    if (++writeOffset == 4096) {
                        // push current
                        segments.add(current);
                        startNewSegment();
                        // Reached once segmentTarget segments are stored. The search below then
                        // runs once for this detection.
                        if (segments.size() == segmentTarget) {
                            // enough data, find best offset
                            int oneMs = sampleRate / 1000;
                            List<Sample2> allSegments = segments;
                            double bestCorrelation = 0.0;
                            // If no candidate produces a positive sum, the estimate from the level
                            // peaks is kept.
                            long bestPosition = bestOffset;
                            long len = oneMs / 2 * 4;
                            long lastPos = bestPosition + len;
                            for (long pos = bestPosition - len; pos <= lastPos; pos += oneMs / 2) {
                                double sum = 0;
                                // Each candidate is the centre of a correlationSpan-long stretch,
                                // while the reference is read from index correlationSpan / 2
                                // onward.
                                long compareStart = pos - correlationSpan / 2;
                                long compareEnd = pos + correlationSpan / 2;
                                int startSegment = (int) (compareStart / 4096);
                                int startOffset = (int) (compareStart % 4096);
                                int count = (int) (compareEnd - compareStart);
                                // A candidate that starts before sample 0 keeps a sum of zero and
                                // so never wins. A stretch that runs past the last segment is cut
                                // short.
                                if (compareStart >= 0 && startSegment < allSegments.size()) {
                                    Sample2 target = allSegments.get(startSegment);
                                    int i2 = correlationSpan / 2;
                                    int end = count + i2;
                                    while (i2 < end) {
                                        sum += target.samples[startOffset] * referenceSamples[i2];
                                        startOffset++;
                                        if (startOffset == 4096) {
                                            startSegment++;
                                            if (startSegment == allSegments.size()) break;
                                            target = allSegments.get(startSegment);
                                            startOffset = 0;
                                        }
                                        i2++;
                                    }
                                }
                                // Plain dot product, not its absolute value, so only a positive
                                // sum can replace the starting best of zero.
                                if (sum > bestCorrelation) {
                                    bestCorrelation = sum;
                                    bestPosition = pos;
                                }
                            }
                            // Converts the winning sample position into a time. For example,
                            // position 10000 is segment 2 at offset 1808, and 1808 / 48 is 37, so
                            // the event carries that segment's timestamp plus 37 ms.
                            int seg2 = (int) (bestPosition / 4096);
                            int offset2 = (int) (bestPosition % 4096);
                            long millis2 = segments.get(seg2).timestamp + offset2 / oneMs;
                            eventHandler.sendMessage(eventHandler.obtainMessage(17, new Long(millis2)));
                            // prepare for second run
                            targetTime = bestPosition + extraDelay + latency;
                            // Compact mode skips the noise stages and, in state 6, passes segments
                            // on unprocessed.
                            if (compactMode) state = 6;
                            else state = 1;
                            // rewind one sample
                            --samplesWritten;
                            // The current sample is already stored, so the index moves past it
                            // before the remaining samples are copied below.
                            ++i;
                            pastWarmup = true;
                            break;
                        }
                    }
                    // Full-wave rectifies the sample before it enters the level gates.
                    int sample2 = buf.samples[i];
                    if (sample2 < 0) sample2 = -sample2;
                    // A later average is fed only when the earlier add returns true. Levels within
                    // the first warmupSamples are ignored, so they cannot supply the onset.
                    if (samplesWritten > warmupSamples && levelGate.add(sample2) && rangeGate.addDelta(levelGate.average) && peakGate.add(rangeGate.average)) {
                        double levelValue = (short) peakGate.average;
                        if (levelValue > peakLevel) {
                            peakLevel = levelValue;
                            // Steps back one and a half window lengths from the current count,
                            // which is 720 samples with the default window of 480.
                            long windowStart = totalSamples - windowSize - windowSize / 2;
                            // The first peak, any earlier one, or a later louder one less than
                            // minGap after the current onset moves it. With minGap 300 and
                            // bestOffset 5000, a peak at 5200 moves it but one at 9000 does not.
                            if (bestOffset == 0 || windowStart - bestOffset < minGap)
                                bestOffset = windowStart;
                        }
                    }
                    ++totalSamples;
                }
                // After the search, the rest of the buffer is only stored. The gates and
                // totalSamples are no longer updated.
                if (pastWarmup) {
                    while (i < buf.samples.length) {
                        current.samples[writeOffset] = buf.samples[i];
                        ++samplesWritten;
                        if (++writeOffset == 4096) {
                            segments.add(current);
                            startNewSegment();
                        }
                        ++i;
                    }
                }
                break;
            case 1:
                // scan input, wait for offset to run out
                i = 0;
                boolean found = false;
                for (; i < buf.samples.length; i++) {
                    current.samples[writeOffset] = buf.samples[i];
                    ++writeOffset;
                    // The count is checked before the segment-full test, so the match is caught
                    // even on the sample that completes a segment.
                    if (++samplesWritten == targetTime) {
                        found = true;
                        i++;
                        break;
                    }
                    if (writeOffset == 4096) {
                        segments.add(current);
                        startNewSegment();
                    }
                }
                // create new segment
                if (found) {
                    // The partly filled segment is replaced and not passed on, and the new one
                    // starts after the target sample. Example at 48000 Hz: with 3 blocks since
                    // baseTime and writeOffset 1200, elapsed is about 256 + 25 ms.
                    double offsetMillis = writeOffset * 1000.0 / sampleRate;
                    double elapsedTime = blocksSinceTime * blockMillis + offsetMillis;
                    stamp = (long) (baseTime + elapsedTime);
                    blocksSinceTime = 0;
                    baseTime = stamp;
                    current = new Sample2(new short[4096], baseTime);
                    writeOffset = 0;
                    // flush any remaining samples
                    while (i < buf.samples.length) {
                        current.samples[writeOffset] = buf.samples[i];
                        ++samplesWritten;
                        if (++writeOffset == 4096) {
                            // Segments filled here go only to emitSegment. They are not sent to
                            // mainHandler.
                            emitSegment(current);
                            startNewSegment();
                        }
                        ++i;
                    }
                    // Ratios learned in an earlier run are reused, so only the window queue and
                    // the vote counters are cleared.
                    if (noiseReady) {
                        // reuse results, skip to third pass
                        this.head = null;
                        this.tail = null;
                        pendingSamples = 0;
                        readOffset = 0;
                        resetStats();
                        state = 3;
                    } else {
                        // prepare for second pass
                        for (int j = 0; j < 4096; j++) {
                            magnitudeSum[j] = 0;
                            magnitudeCount[j] = 0;
                        }
                        frameCount = 0;
                        head = null;
                        tail = null;
                        state = 2;
                    }
                }
                break;
            case 2: // ANALYZE_NOISE
                int offset = 0;
                // Each sample is copied. When a segment fills, it is queued together with its
                // source segment, and as many windows as fit, at a 600-sample hop, are analysed.
                while (offset < buf.samples.length) {
                    current.samples[writeOffset] = buf.samples[offset];
                    if (++writeOffset == 4096) {
                        // segmentIndex advances once per full recorded segment, which keeps
                        // recorded and source segments paired by index.
                        int index = ++segmentIndex;
                        Sample2 shifted = ((BackgroundMusicPlayer) source).getSegment(index);
                        enqueueSegment(current, shifted, false, null);
                        pendingSamples += 4096;
                        // Process overlapping windows, advancing by 600 samples
                        while (pendingSamples - readOffset > 4096) {
                            SegmentNode node = head;
                            Sample2 is = node.primary;
                            Sample2 next = node.shifted;
                            int tail = 4096 - readOffset;
                            // Only a window starting at readOffset 0 fits entirely in one segment.
                            // Any other start takes the rest of its samples from the next node.
                            if (tail >= 4096) {
                                // All 4096 samples from primary
                                for (int i2 = 0; i2 < 4096; i2++) {
                                    // Both windows get the same Hann weighting before the
                                    // transform.
                                    spectrumA[i2 * 2] = is.samples[i2 + readOffset] * hannWindow[i2];
                                    spectrumA[i2 * 2 + 1] = 0.0;
                                    spectrumB[i2 * 2] = next.samples[i2 + readOffset] * hannWindow[i2];
                                    spectrumB[i2 * 2 + 1] = 0.0;
                                }
                                Fft.transform(8192, 1, spectrumA, fftWork, fftTwiddle);
                                Fft.transform(8192, 1, spectrumB, fftWork, fftTwiddle);
                                // Adds this window's per-bin ratios to magnitudeSum.
                                accumulateSpectra();
                                readOffset += 600;
                                frameCount++;
                                // Once the start passes the end of the head node, that node is
                                // dropped and both counters move back by one segment.
                                if (readOffset >= 4096) {
                                    readOffset -= 4096;
                                    pendingSamples -= 4096;
                                    pollSegment();
                                }
                            } else {
                                // Crossing segment boundary
                                SegmentNode nextNode = node.next;
                                // The first tail samples come from the end of the head node and
                                // the rest from the start of the next node, with the window
                                // weights still indexed from 0.
                                Sample2 nextIs = nextNode.primary;
                                Sample2 nextShifted = nextNode.shifted;
                                for (int i2 = 0; i2 < tail; i2++) {
                                    spectrumA[i2 * 2] = is.samples[i2 + readOffset] * hannWindow[i2];
                                    spectrumA[i2 * 2 + 1] = 0.0;
                                    spectrumB[i2 * 2] = next.samples[i2 + readOffset] * hannWindow[i2];
                                    spectrumB[i2 * 2 + 1] = 0.0;
                                }
                                for (int i2 = tail; i2 < 4096; i2++) {
                                    spectrumA[i2 * 2] = nextIs.samples[i2 - tail] * hannWindow[i2];
                                    spectrumA[i2 * 2 + 1] = 0.0;
                                    spectrumB[i2 * 2] = nextShifted.samples[i2 - tail] * hannWindow[i2];
                                    spectrumB[i2 * 2 + 1] = 0.0;
                                }
                                Fft.transform(8192, 1, spectrumA, fftWork, fftTwiddle);
                                Fft.transform(8192, 1, spectrumB, fftWork, fftTwiddle);
                                accumulateSpectra();
                                readOffset += 600;
                                frameCount++;
                                if (readOffset >= 4096) {
                                    readOffset -= 4096;
                                    pendingSamples -= 4096;
                                    pollSegment();
                                }
                            }
                        }
                        emitSegment(current);
                        startNewSegment();
                        // 93 windows at a 600-sample hop cover about 55800 samples, a little over
                        // a second at 48000 Hz.
                        if (state == 2 && frameCount >= 93) {
                            for (int i3 = 0; i3 < 2048; i3++) {
                                if (magnitudeCount[i3] > 0) {
                                    // Turns sums into means. A bin that never got a usable ratio
                                    // gets 20, the same cap accumulateSpectra applies.
                                    magnitudeSum[i3] = magnitudeSum[i3] / (double) magnitudeCount[i3];
                                } else {
                                    magnitudeSum[i3] = 20.0;
                                }
                                // Copies each lower-half value to index 4095 - i, so the gain
                                // table covers all 4096 bins.
                                magnitudeSum[4095 - i3] = magnitudeSum[i3];
                            }
                            if (maxShift > 0) {
                                // At 48000 Hz binRate is about 11.72, so maxShift 100 gives a
                                // cutoff of 8, and bins 0 to 7 and their mirrors are zeroed. A
                                // zero ratio subtracts nothing in those bins.
                                int cutoff = (int) (maxShift / binRate);
                                for (int i4 = 0; i4 < cutoff; i4++) {
                                    magnitudeSum[i4] = 0.0;
                                    magnitudeSum[4095 - i4] = 0.0;
                                }
                            }
                            // Analysis is finished. The queue and window position are reset so
                            // filtering starts with a clean window.
                            noiseReady = true;
                            this.head = null;
                            this.tail = null;
                            pendingSamples = 0;
                            readOffset = 0;
                            resetStats();
                            state = 3;
                        }
                    }
                    offset++;
                }
                break;
            case 3: // FILTER_VOCALS
                // The length is read from current because a padding step can make a segment other
                // than 4096 samples long.
                int length = current.samples.length;
                int off3 = 0;
                while (off3 < buf.samples.length) {
                    current.samples[writeOffset] = buf.samples[off3];
                    if (++writeOffset == length) {
                        int index2 = ++segmentIndex;
                        // Filters the full segment. Its output reaches mainHandler later, once
                        // enough following samples have arrived.
                        processSegment(current, index2);
                        emitSegment(current);
                        startNewSegment();
                        length = current.samples.length;
                        // Filtering stops after the requested segment, and later input is only
                        // collected.
                        if (stopSegment == index2) {
                            stopSegment = -1;
                            state = 4;
                        }
                    }
                    off3++;
                }
                break;
            case 4:
                int samplesPerMs2 = sampleRate / 1000;
                int off4 = 0;
                while (off4 < buf.samples.length) {
                    current.samples[writeOffset] = buf.samples[off4];
                    off4++;
                    // Full segments are kept in collected and are not filtered or sent on.
                    if (++writeOffset == 4096) {
                        collected.add(current);
                        startNewSegment();
                    }
                }
                // A flush discards the collected audio and resets detection, so the next buffer
                // restarts state 0 with a new current.
                if (flushRequested) {
                    flushRequested = false;
                    repeatCount = 0;
                    current = null;
                    writeOffset = 0;
                    bestOffset = 0;
                    peakLevel = 0;
                    segments.clear();
                    collected.clear();
                    state = 0;
                }
                break;
            case 5:
                int li = 0;
                boolean found2 = false;
                int t = -1;
                for (; li < buf.samples.length; li++) {
                    current.samples[writeOffset] = buf.samples[li];
                    if (++writeOffset == 4096) {
                        collected.add(current);
                        // Collection continues until two segments past collectBase are stored, so
                        // the correlation can reach beyond collectBase.
                        if (collected.size() == collectBase + 2) {
                            // Takes the source segment the next output would use and correlates
                            // its middle 2048 samples with the recording.
                            int segment2 = segmentIndex + 1;
                            Sample2 out = ((BackgroundMusicPlayer) source).getSegment(segment2);
                            List<Sample2> segments = collected;
                            int start = collectBase;
                            int offset2 = collectOffset;
                            short[] samples2 = out.samples;
                            double maxCorrelation = 0.0;
                            int position = (start * 4096 + offset2);
                            // Five candidates: two half-millisecond steps either side of position,
                            // each moved 1024 ahead to line up with the middle slice. For example,
                            // position 8692 at 48000 Hz tests 9668 to 9764 in steps of 24.
                            int step = sampleRate / 1000 / 2;
                            int lastCandidate = position + step * 2 + 1024;
                            for (int candidate = position - step * 2 + 1024; candidate <= lastCandidate; candidate += step) {
                                int segment3 = candidate / 4096;
                                int offset3 = candidate % 4096;
                                Sample2 source = segments.get(segment3);
                                double correlation = 0.0;
                                for (int pos2 = 1024; pos2 < 3072; pos2++) {
                                    correlation += source.samples[offset3] * samples2[pos2];
                                    offset3++;
                                    if (offset3 == 4096) {
                                        segment3++;
                                        source = segments.get(segment3);
                                        offset3 = 0;
                                    }
                                }
                                // The absolute value is used, so an inverted match scores as high
                                // as a direct one.
                                if (correlation < 0) correlation = -correlation;
                                if (correlation > maxCorrelation) {
                                    maxCorrelation = correlation;
                                    // Stores the start of the matching 4096-sample stretch rather
                                    // than the start of its middle slice.
                                    position = candidate - 1024;
                                }
                            }
                            found2 = true;
                            t = position;
                            li++;
                            break;
                        } else {
                            // move to next
                            startNewSegment();
                        }
                    }
                }
                if (found2) {
                    // flush
                    debugOutput.clear();
                    int seg = t / 4096;
                    int offset4 = t % 4096;
                    int oneMs = sampleRate / 1000;
                    // The new base time is the containing segment's timestamp plus the offset in
                    // whole milliseconds.
                    baseTime = collected.get(seg).timestamp + offset4 / oneMs;
                    blocksSinceTime = 0;
                    current = new Sample2(new short[4096], baseTime);
                    writeOffset = 0;
                    length = current.samples.length;
                    // Replays the collected audio from the found position through filtering, then
                    // handles the rest of this buffer the same way.
                    int li2 = seg;
                    while (li2 < collected.size()) {
                        Sample2 buffer3 = collected.get(li2);
                        for (int li3 = offset4; li3 < 4096; li3++) {
                            current.samples[writeOffset] = buffer3.samples[li3];
                            if (++writeOffset == length) {
                                processSegment(current, ++segmentIndex);
                                emitSegment(current);
                                startNewSegment();
                                length = current.samples.length;
                            }
                        }
                        li2++;
                        offset4 = 0;
                    }
                    // flush buffer to replace found sequence
                    for (int li4 = li; li4 < buf.samples.length; li4++) {
                        current.samples[writeOffset] = buf.samples[li4];
                        if (++writeOffset == length) {
                            processSegment(current, ++segmentIndex);
                            emitSegment(current);
                            startNewSegment();
                            length = current.samples.length;
                        }
                    }
                    // switch back to vocal mode
                    state = 3;
                    // Clears the collection so the next re-alignment starts empty.
                    collected.clear();
                    collectBase = -1;
                    collectOffset = -1;
                }
                break;
            case 6:
                int lim = current.samples.length;
                int k = 0;
                // Each full segment goes to mainHandler unprocessed. segmentIndex still advances
                // so it stays paired with the source segments.
                while (k < buf.samples.length) {
                    current.samples[writeOffset] = buf.samples[k];
                    if (++writeOffset == lim) {
                        Sample2 sa = current;
                        segmentIndex++;
                        mainHandler.sendMessage(mainHandler.obtainMessage(0, sa));
                        startNewSegment();
                        lim = current.samples.length;
                    }
                    k++;
                }
                break;
        }
    }

    // public API
    public void queueInput(Sample2 buf) {
        // With verbose config the buffer is also kept for dumpInput.
        if (Config.verbose)
            debugInput.add(buf);
        inputQueue.add(buf);
    }

    /**
     * Has the same effect as onEnd.
     */
    public void markEndBuffer(Sample2 lastBuffer) {
        hasEndBuffer = true;
        endBuffer = lastBuffer;
    }

    public AudioSyncThread() {
        inputQueue = new LinkedBlockingQueue<>();
        mainHandler = null;
        eventHandler = null;
        stopped = false;
        hasEndBuffer = false;
        // These defaults assume 48000 Hz until configure overrides them.
        sampleRate = 48000;
        state = 0;
        samplesWritten = 0;
        repeatCount = 0;
        expectedTime = 0;
        stepRatio = AudioRecorderThread.minBufferSize * 500.0 / 48000.0;
        writeOffset = 0;
        blocksSinceTime = 0;
        baseTime = 0;
        // 4096 samples at 48000 Hz, in milliseconds.
        blockMillis = 85.33333333333333;
        referenceSamples = null;
        referenceOffset = 0;
        // 480 samples is 10 ms at 48000 Hz.
        windowSize = 480;
        levelGate = new IntMovingAverage(windowSize);
        rangeGate = new IntMovingAverage(windowSize);
        peakGate = new IntMovingAverage(windowSize);
        totalSamples = 0;
        peakLevel = 0;
        timeShift = 0;
        targetTime = 0;
        bestOffset = 0;
        segments = new ArrayList<>();
        debugOutput = new ArrayList<>();
        current = null;
        warmupSamples = sampleRate / 1000 * 200;
        // Default span of 2310 samples.
        correlationSpan = 1680 + 630;
        extraDelay = 82;
        latency = 0;
        segmentTarget = 8;
        source = null;
        segmentIndex = -1;
        frameCount = 0;
        magnitudeSum = new double[4096];
        magnitudeCount = new int[4096];
        spectrumA = new double[8194];
        spectrumB = new double[8194];
        noiseReady = false;
        head = null;
        tail = null;
        pendingSamples = 0;
        readOffset = 0;
        outputWindow = new short[4096];
        fftWork = new int[100];
        fftTwiddle = new double[163840];
        stopSegment = -1;
        collected = new ArrayList<>();
        collectBase = -1;
        collectOffset = -1;
        debugInput = new ArrayList<>();
        new ArrayList<>();
        adjusting = false;
        pendingPad = 0;
        workBuffer = new double[8194];
        windowCount = 0;
        upCount = 0;
        downCount = 0;
        volumeStatsArray = new Accumulator[3];
        centerStats = new Accumulator();
        leftStats = new Accumulator();
        rightStats = new Accumulator();
        lastMode = 0;
        samplesPerMs = sampleRate / 1000;
        // Starting step for selectStep, two milliseconds of samples.
        maxStep = samplesPerMs * 2;
        // Width of one FFT bin in hertz: the sample rate spread over 4096 bins.
        binRate = sampleRate / 4096.0;
        flushRequested = false;
        compactMode = false;
        maxShift = 0;
        // Built by the first instance. Later instances reuse the same table.
        if (hannWindow == null) {
            hannWindow = new double[4096];
            for (int i = 0; i < 4096; i++) {
                // The phase runs from 1/4096 to 4095/4096 of a cycle across the 4096 indexes, so
                // the table is symmetric and neither end is exactly zero.
                hannWindow[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * (i * 4094.0 / 4095.0 + 1.0) / 4096.0);
            }
        }
        spectrumA[0] = 0.0;
        spectrumB[0] = 0.0;
        fftWork[0] = 0;
        for (int i = 0; i < volumeStatsArray.length; i++) {
            volumeStatsArray[i] = new Accumulator();
        }
    }

    // Fields for the volume comparison
    private boolean adjusting;
    /**
     * Samples by which to shorten (positive) or lengthen (negative) the next new segment.
     * startNewSegment applies it once and clears it, and compareSegments does nothing while it is
     * nonzero.
     */
    private int pendingPad;
    private double[] workBuffer;
    /**
     * windowCount counts compared windows. upCount and downCount count votes for the earlier and
     * later shifted windows.
     */
    private int windowCount;
    private int upCount;
    private int downCount;
    /**
     * Running sums for the earlier, centre and later windows at indexes 0, 1 and 2. They are
     * averaged after six windows.
     */
    private Accumulator[] volumeStatsArray;
    private Accumulator centerStats, leftStats, rightStats;
    /**
     * Last direction given to selectStep: 0 for none, 2 for shortening, 1 for lengthening.
     */
    private int lastMode;
    private int samplesPerMs;
    /**
     * Last step returned by selectStep, in samples.
     */
    private int maxStep;
    private double binRate;
    /**
     * Flush flags are volatile because requestFlush sets them from another thread.
     */
    private volatile boolean flushRequested;
    private volatile int flushSegment;
    private volatile boolean indexPending;
    private boolean compactMode;

    /**
     * One recorded segment in the analysis queue, together with its matching source samples and,
     * while filtering, the buffer its filtered samples are written into.
     */
    private static class SegmentNode {
        public SegmentNode next = null;
        public Sample2 primary = null;
        public Sample2 shifted = null;
        public Sample2 output = null;
    }

    // doubles the step while moving the same way, halves it on a change of direction, kept within one to four milliseconds
    private int selectStep(int target) {
        int baseStep = samplesPerMs;
        int lastMode = this.lastMode;
        // At 48000 Hz the first call returns 96. Repeating the same direction gives 192, then 384,
        // which is clamped to 192. A change of direction then halves it to 96.
        int step = (lastMode == 0) ? baseStep * 2 : (lastMode == target) ? this.maxStep * 2 : this.maxStep / 2;
        if (step > baseStep * 4) {
            step = baseStep * 4;
        } else if (step < baseStep) {
            step = baseStep;
        }
        this.maxStep = step;
        this.lastMode = target;
        return step;
    }

    // accumulates per-bin magnitude ratios of spectrumA over spectrumB for noise analysis
    private void accumulateSpectra() {
        // Only the lower 2048 bins are read. Each ratio compares the recorded magnitude (A) with
        // the source magnitude (B).
        int linearProfile = 0;
        while (linearProfile < 2048) {
            int lower = linearProfile * 2;
            int upper = lower + 1;
            double re1 = spectrumB[lower];
            double im1 = spectrumB[upper];
            double mag1 = Math.sqrt(re1 * re1 + im1 * im1);
            double re2 = spectrumA[lower];
            double im2 = spectrumA[upper];
            double mag2 = Math.sqrt(re2 * re2 + im2 * im2);
            // Near-silent source bins and ratios above 20 are skipped, so each bin's mean covers
            // only usable windows. Magnitudes 3 and 0.5 give a ratio of 6, which is added.
            if (mag1 > 0.000001) {
                double ratio = mag2 / mag1;
                if (ratio <= 20.0) {
                    magnitudeSum[linearProfile] += ratio;
                    magnitudeCount[linearProfile]++;
                }
            }
            linearProfile++;
        }
    }

    // computes volume statistics of the window starting at offset
    private void computeShiftStats(int offset, Accumulator target) {
        // count is preset to -1 and then overwritten by computeWorkStats.
        target.count = -1;
        target.sum = 0.0;
        int i = 0;
        SegmentNode node = head;
        Sample2 seg1 = node.primary;
        int segmentLen = seg1.samples.length;
        // Samples left in the head segment from offset onward. Fewer than 4096 means the window
        // continues into the next node.
        int secondary = segmentLen - offset;
        if (secondary < 4096) {
            Sample2 seg2 = node.next.primary;
            while (i < secondary) {
                int sample = i + offset;
                workBuffer[i * 2] = seg1.samples[sample];
                workBuffer[i * 2 + 1] = 0.0;
                i++;
            }
            int i2 = secondary;
            while (i2 < 4096) {
                workBuffer[i2 * 2] = seg2.samples[i2 - secondary];
                workBuffer[i2 * 2 + 1] = 0.0;
                i2++;
            }
            Fft.transform(8192, 1, workBuffer, fftWork, fftTwiddle);
        } else {
            while (i < 4096) {
                int sample2 = i + offset;
                workBuffer[i * 2] = seg1.samples[sample2];
                workBuffer[i * 2 + 1] = 0.0;
                i++;
            }
            Fft.transform(8192, 1, workBuffer, fftWork, fftTwiddle);
        }
        // Compares against the unshifted source spectrum still in spectrumB, so each shifted
        // window is judged against the same source frame as the centre window.
        computeWorkStats(target);
    }

    /**
     * Spectral subtraction on spectrumA: each recorded bin is reduced by the source magnitude
     * times its learned ratio, keeping the recording's phase. The result is then turned back into
     * time samples in outputWindow while statistics are gathered.
     */
    private void computeVolumeStats(Accumulator target) {
        // Statistics cover bins from 1 up to this limit. At 48000 Hz binRate is 11.71875, and 4186
        // / 11.71875 * 2 gives 714.
        int maxBin = (int) (4186.0 / binRate * 2.0);
        double totalVol = 0.0;
        double peakVol = 0.0;
        double mixTotal = 0.0;
        double mixPeak = 0.0;
        for (int linearProfile = 0; linearProfile < 4096; linearProfile++) {
            int lower = linearProfile * 2;
            int upper = lower + 1;
            double noiseEnergy = magnitudeSum[linearProfile];
            double re1 = spectrumB[lower];
            double im1 = spectrumB[upper];
            double energyB = Math.sqrt(re1 * re1 + im1 * im1) * noiseEnergy;
            double re2 = spectrumA[lower];
            double im2 = spectrumA[upper];
            double energyA = Math.sqrt(re2 * re2 + im2 * im2);
            // Avoids dividing by zero. A silent bin then gets gain 0 unless its source term is
            // below 0.001.
            if (energyA < 0.000001) energyA = 0.001;
            double vol = energyA - energyB;
            if (vol < 0.0) vol = 0.0;
            // gain lies between 0 and 1. For example, recorded 10 against source 4 with ratio 1.5
            // gives energyB 6, vol 4 and gain 0.4.
            double gain = vol / energyA;
            if (linearProfile > 0 && linearProfile < maxBin) {
                double volNorm = (vol * 2.0) / 4096.0;
                totalVol += volNorm;
                if (volNorm > peakVol) peakVol = volNorm;
                double mixNorm = (energyA * 2.0) / 4096.0;
                mixTotal += mixNorm;
                if (mixNorm > mixPeak) mixPeak = mixNorm;
            }
            // Scaling by gain and negating the imaginary part conjugates the filtered spectrum.
            // Running the same transform again and dividing the real part by 4096 then gives the
            // time signal.
            spectrumA[lower] = spectrumA[lower] * gain;
            spectrumA[upper] = spectrumA[upper] * (-gain);
        }
        // These Accumulator fields hold other quantities here: sumSquares sums the residual,
        // minValue is its peak, maxValue sums the recorded magnitudes, and weight is their peak.
        // Each covers the band above and is scaled by 2/4096.
        target.sumSquares = totalVol;
        target.minValue = peakVol;
        target.maxValue = mixTotal;
        target.weight = mixPeak;
        // Removes the DC term before transforming back.
        spectrumA[0] = 0.0;
        Fft.transform(8192, 1, spectrumA, fftWork, fftTwiddle);
        double mean = 0.0;
        double meanSq = 0.0;
        for (int i = 0; i < 4096; i++) {
            double sample = spectrumA[i * 2] / 4096.0;
            // Clamps to the short range. Values outside it become 32766 or -32766.
            if (sample > 32767.0) {
                sample = 32766.0;
            } else if (sample < -32768.0) {
                sample = -32766.0;
            }
            outputWindow[i] = (short) sample;
            // Only the middle 2048 samples feed count (mean absolute value) and sum, away from the
            // window's edges.
            if (i >= 1024 && i < 3072) {
                double abs = sample < 0 ? -sample : sample;
                mean += abs;
                meanSq += abs * abs;
            }
        }
        mean /= 2048.0;
        target.count = (int) mean;
        // Standard deviation, computed as the square root of the mean square minus the squared
        // mean.
        target.sum = Math.sqrt((meanSq / 2048.0) - (mean * mean));
    }

    /**
     * Performs the same subtraction and statistics as computeVolumeStats, but on workBuffer,
     * leaving spectrumA and outputWindow untouched.
     */
    private void computeWorkStats(Accumulator target) {
        int maxBin = (int) (4186.0 / binRate * 2.0);
        double totalVol = 0.0;
        double peakVol = 0.0;
        double mixTotal = 0.0;
        double mixPeak = 0.0;
        for (int linearProfile = 0; linearProfile < 4096; linearProfile++) {
            int lower = linearProfile * 2;
            int upper = lower + 1;
            double noiseEnergy = magnitudeSum[linearProfile];
            double re1 = spectrumB[lower];
            double im1 = spectrumB[upper];
            double energyB = Math.sqrt(re1 * re1 + im1 * im1) * noiseEnergy;
            double re2 = workBuffer[lower];
            double im2 = workBuffer[upper];
            double energyA = Math.sqrt(re2 * re2 + im2 * im2);
            if (energyA < 0.000001) energyA = 0.001;
            double vol = energyA - energyB;
            if (vol < 0.0) vol = 0.0;
            double gain = vol / energyA;
            if (linearProfile > 0 && linearProfile < maxBin) {
                double volNorm = (vol * 2.0) / 4096.0;
                totalVol += volNorm;
                if (volNorm > peakVol) peakVol = volNorm;
                double mixNorm = (energyA * 2.0) / 4096.0;
                mixTotal += mixNorm;
                if (mixNorm > mixPeak) mixPeak = mixNorm;
            }
            workBuffer[lower] = workBuffer[lower] * gain;
            workBuffer[upper] = workBuffer[upper] * (-gain);
        }
        target.sumSquares = totalVol;
        target.minValue = peakVol;
        target.maxValue = mixTotal;
        target.weight = mixPeak;
        workBuffer[0] = 0.0;
        Fft.transform(8192, 1, workBuffer, fftWork, fftTwiddle);
        double mean = 0.0;
        double meanSq = 0.0;
        for (int i = 0; i < 4096; i++) {
            double sample = workBuffer[i * 2] / 4096.0;
            if (sample > 32767.0) {
                sample = 32766.0;
            } else if (sample < -32768.0) {
                sample = -32766.0;
            }
            if (i >= 1024 && i < 3072) {
                double abs = sample < 0 ? -sample : sample;
                mean += abs;
                meanSq += abs * abs;
            }
        }
        mean /= 2048.0;
        target.count = (int) mean;
        target.sum = Math.sqrt((meanSq / 2048.0) - (mean * mean));
    }

    /**
     * Clears the votes and the three running sums, starting a new group of six windows.
     */
    private void resetStats() {
        windowCount = 0;
        upCount = 0;
        downCount = 0;
        for (int i = 0; i < volumeStatsArray.length; i++) {
            volumeStatsArray[i].reset();
        }
    }

    /**
     * Starts the next segment, with a timestamp derived from block counts.
     */
    private void startNewSegment() {
        writeOffset = 0;
        Sample2 segment = current;
        long steps;
        if (segment.samples.length == 4096) {
            blocksSinceTime += 1;
            double deltaTime = blocksSinceTime * blockMillis;
            steps = (long) (baseTime + deltaTime);
            // When the elapsed time is a whole number, it is folded into baseTime and the count
            // restarts. If a block were exactly 128 ms, as at 32000 Hz, this would happen after
            // every block.
            if ((long) deltaTime == deltaTime) {
                blocksSinceTime = 0;
                baseTime = steps;
            }
        } else {
            // A segment of changed length sets a fresh base from its own timestamp and length,
            // reckoned at 48000 samples per second.
            double deltaTime = segment.timestamp + (1000.0 * segment.samples.length) / 48000;
            blocksSinceTime = 0;
            baseTime = (long) deltaTime;
            steps = baseTime;
        }
        // A positive pad shortens the new segment and a negative one lengthens it: pad 96 gives
        // 4000 samples, and -96 gives 4192. The pad is applied once.
        int len = 4096 - pendingPad;
        current = new Sample2(new short[len], steps);
        pendingPad = 0;
    }

    /**
     * Removes the head node and returns its output buffer. It returns null when the queue is empty
     * or when the node was queued without an output.
     */
    private Sample2 pollSegment() {
        SegmentNode node = head;
        Sample2 minMeanSeg = null;
        if (node != null) {
            minMeanSeg = node.output;
            node = node.next;
            if (node != null) {
                head = node;
            } else {
                head = null;
                tail = null;
            }
        }
        return minMeanSeg;
    }

    /**
     * Records the segment for dumpOutput or, in test mode, sends it as message 13. It does not
     * send it to mainHandler.
     */
    private void emitSegment(Sample2 buf) {
        if (Config.verbose)
            debugOutput.add(buf);
        if (Config.testMode && eventHandler != null)
            eventHandler.sendMessage(eventHandler.obtainMessage(13, buf));
    }

    public void setMaxShift(double maxShift) {
        this.maxShift = maxShift;
    }

    /**
     * Call before start(). Writes made before Thread.start are visible to the worker, and these
     * fields are not volatile.
     */
    public void configure(int sampleRate, int correlationSpan, int delay, long latency, int warmupMillis, int gap) {
        this.correlationSpan = correlationSpan;
        extraDelay = delay;
        this.latency = latency;
        minGap = gap * 3 / 4;
        this.sampleRate = sampleRate;
        stepRatio = AudioRecorderThread.minBufferSize * 500.0 / sampleRate;
        blockMillis = 4096 * 1000.0 / sampleRate;
        // warmupMillis is converted at 48000 samples per second whatever sampleRate is.
        warmupSamples = warmupMillis * 48000 / 1000;
        // For example, warmupMillis 200 at 48000 Hz: 9600 / 4096 is 2, 48000 / 4096 / 2 is 5, and
        // adding 3 gives 10 segments.
        segmentTarget = warmupSamples / 4096 + sampleRate / 4096 / 2 + 3;
        samplesPerMs = sampleRate / 1000;
        binRate = sampleRate / 4096.0;
    }

    /**
     * Stores the handler in eventHandler, the target of messages 17, 13 and 14.
     */
    public void setMainHandler(Handler handler) {
        eventHandler = handler;
    }

    /**
     * Queues the first buffer exactly as queueInput does.
     */
    @Override
    public void onStart(Sample2 firstBuffer) {
        if (Config.verbose)
            debugInput.add(firstBuffer);
        inputQueue.add(firstBuffer);
    }

    public void setSource(SampleMarker source) {
        this.source = source;
    }

    /**
     * Hands the output list gathered in verbose mode to ChartBuilder.writeWavFile together with
     * the sample rate.
     */
    public void dumpOutput(String path) {
        ChartBuilder.writeWavFile(path, debugOutput, sampleRate);
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public void setReference(short[] ref, int offset) {
        referenceSamples = ref;
        referenceOffset = offset;
    }

    public void setStopSegment(int segString) {
        stopSegment = segString;
    }

    /**
     * Stores the handler in mainHandler, which receives processed segments as message 0 and the
     * end buffer as message 2.
     */
    public void setEventHandler(Handler handler) {
        mainHandler = handler;
    }

    @Override
    public void onEnd(Sample2 lastBuffer) {
        hasEndBuffer = true;
        endBuffer = lastBuffer;
    }

    public void dumpInput(String path) {
        ChartBuilder.writeWavFile(path, debugInput, sampleRate);
    }

    /**
     * Can be called from any thread. The index is applied at the start of the next buffer, and the
     * flush itself acts only in state 4.
     */
    public void requestFlush(int segment) {
        flushSegment = segment;
        indexPending = true;
        flushRequested = true;
    }

    /**
     * Takes effect once run's inner loop finds the queue empty for 100 ms.
     */
    public void requestStop() {
        stopped = true;
    }

    /**
     * Drains the queue in order. A stop, whether requested or caused by the end buffer, is checked
     * only after a poll waits 100 ms without data, so buffers that arrive before then are still
     * processed.
     */
    @Override
    public void run() {
        super.run();
        try {
            while (!stopped) {
                Sample2 buffer = inputQueue.poll(100, TimeUnit.MILLISECONDS);
                while (buffer != null) {
                    processBuffer(buffer);
                    if (hasEndBuffer && buffer == endBuffer) stopped = true;
                    buffer = inputQueue.poll(100, TimeUnit.MILLISECONDS);
                }
            }
        } catch (Exception e) {
            // Any exception ends processing, and a marked end buffer is still reported below.
            e.printStackTrace();
        }
        // mainHandler must be set whenever an end buffer was marked, because this message is sent
        // without a null check.
        if (hasEndBuffer)
            mainHandler.sendMessage(mainHandler.obtainMessage(2, endBuffer));
    }

    /**
     * Appends a node that pairs a recorded segment with source samples of the same length, so
     * windows can read both at the same index.
     */
    private void enqueueSegment(Sample2 primary, Sample2 secondary, boolean createOutput, Sample2 nextForSecondaryShifted) {
        SegmentNode node = new SegmentNode();
        int length = primary.samples.length;
        if (length == 4096) {
            // in case of 4096: full segments, fast path
            node.primary = primary;
            node.shifted = secondary;
            if (createOutput)
                node.output = new Sample2(new short[4096], primary.timestamp);
        } else {
            if (length < 4096) {
                // shorter than 4096: take the tail of secondary
                node.primary = primary;
                node.shifted = new Sample2(new short[length], 0);
                // For example, a 4000-sample segment takes source samples 96 to 4095.
                System.arraycopy(secondary.samples, 4096 - length, node.shifted.samples, 0, length);
                if (createOutput)
                    node.output = new Sample2(new short[primary.samples.length], primary.timestamp);
            } else {
                if (length > 4096) {
                    // longer than 4096: secondary goes at the end, the start is filled from the end of the given earlier segment
                    node.primary = primary;
                    node.shifted = new Sample2(new short[length], 0);
                    // For example, a 4192-sample segment has pad 96: the source fills indexes 96
                    // to 4191 and the first 96 come from the end of the earlier segment. Without
                    // an earlier segment they stay zero.
                    int pad = length - 4096;
                    System.arraycopy(secondary.samples, 0, node.shifted.samples, pad, 4096);
                    if (nextForSecondaryShifted != null) {
                        System.arraycopy(nextForSecondaryShifted.samples, nextForSecondaryShifted.samples.length - pad, node.shifted.samples, 0, pad);
                    }
                    if (createOutput)
                        node.output = new Sample2(new short[primary.samples.length], primary.timestamp);
                }
            }
        }
        SegmentNode currentTail = tail;
        if (currentTail == null) {
            head = node;
        } else {
            currentTail.next = node;
        }
        tail = node;
    }

    /**
     * Queues the segment with its source segment and the one before it. It then filters every
     * complete 4096-sample window at a 3096 hop, blends each into the output buffers, and sends
     * finished buffers to mainHandler.
     */
    private void processSegment(Sample2 segment, int index) {
        SegmentNode node;
        Sample2 is;
        Sample2 shifted;
        Sample2 sample2;
        Sample2 sample;
        Sample2 offset;
        Sample2 nextOutput;
        int tail;
        // enqueue this segment
        Sample2 next = ((BackgroundMusicPlayer) source).getSegment(index);
        // Index 0 has no earlier source segment, so a lengthened first segment keeps zeros at the
        // start of its source samples.
        Sample2 prev = index > 0 ? ((BackgroundMusicPlayer) source).getSegment(index - 1) : null;
        enqueueSegment(segment, next, true, prev);
        pendingSamples += segment.samples.length;
        // Process complete windows using FFT, calculate and apply fades
        while (pendingSamples - readOffset > 4096) {
            node = head;
            is = node.primary;
            shifted = node.shifted;
            sample2 = node.output;
            tail = is.samples.length - readOffset;
            if (tail >= 4096) {
                for (int i = 0; i < 4096; i++) {
                    spectrumA[i * 2] = is.samples[i + readOffset];
                    spectrumA[i * 2 + 1] = 0.0;
                    spectrumB[i * 2] = shifted.samples[i + readOffset];
                    spectrumB[i * 2 + 1] = 0.0;
                }
                Fft.transform(8192, 1, spectrumA, fftWork, fftTwiddle);
                Fft.transform(8192, 1, spectrumB, fftWork, fftTwiddle);
                computeVolumeStats(centerStats);
                // May schedule a padding step for the next new segment.
                compareSegments(readOffset, centerStats);
                // The first 1000 samples fade linearly from what the previous window wrote to the
                // new window: at i 250 the mix is 75% old and 25% new. On a fresh output buffer
                // the old values are zero, so this fades in.
                for (int i = 0; i < 1000; i++) {
                    double fadeFactor = i * 0.001;
                    sample2.samples[i + readOffset] = (short) (sample2.samples[i + readOffset] * (1.0 - fadeFactor) + outputWindow[i] * fadeFactor);
                }
                for (int i = 1000; i < 4096; i++) {
                    sample2.samples[i + readOffset] = outputWindow[i];
                }
            } else {
                SegmentNode nextNode = node.next;
                sample = nextNode.primary;
                offset = nextNode.shifted;
                nextOutput = nextNode.output;
                for (int i = 0; i < tail; i++) {
                    spectrumA[i * 2] = is.samples[i + readOffset];
                    spectrumA[i * 2 + 1] = 0.0;
                    spectrumB[i * 2] = shifted.samples[i + readOffset];
                    spectrumB[i * 2 + 1] = 0.0;
                }
                for (int j = tail; j < 4096; j++) {
                    spectrumA[j * 2] = sample.samples[j - tail];
                    spectrumA[j * 2 + 1] = 0.0;
                    spectrumB[j * 2] = offset.samples[j - tail];
                    spectrumB[j * 2 + 1] = 0.0;
                }
                Fft.transform(8192, 1, spectrumA, fftWork, fftTwiddle);
                Fft.transform(8192, 1, spectrumB, fftWork, fftTwiddle);
                computeVolumeStats(centerStats);
                compareSegments(readOffset, centerStats);
                // The 1000-sample blend may straddle the boundary. At readOffset 3096, tail is
                // 1000, so the whole blend stays in this segment and window samples from 1000 on
                // fill the next output from index 0.
                if (tail >= 1000) {
                    int i = 0;
                    while (i < 1000) {
                        double fadeFactor = i * 0.001;
                        sample2.samples[i + readOffset] = (short) (sample2.samples[i + readOffset] * (1.0 - fadeFactor) + outputWindow[i] * fadeFactor);
                        i++;
                    }
                    while (i < tail) {
                        sample2.samples[i + readOffset] = outputWindow[i];
                        i++;
                    }
                    while (i < 4096) {
                        nextOutput.samples[i - tail] = outputWindow[i];
                        i++;
                    }
                } else {
                    // When tail is under 1000, the blend continues into the next node's output,
                    // whose first samples the previous window already wrote.
                    int i = 0;
                    while (i < tail) {
                        double fadeFactor = i * 0.001;
                        sample2.samples[i + readOffset] = (short) (sample2.samples[i + readOffset] * (1.0 - fadeFactor) + outputWindow[i] * fadeFactor);
                        i++;
                    }
                    while (i < 1000) {
                        double fadeFactor = i * 0.001;
                        nextOutput.samples[i - tail] = (short) (nextOutput.samples[i - tail] * (1.0 - fadeFactor) + outputWindow[i] * fadeFactor);
                        i++;
                    }
                    while (i < 4096) {
                        nextOutput.samples[i - tail] = outputWindow[i];
                        i++;
                    }
                }
            }
            // A 3096 hop leaves a 1000-sample overlap, matching the blend length.
            readOffset += 3096;
            SegmentNode headNode = head;
            int headSampleLen = 0;
            if (headNode != null) {
                headSampleLen = headNode.primary.samples.length;
            }
            // For example, from 3096 the next start is 6192, past a 4096-sample head, so
            // readOffset becomes 2096 and the head's output is sent as message 0.
            if (readOffset >= headSampleLen) {
                readOffset -= headSampleLen;
                pendingSamples -= headSampleLen;
                Sample2 segment2 = pollSegment();
                mainHandler.sendMessage(mainHandler.obtainMessage(0, segment2));
                if (Config.forceFlag)
                    if (eventHandler != null) {
                        eventHandler.sendMessage(eventHandler.obtainMessage(14, segment2));
                    }

            }
        }
    }

    // compares the window with windows shifted two milliseconds earlier and later; after six windows picks a padding step
    private void compareSegments(int offset, Accumulator center) {
        // Runs only while adjusting, with no pad pending and with the first two queued segments
        // both 4096 long.
        SegmentNode first;
        SegmentNode second;
        if (adjusting && pendingPad == 0 && (first = head) != null && first.primary.samples.length == 4096
                && (second = first.next) != null && second.primary.samples.length == 4096) {
            int shift = samplesPerMs * 2;
            int firstLength = head.primary.samples.length;
            int secondLength = head.next.primary.samples.length;
            leftStats.reset();
            rightStats.reset();
            // Both shifted windows must fit in the first two segments. With shift 96, offset must
            // be at least 96 and at least 96 samples must remain after the window's end.
            if (offset >= shift && firstLength + secondLength - offset - 4096 >= shift) {
                computeShiftStats(offset - shift, leftStats);
                computeShiftStats(offset + shift, rightStats);
                // Adds each window's statistics to its running sum, so six windows can be averaged
                // together.
                volumeStatsArray[0].count += leftStats.count;
                volumeStatsArray[1].count += center.count;
                volumeStatsArray[2].count += rightStats.count;
                volumeStatsArray[0].sum += leftStats.sum;
                volumeStatsArray[1].sum += center.sum;
                volumeStatsArray[2].sum += rightStats.sum;
                volumeStatsArray[0].sumSquares += leftStats.sumSquares;
                volumeStatsArray[1].sumSquares += center.sumSquares;
                volumeStatsArray[2].sumSquares += rightStats.sumSquares;
                volumeStatsArray[0].minValue += leftStats.minValue;
                volumeStatsArray[1].minValue += center.minValue;
                volumeStatsArray[2].minValue += rightStats.minValue;
                volumeStatsArray[0].maxValue += leftStats.maxValue;
                volumeStatsArray[1].maxValue += center.maxValue;
                volumeStatsArray[2].maxValue += rightStats.maxValue;
                volumeStatsArray[0].weight += leftStats.weight;
                volumeStatsArray[1].weight += center.weight;
                volumeStatsArray[2].weight += rightStats.weight;
                int centerVolume = center.count;
                int leftVolume = leftStats.count;
                int rightVolume = rightStats.count;
                String summary = "Volumes: {" + String.valueOf(leftVolume) + "|" + String.valueOf(centerVolume) + "|" + String.valueOf(rightVolume)
                        + "} {" + String.format("%.02f", Double.valueOf(leftStats.sum)) + "|"
                        + String.format("%.02f", Double.valueOf(center.sum)) + "|"
                        + String.format("%.02f", Double.valueOf(rightStats.sum)) + "}";
                windowCount++;
                // A vote for the earlier window needs a lower mean level and the lowest spread.
                // Levels 10, 12, 12 with spreads 3, 5, 4 count as an up vote.
                if (leftVolume < centerVolume && centerVolume <= rightVolume) {
                    double leftSpread = leftStats.sum;
                    if (leftSpread < center.sum && leftSpread < rightStats.sum) {
                        upCount++;
                        new StringBuilder().append(summary).append(" <-").toString();
                    }
                } else if (leftVolume > centerVolume || centerVolume >= rightVolume) {
                    // The later window gets a vote under the mirrored conditions. When the left
                    // and right levels tie and the centre is at least as loud, whichever side has
                    // the lowest spread gets the vote.
                    if (rightVolume < centerVolume && centerVolume <= leftVolume) {
                        double rightSpread = rightStats.sum;
                        if (rightSpread < center.sum && rightSpread < leftStats.sum) {
                            downCount++;
                            new StringBuilder().append(summary).append(" ->").toString();
                        }
                    } else if (rightVolume <= centerVolume && centerVolume < leftVolume) {
                        double rightSpread = rightStats.sum;
                        if (rightSpread < center.sum && rightSpread < leftStats.sum) {
                            downCount++;
                            new StringBuilder().append(summary).append(" ->").toString();
                        }
                    } else if (leftVolume == rightVolume && leftVolume <= centerVolume) {
                        double leftSpread = leftStats.sum;
                        double centerSpread = center.sum;
                        if (leftSpread < centerSpread && leftSpread < rightStats.sum) {
                            upCount++;
                            new StringBuilder().append(summary).append(" <-").toString();
                        } else {
                            double rightSpread = rightStats.sum;
                            if (rightSpread < centerSpread && rightSpread < leftSpread) {
                                downCount++;
                                new StringBuilder().append(summary).append(" ->").toString();
                            }
                        }
                    }
                } else {
                    // Reached only when the left level equals the centre and the centre is below
                    // the right, so only an up vote is possible here.
                    double leftSpread = leftStats.sum;
                    if (leftSpread < center.sum && leftSpread < rightStats.sum) {
                        upCount++;
                        new StringBuilder().append(summary).append(" <-").toString();
                    }
                }
                // After six windows the sums become averages and a decision is made.
                if (windowCount == 6) {
                    for (int i = 0; i < volumeStatsArray.length; i++) {
                        Accumulator stats = volumeStatsArray[i];
                        stats.count = stats.count / windowCount;
                        double divisor = windowCount;
                        stats.sum = stats.sum / divisor;
                        stats.sumSquares /= divisor;
                        stats.minValue /= divisor;
                        stats.maxValue /= divisor;
                        stats.weight /= divisor;
                    }
                    Accumulator[] averages = volumeStatsArray;
                    // The next segment is shortened when the centre's peak residual exceeds 100
                    // and either the earlier window's residual sum and peak are lowest within
                    // margins of 100 and 2, or up votes lead by four or more.
                    if (averages[1].minValue > 100.0 && (averages[0].sumSquares - 100.0 <= averages[1].sumSquares
                            && averages[0].sumSquares - 100.0 <= averages[2].sumSquares
                            && averages[0].minValue - 2.0 < averages[1].minValue && averages[0].minValue - 2.0 < averages[2].minValue
                            || upCount - downCount >= 4)) {
                        // A positive pad makes the next segment shorter by step samples and lowers
                        // timeShift by half a step.
                        int step = pendingPad = selectStep(2);
                        timeShift = timeShift - step / 2;
                    } else if (!(averages[1].minValue > 100.0) || (!(averages[2].sumSquares - 100.0 <= averages[1].sumSquares)
                            || !(averages[2].sumSquares - 100.0 <= averages[0].sumSquares) || !(averages[2].minValue - 2.0 < averages[1].minValue)
                            || !(averages[2].minValue - 2.0 < averages[0].minValue)) && downCount - upCount < 4) {
                        // Adjusting stops when the centre's peak residual is 100 or less, or when
                        // the later window fails the mirrored test and down votes lead by fewer
                        // than four.
                        adjusting = false;
                    } else {
                        // Otherwise the next segment is lengthened by step samples.
                        int step = selectStep(1);
                        pendingPad = -step;
                        timeShift = timeShift + step / 2;
                    }
                    // Starts the next group of six. The step chosen above is applied when the next
                    // segment is created.
                    resetStats();
                }
            }
        }
    }
}
