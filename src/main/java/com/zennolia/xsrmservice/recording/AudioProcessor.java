/*
 * Buffers handed in through onStart wait in a blocking queue that this thread drains in run; each
 * is scaled by gain, clamped and copied into 2048-sample segments whose timestamps are
 * regularised. By default analyzeBuffer caches the last three segments and runs a Hamming-windowed
 * FFT every frameSize samples, feeding the spectral flux to detectPeak. It also runs a smoothed
 * absolute-level detector, and both detectors mark peaks in cached segments before a segment
 * leaves the cache and goes to the handler as message 0. Legacy mode posts each filled segment
 * without analysis. After a marked last buffer, run posts the cached segments and then that buffer
 * as message 2.
 */
package com.zennolia.xsrmservice.recording;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.zennolia.xsrmservice.AudioRecorderThread;
import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.SegmentListener;
import com.zennolia.xsrmservice.b1.DoubleMovingAverage;
import com.zennolia.xsrmservice.b1.IntMovingAverage;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.fft.Fft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlSerializer;

// ---------------------------------------------
// Thread for processing buffer queue
// Cuts buffers into segments and marks detected peaks
// ---------------------------------------------
public class AudioProcessor extends Thread implements SegmentListener {

    /**
     * Used without a null check by both processing paths and by the final posts in run, so it must
     * be set before processing starts.
     */
    private Handler handler = null;                            // callback handler for saving segments
    private BlockingQueue<Sample2> inputQueue               // input queue that holds buffers for processing
            = new LinkedBlockingQueue<Sample2>();
    /**
     * Static and rewritten by configure to sampleRate/25, so every instance sees the value from
     * the latest configure call; 48000/25 gives the initial 1920.
     */
    public static int blockSize = 1920;
    private volatile boolean stopped = false;                   // stop flag
    private volatile boolean stopRequested = false;            // if true then await for buffer marked as last
    private int sampleRate = 48000;                            // recording parameters
    private int bufferLength;
    /**
     * Buffers seen since the last timestamp resync; 0 makes the next buffer's own timestamp the
     * new base.
     */
    private long sampleCount = 0;
    private long baseTime = 0;
    /**
     * Buffer that ends processing, set by markLastBuffer or onEnd and posted as message 2 when run
     * finishes after a requested end.
     */
    private Sample2 lastBuffer;
    /**
     * Every buffer received while Config.verbose is on and Config.debugFlag is off, kept even
     * while paused, for saveRecording and writeXml.
     */
    private List<Sample2> recordedBuffers;
    private double sourceDistance;

    /**
     * Next write position in currentSegment, 0..2047; reaching 2048 closes the segment.
     */
    private int writeIndex;
    private Segment currentSegment;
    /**
     * Segment cache for frame analysis and peak marking: at most three entries after each close,
     * oldest first, with consecutive ids so that an id minus the first id gives a list index.
     * Legacy mode never adds to it.
     */
    private LinkedList<Segment> segments;
    /**
     * Segments closed since baseSegmentTime was last rebased.
     */
    private long segmentCount;
    private long baseSegmentTime;

    private IntMovingAverage levelCounter;
    private IntMovingAverage peakCounter;
    private IntMovingAverage valleyCounter;
    /**
     * Level detector phase: 0 idle, 1 rising and tracking the maximum, 2 fallen below 90% of that
     * maximum and waiting for the level to reach zero.
     */
    private int levelPeakPhase;
    /**
     * Averaged level values since the last return to zero; a level peak needs at least windowSize
     * of them.
     */
    private int runCount;
    private int prevPowerLevel;
    private int maxPowerLevel;
    private long maxPowerLevelSegment;
    private int maxPowerLevelSegmentSample;
    /**
     * Id of the segment in which the next FFT frame starts, or -1 until a segment fills;
     * segmentIndex is that frame's offset inside it.
     */
    private long pendingSegmentId;
    private int segmentIndex;

    private double[] hammingWindow;
    /**
     * workspace holds 2048 interleaved real and imaginary pairs; spectrum keeps the previous
     * frame's bin magnitudes for spectralFlux; bitReversed and twiddles are passed through to
     * Fft.transform.
     */
    private double[] workspace;
    private double[] spectrum;
    private int[] bitReversed;
    private double[] twiddles;
    private double lastSample = 0;
    private int peakPhase = 0;
    /**
     * Hop between FFT frame starts, set to sampleRate/100 by configure; static, so configure on
     * any instance changes it for all of them.
     */
    private static int frameSize = 480;
    private int prevSample = 0;
    /**
     * Smooths the differences between consecutive flux values over 5 values before detectPeak
     * reads an average.
     */
    DoubleMovingAverage movingAvg = new DoubleMovingAverage(5);

    /**
     * Spectral detector state: the largest power of the current run and where it was found, and,
     * once a mark is placed, the segment and index that hold it, so that later rises can overwrite
     * it.
     */
    private short peakValue = 0;
    private long peakSegmentId = -1;
    private int peakPosition = 0;
    private Segment peakSegment;
    private int peakSampleIndex = -1;

    /**
     * Up to three recent spectral peak values and their running sum, from which detectPeak derives
     * hysteresis.
     */
    private LinkedList<Short> recentPeaks;
    private long peakSum;
    /**
     * Minimum peak power for a spectral peak to be marked; starts at 100 times Tuning.sensitivity,
     * then follows a tenth of the recent peak average.
     */
    private double hysteresis;
    /**
     * Power at or below which detectPeak resets; 100 until the first marked peak, then 0.
     */
    private int powerThreshold;

    private int windowSize;

    public AudioProcessor(double sourceDistance) {
        int bufferSize = AudioRecorderThread.minBufferSize;
        // configure below recomputes deltaT, segmentDeltaT, windowSize, frameSize and the three
        // moving averages from the buffer size and 48000, so these first values are overwritten.
        deltaT = bufferSize * 500.0 / 48000.0;
        bufferLength = bufferSize;
        writeIndex = 0;
        currentSegment = null;
        segments = new LinkedList<>();
        segmentCount = 0;
        baseSegmentTime = 0;
        segmentDeltaT = 42.666666666666664;
        windowSize = 480;
        levelCounter = new IntMovingAverage(480);
        peakCounter = new IntMovingAverage(windowSize);
        valleyCounter = new IntMovingAverage(windowSize);
        levelPeakPhase = 0;
        runCount = 0;
        prevPowerLevel = 0;
        maxPowerLevel = 0;
        maxPowerLevelSegment = 0;
        maxPowerLevelSegmentSample = 0;
        pendingSegmentId = -1;
        segmentIndex = -1;
        hammingWindow = new double[2048];
        workspace = new double[4098];
        spectralPower = new double[4098];
        spectrum = new double[2048];
        bitReversed = new int[100];
        twiddles = new double[81920];
        powerThreshold = 100;
        recentPeaks = new LinkedList<>();
        peakSum = 0;
        // With sensitivity 1 this gives hysteresis 100, minPeakLevel 1000 and peakLevelThreshold
        // 500.
        double scale = Tuning.sensitivity;
        hysteresis = 100.0 * scale;
        peakLevelThreshold = (minPeakLevel = scale * 1000.0) / 2.0;
        recordedBuffers = new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        this.sourceDistance = sourceDistance;
        configure(AudioRecorderThread.minBufferSize, 48000);
        // Hamming window
        for (int i = 0; i < 2048; i++) {
            // Window value 0.08 at i = 0, rising to 1.0 at i = 1024.
            hammingWindow[i] = 0.54 - Math.cos(i * 2.0 * Math.PI / 2048.0) * 0.46;
        }
        workspace[0] = 0;
        spectralPower[0] = 0;
        bitReversed[0] = 0;
    }

    // Detects peaks of the spectral flux and marks them in the cached segments.
    // Thresholds follow the average of the last detected peaks.
    private void detectPeak(double sample, long segmentId, int sampleIndex) {
        // Works on the rise in flux between frames rather than the flux itself; lastSample is
        // updated at the end even when no average is ready yet.
        double v = sample - lastSample;
        // A power is computed only when add returns true; clamping to 0..32760 keeps the short
        // cast from wrapping.
        if (movingAvg.add(v)) {
            double power = movingAvg.average;
            power = power < 0  ? 0 : (power > 32760 ? 32760 : power);
            short fPower = (short)power;
            // The frame start is shifted by 1024 - 2*frameSize; with frameSize 480 that is +64, so
            // a frame at offset 1920 marks position 1984.
            int samplePosition = sampleIndex - frameSize * 2 + 4*256;
            // A power at or below the threshold ends the run: all peak state clears and the
            // threshold returns to 100, so the next rise starts again in phase 0.
            if (fPower <= powerThreshold) { // reset
                peakValue = 0;
                peakSegmentId = -1;
                peakPosition = -1;
                peakSegment = null;
                peakSampleIndex = -1;
                peakPhase = 0;
                prevSample = 0;
                powerThreshold = 100;
            }
            else {
                // A power equal to the previous one changes neither the phase nor prevSample.
                if (fPower > prevSample) {
                    // Phase 0 waits for a rise, 1 follows it, 2 comes after a mark; in phase 2 a
                    // higher power rewrites the existing mark, as long as its segment is still
                    // cached, instead of adding a new one.
                    switch (peakPhase) {
                        case 0: {
                            peakPhase = 1;
                            if (fPower > peakValue) {
                                peakValue = fPower;
                                peakSegmentId = segmentId;
                                peakPosition = samplePosition;
                            }
                            break;
                        }
                        case 1: {
                            if (fPower > peakValue) {
                                peakValue = fPower;
                                peakSegmentId = segmentId;
                                peakPosition = samplePosition;
                            }
                            break;
                        }
                        case 2: {
                            if (fPower > peakValue) {
                                peakValue = fPower;
                                if (peakSegmentId != -1 && peakPosition != -1 && peakSegment != null && peakSampleIndex != -1 && segments.contains(peakSegment)) {
                                    if (peakSegment.peakSamples == null) peakSegment.peakSamples = new SparseArray<>();
                                    peakSegment.peakSamples.put(peakSampleIndex, fPower);
                                }
                            }
                            break;
                        }
                    }
                    prevSample = fPower;
                } else if (fPower < prevSample) {
                    // The first fall after a rise whose maximum exceeds hysteresis places the
                    // mark; later falls in phase 2 only update prevSample.
                    if (peakPhase == 1 && peakValue > hysteresis) {
                        peakPhase = 2;
                        long peakId = peakSegmentId;
                        int peakSample = peakPosition;
                        int index = 0;
                        // Finds the list position of the peak's segment; an index equal to the
                        // size means the segment has left the cache.
                        for (Segment segment : segments) {
                            if (segment.id == peakId) break;
                            else index++;
                        }
                        if (index == segments.size()) {
                            Log.e("XSRMService", "Cannot locate peak Id");
                        } else {
                            // Positions outside 0..2047 move into neighbouring segments: -100
                            // becomes 1948 one segment earlier, and 2104 becomes 56 one segment
                            // later.
                            while (peakSample < 0) {
                                peakSample += 2048;
                                index--;
                            }
                            if (index >= 0) {
                                while (peakSample >= 2048) {
                                    peakSample -= 2048;
                                    index++;
                                }
                                if (peakSample < 0 || peakSample >= 2048) {
                                    String debugString = "Error: sample exeeds the m_SegmentSize: " + String.valueOf(peakSample);
                                }
                                Segment rawData = segments.get(index);
                                if (rawData != null) {
                                    if (rawData.peakSamples == null) rawData.peakSamples = new SparseArray<>();
                                    rawData.peakSamples.put(peakSample, (short) peakValue);
                                    peakSegment = rawData;
                                    peakSampleIndex = peakSample;
                                } else {
                                    Log.e("XSRMService", "rawData is null");
                                }
                            } else {
                                Log.e("XSRMService", "peakId and peakSample is before the cache.");
                            }
                        }
                        // the hysteresis follows the average of the last three peaks;
                        // a much higher peak restarts the average
                        if (peakValue > hysteresis * 100) {
                            recentPeaks.clear();
                            peakSum = 0L;
                        }
                        recentPeaks.add(peakValue);
                        peakSum += peakValue;
                        if (recentPeaks.size() == 4) {
                            short removed = recentPeaks.removeFirst();
                            peakSum -= removed;
                        }
                        // Peaks 3000, 6000 and 9000 average 6000, so hysteresis becomes 600 and
                        // the next peak must exceed 600; powerThreshold 0 means only a zero power
                        // resets the run.
                        long average = peakSum / recentPeaks.size();
                        hysteresis = (short) (average > 32760L ? 32760L : average) / 10;
                        powerThreshold = 0;
                    }
                    prevSample = fPower;
                }
            }
        }
        lastSample = sample;
    }
    // Splits buffers into segments, runs a windowed FFT over them and marks spectral and level peaks
    private synchronized void analyzeBuffer(Sample2 buffer) {
        // A stamp equal to the expected baseTime + sampleCount*deltaT becomes the new base; any
        // other stamp is overwritten. With deltaT 40, a buffer stamped 1005 where 1000 was
        // expected is restamped 1000, and since the Sample2 is modified in place, recordedBuffers
        // sees the change too.
        if (sampleCount == 0) baseTime = buffer.timestamp;

        long expectedTime = (long)(baseTime + sampleCount * deltaT);
        if (expectedTime == buffer.timestamp) {
            sampleCount = 0;
            baseTime = buffer.timestamp;
        }
        else buffer.timestamp = expectedTime;
        sampleCount++;
        // A cache that was never filled, or was emptied by reset, starts with a segment stamped
        // with this buffer's time.
        if (segments.size() == 0) {
            baseSegmentTime = buffer.timestamp;
            currentSegment = new Segment(2048, baseSegmentTime);
            segments.add(currentSegment);
        }
        for (int i = 0; i < buffer.samples.length; ++i) {
            // Samples are scaled by gain and clamped to ±32760 before being stored as short.
            int sample =  (int)(buffer.samples[i]*gain);
            if (sample > 32760) sample = 32760;
            else if (sample < -32760) sample = -32760;
            currentSegment.samples[writeIndex++] = (short)sample;
            Segment segment = null;
            if (writeIndex == 2048) {
                // The first segment filled after start or reset begins frame analysis at offset 0.
                if (pendingSegmentId == -1) {
                    pendingSegmentId = currentSegment.id;
                    segmentIndex = 0;
                }
                // List index of the pending segment; this relies on the cached segments having
                // consecutive ids.
                int index = (int)(pendingSegmentId - segments.getFirst().id);
                Segment next;
                for (Segment current = segments.get(index); current != null; current = next) {
                    int unalignedSamples;
                    // Whole-segment frames are taken only while segmentIndex is at most 0; from
                    // offset 0 one frame is analysed and the offset moves to frameSize.
                    while ((unalignedSamples = 2048 - segmentIndex) >= 2048) {
                        // frame lies entirely inside the current segment
                        for (int j = 0; j < 2048; ++j) {
                            workspace[2*j] = current.samples[segmentIndex + j] * hammingWindow[j];
                            workspace[2*j+1] = 0;
                        }
                        Fft.transform(4096, 1, workspace, bitReversed, twiddles);
                        // analyze spectrum and detect peak positions
                        double spectralFlux = spectralFlux(2048, workspace, spectrum, maxSpectralRange);
                        detectPeak(spectralFlux, current.id, segmentIndex);
                        segmentIndex += frameSize;
                    }
                    index++;
                    // next segment for frames spanning the boundary
                    next = (unalignedSamples > 0 && index < segments.size())
                            ? segments.get(index) : null;
                    // Without a filled following segment, the remaining frames wait for the next
                    // close; pendingSegmentId and segmentIndex keep their place.
                    if (next == null) break;
                    // samples are consolidated in 2 consequent segments
                    while (unalignedSamples > 0) {
                        // With frameSize 480 and offset 480, frames start at 480, 960, 1440 and
                        // 1920 of current, each completed from the start of next; after the last
                        // one, segmentIndex reaches 2400 and the loop ends.
                        for (int j = 0; j < unalignedSamples; ++j) {
                            workspace[2*j] = current.samples[segmentIndex + j] * hammingWindow[j];
                            workspace[2*j+1] = 0;
                        }
                        for (int j = unalignedSamples; j < 2048; ++j) {
                            workspace[2*j] = next.samples[j - unalignedSamples] * hammingWindow[j];
                            workspace[2*j+1] = 0;
                        }

                        Fft.transform(4096, 1, workspace, bitReversed, twiddles);
                        // analyze spectrum
                        double spectralFlux = spectralFlux(2048, workspace, spectrum, maxSpectralRange);
                        detectPeak(spectralFlux, current.id, segmentIndex);

                        segmentIndex +=frameSize;
                        unalignedSamples = 2048 - segmentIndex;
                    }
                    // Carries the overshoot into next: 2400 - 2048 = 352 becomes the offset of the
                    // next frame there, and the outer loop continues with next as current.
                    segmentIndex = -unalignedSamples;
                    pendingSegmentId = next.id;
                }
                // At 48000 Hz the step is about 42.67 ms, so the base is held and each stamp is
                // the base plus count times step, truncated. When that product is a whole number
                // the base moves and the count restarts, so truncation errors do not pile up.
                double dt = segmentDeltaT * ++segmentCount;
                long nextTimeStamp = (long)(baseSegmentTime + dt);
                if ((long)dt == dt) {
                    segmentCount = 0;
                    baseSegmentTime = nextTimeStamp;
                }
                // allocate new segment
                currentSegment = new Segment(2048, nextTimeStamp);
                segments.add(currentSegment);
                // Keeps three segments cached; the removed oldest one is posted only after this
                // sample's level detection has run.
                if (segments.size() > 3)
                    segment = segments.removeFirst();
                writeIndex = 0;   // reset writing index
            }

            // Absolute sample values pass through three moving averages of windowSize values; each
            // stage feeds the next only when its add reports a new average.
            int sampleValue = Math.abs(sample);
            // level based peak detection
            if (levelCounter.add(sampleValue)) {
                int powerLevel = levelCounter.average;
                if (peakCounter.addDelta(powerLevel)) {
                    int fltPowerLevel = peakCounter.average;
                    if (valleyCounter.add(fltPowerLevel)) {
                        short fltPowerLevel2 = (short)valleyCounter.average;
                        long peakSegment = currentSegment.id;
                        // Points windowSize and a half back: with 480 this is writeIndex - 720, so
                        // writeIndex 100 gives -620, which the wrap below turns into 1428 in the
                        // previous segment.
                        int peakPosition = writeIndex - windowSize - windowSize/2;
                        if (fltPowerLevel2 > 0) {
                            if (fltPowerLevel2 > prevPowerLevel) { // increasing
                                // Phase 1 records the maximum and its location; phase 2 still
                                // raises the maximum but keeps the recorded location.
                                switch (levelPeakPhase) {
                                    case 0:
                                        levelPeakPhase = 1;
                                        break;
                                    case 1: {
                                        if (fltPowerLevel2 > maxPowerLevel) {
                                            maxPowerLevel = fltPowerLevel2;
                                            maxPowerLevelSegment = peakSegment;
                                            maxPowerLevelSegmentSample = peakPosition;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (fltPowerLevel2 > maxPowerLevel) {
                                            maxPowerLevel = fltPowerLevel2;
                                        }
                                    }
                                }
                                runCount++;
                                prevPowerLevel = fltPowerLevel2;
                            }
                            else if (fltPowerLevel2 == prevPowerLevel)
                                runCount++;
                            else {
                                // Becomes a candidate only after at least windowSize values since
                                // the run began and with a maximum above peakLevelThreshold.
                                if (levelPeakPhase == 1 && runCount >= windowSize && maxPowerLevel > peakLevelThreshold && fltPowerLevel2 < maxPowerLevel * 0.9) { // moving avg decreases to 9/10
                                    levelPeakPhase = 2;
                                }
                                runCount++;
                                prevPowerLevel = fltPowerLevel2;
                            }
                        }
                        else {
                            // The candidate is committed when the level falls back to zero and its
                            // maximum exceeds minPeakLevel (1000 at sensitivity 1), provided its
                            // segment is still cached. Every zero level resets the detector,
                            // whether or not a mark was committed.
                            if (levelPeakPhase == 2 && runCount >= windowSize && maxPowerLevel > minPeakLevel) {
                                long peakId = maxPowerLevelSegment;
                                int peakSample = maxPowerLevelSegmentSample;
                                int index = 0;
                                for (Segment seg : segments) {
                                    if (seg.id == peakId) break;
                                    else index++;
                                }
                                if (index == segments.size()) {
                                    Log.e("XSRMService", "Cannot locate peak Id");
                                }
                                else {
                                    // Negative positions step back one segment per 2048 samples;
                                    // positions of 2048 or more cannot arise, since writeIndex
                                    // stays below 2048 here.
                                    while (peakSample < 0) {
                                        peakSample += 2048;
                                        index--;
                                    }
                                    if (index >= 0) {
                                        Segment seg = segments.get(index);
                                        if (seg != null) {
                                            if (seg.peakPositions == null) seg.peakPositions = new ArrayList<>();
                                            seg.peakPositions.add(peakSample);
                                        } else {
                                            Log.e("XSRMService", "rawData is null");
                                        }
                                    } else {
                                        Log.e("XSRMService", "peakId and peakSample is before the cache.");
                                    }
                                }
                            }
                            runCount = 0;
                            maxPowerLevel = 0;
                            maxPowerLevelSegment = -1;
                            maxPowerLevelSegmentSample = 0;
                            levelPeakPhase = 0;
                            prevPowerLevel = 0;
                        }
                    }
                }
            }
            // Sorted positions go out with message 0; the segment is no longer cached, so neither
            // detector can mark it afterwards.
            if (segment != null) {
                if (segment.peakPositions != null) Collections.sort(segment.peakPositions);
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(0, segment));  // send message about segment to be saved directly
            }
        }
    }
    /**
     * Same effect as onEnd: run stops after processing this buffer, or once a poll times out with
     * the queue empty.
     */
    public void markLastBuffer(Sample2 buffer) {
        this.lastBuffer = buffer;
        stopRequested = true;
    }
    @Override
    public void run() {
        super.run();
        // The loop ends when the marked last buffer has been processed, when an end was requested
        // and a 100 ms poll found nothing, or when stopProcessing sets stopped.
        try {
            if (legacyMode) {
                while (!stopped) {
                    Sample2 buffer = null;
                    while ((buffer = inputQueue.poll(100, TimeUnit.MILLISECONDS)) != null && !stopped) {
                        // process buffer
                        fillSegments(buffer);
                        if (stopRequested && buffer == lastBuffer) stopped = true;
                    }
                    // The last buffer may have been taken before it was marked: an empty queue then ends too.
                    if (stopRequested && inputQueue.isEmpty()) stopped = true;
                }
            }
            else {
                while (!stopped) {
                    Sample2 buffer = null;
                    while ((buffer = inputQueue.poll(100, TimeUnit.MILLISECONDS)) != null && !stopped) {
                        // process buffer
                        analyzeBuffer(buffer);
                        if (stopRequested && buffer == lastBuffer) stopped = true;
                    }
                    if (stopRequested && inputQueue.isEmpty()) stopped = true;
                }
            }

            // Posts only after a requested end: first each cached segment, including the one still
            // being filled, whose unwritten samples are zero, then the last buffer as message 2.
            // In legacy mode the cache is empty and the partly filled currentSegment is not
            // posted.
            if (stopRequested) {
                for (Segment seg : segments) {
                    if (seg.peakPositions != null) Collections.sort(seg.peakPositions);
                    Handler handler = this.handler;
                    Message msg = handler.obtainMessage(0, seg);
                    handler.sendMessage(msg);
                }
                Handler handler = this.handler;
                Message msg = handler.obtainMessage(2, lastBuffer);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted poll, ends the thread without the final
            // posts.
            e.printStackTrace();
        }
    }
    // magnitude spectrum difference weighted with the spectral barycenter
    private static double spectralFlux(int size, double[] fft, double[] prevMagnitudes, int maxBin) {
        int end = maxBin + 1;
        double flux = 0;
        double weightedSum = 0;
        // Uses bins 1..maxBin and skips bin 0; maxBin must stay below 2048, the length of
        // prevMagnitudes, and magnitudes are scaled by 2/size.
        for (int k = 1; k < end; k++) {
            int idx = k * 2;
            double re = fft[idx];
            double im = fft[idx + 1];
            double magnitude = Math.sqrt(re * re + im * im) * 2.0 / size;
            weightedSum += k * magnitude;
            // Only increases in magnitude count, and prevMagnitudes is overwritten in place, so
            // each call compares against the previous call made on the same array.
            double diff = magnitude - prevMagnitudes[k];
            if (diff < 0) diff = 0;
            flux += diff * diff;
            prevMagnitudes[k] = magnitude;
        }
        // The squared rise divided by 200 plus six times the bin-weighted magnitude sum, all
        // divided by maxBin; the +1 in configure keeps maxBin at least 1 for a non-negative
        // sourceDistance.
        return (flux / 200.0 + weightedSum * 6.0) / maxBin;
    }
    private double minPeakLevel;
    private double peakLevelThreshold;
    private double deltaT;
    @Override
    public void onStart(Sample2 audioBuffer) {
        // Called from EventHandler for message 0, and the queue hands the buffer to this thread.
        // While paused, buffers are still recorded when verbose but are not analysed.
        if (Config.verbose && !Config.debugFlag) recordedBuffers.add(audioBuffer);
        if (!paused) inputQueue.add(audioBuffer);
    }
    @Override
    public void onEnd(Sample2 buffer) {
        this.lastBuffer = buffer;
        stopRequested = true;
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    /**
     * All timing derives from sampleRate in Hz. At 48000 the hop, level window and frame step are
     * 480 (10 ms), and segments step 2048/48 ≈ 42.67 ms. A bin is 23.4375 Hz wide, so
     * sourceDistance 4000 gives maxSpectralRange 171. The moving averages are recreated, which
     * drops their history.
     */
    public void configure(int bufferLength, int sampleRate) {
        this.sampleRate = sampleRate;
        this.bufferLength = bufferLength;
        double rate = sampleRate;
        // With bufferLength 3840 at 48000, deltaT is 40.
        deltaT = bufferLength * 500.0 / rate;
        int hop = sampleRate / 100;
        windowSize = hop;
        blockSize = sampleRate / 25;
        frameSize = hop;
        maxSpectralRange = (int)(sourceDistance / (rate / 2048.0)) + 1;
        segmentDeltaT = 2.048E06 / rate;
        levelCounter = new IntMovingAverage(hop);
        peakCounter = new IntMovingAverage(windowSize);
        valleyCounter = new IntMovingAverage(windowSize);
    }
    public void saveRecording(String fileName) {
        // Writes the recorded buffers through ChartBuilder at the configured rate; the list is
        // empty unless Config.verbose was on with Config.debugFlag off.
        ChartBuilder.writeWavFile(fileName, recordedBuffers, sampleRate);
    }
    /**
     * The timestamps written are those held by the buffers, already restamped for every buffer
     * this thread has processed.
     */
    public void writeXml(String xmlIndent, String newLine, XmlSerializer stream) throws IOException {
        writeBuffersXml(recordedBuffers, bufferLength, xmlIndent, newLine, stream);
    }
    private boolean legacyMode = false;
    /**
     * Read once when run starts, to choose the loop, so it must be set before the thread is
     * started.
     */
    public void setLegacyMode(boolean legacy) {
        legacyMode = legacy;
    }
    /**
     * Emits one mp3_buffers element carrying the buffer length, with one mp3_buffer child per
     * buffer that holds only its timestamp; each nesting level adds four spaces to xmlIndent. An
     * empty list still yields the opening and closing tags.
     */
    public static void writeBuffersXml(List<Sample2> buffers, int bufferLength, String xmlIndent, String newLine, XmlSerializer stream) throws IOException {
        String innerIndent = xmlIndent + "    ";
        String innermostIndent = innerIndent + "    ";
        stream.text(xmlIndent);
        stream.startTag(null, "mp3_buffers");
        stream.attribute(null, "recording_buffer_len", String.valueOf(bufferLength));
        stream.text(newLine);
        for (int i = 0; i < buffers.size(); ++i) {
            Sample2 buffer = buffers.get(i);
            stream.text(innerIndent);
            stream.startTag(null, "mp3_buffer");
            stream.text(newLine);
            stream.text(innermostIndent);
            stream.startTag(null, "timestamp");
            stream.text(String.valueOf(buffer.timestamp));
            stream.endTag(null, "timestamp");

            stream.text(newLine);
            stream.text(innerIndent);
            stream.endTag(null, "mp3_buffer");
            stream.text(newLine);
        }
        stream.text(xmlIndent);
        stream.endTag(null, "mp3_buffers");

        stream.text(newLine);
    }
    /**
     * Volatile and read for every sample, so a change takes effect in the middle of a buffer.
     */
    public void setGain(double gain) {
        this.gain = gain;
    }
    /**
     * Legacy path: applies the same timestamp regularisation, scaling and segment stamping as
     * analyzeBuffer, but posts each filled segment at once without caching it, so no frames or
     * peaks are computed.
     */
    private synchronized void fillSegments(Sample2 buffer) {
        if (sampleCount == 0) baseTime = buffer.timestamp;

        long expectedTime = (long)(baseTime + sampleCount * deltaT);
        if (expectedTime == buffer.timestamp) {
            sampleCount = 0;
            baseTime = buffer.timestamp;
        }
        else buffer.timestamp = expectedTime;
        sampleCount++;

        if (currentSegment == null) {
            baseSegmentTime = buffer.timestamp;
            currentSegment = new Segment(2048, baseSegmentTime);
        }
        for (int i = 0; i < buffer.samples.length; ++i) {
            int sample =  (int)(buffer.samples[i]*gain);
            if (sample > 32760) sample = 32760;
            else if (sample < -32760) sample = -32760;
            currentSegment.samples[writeIndex++] = (short)sample;

            if (writeIndex == 2048) {
                double dt = segmentDeltaT * ++segmentCount;
                long nextTimeStamp = (long)(baseSegmentTime + dt);
                if ((long)dt == dt) {
                    segmentCount = 0;
                    baseSegmentTime = nextTimeStamp;
                }
                handler.sendMessage(handler.obtainMessage(0, currentSegment));  // send message about segment to be saved directly
                // allocate new segment
                currentSegment = new Segment(2048, nextTimeStamp);
                writeIndex = 0;
            }
        }
    }
    public LinkedList<Segment> getSegments() { return segments; }
    /**
     * Synchronized with the buffer methods, so it runs between buffers; detector states,
     * thresholds and moving averages are kept, and paused is cleared.
     */
    public synchronized void reset() {
        paused = false;
        sampleCount = 0;
        segments.clear();
        currentSegment = null;
        writeIndex = 0;
        segmentCount = 0;
        // The next frame starts in the first segment filled after the reset.
        pendingSegmentId = -1;
    }
    /**
     * Ends the loop without the final posts in run, unless an end was already marked.
     */
    public void stopProcessing() {
        stopped = true;
    }
    private double segmentDeltaT;
    /**
     * Also replaces the hysteresis that detectPeak adapted from recent peaks, while recentPeaks
     * keeps its values.
     */
    public void updateThresholds() {
        double scale = Tuning.sensitivity;
        hysteresis = 100.0 * scale;
        peakLevelThreshold = (minPeakLevel = scale * 1000.0) / 2.0;
    }
    private volatile double gain = 1.0;
    /**
     * Stops onStart from queueing buffers until reset is called; buffers already queued are still
     * processed.
     */
    public void pause() {
        paused = true;
    }
    private boolean paused = false;
    private double[] spectralPower;
    private int maxSpectralRange = 0;
}
