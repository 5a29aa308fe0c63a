/*
 * Turns a stream of audio frames into reported pitch phrases. processFrame runs each frame's
 * samples through a PitchDetector, converts the strongest candidate into an IdentifiedItem and
 * feeds it to a VoiceSegmenter. Any segment the segmenter closes goes through emitResult, which
 * keeps the newest segment in current and reports the one it replaces to the callback, so a phrase
 * is reported only once its successor arrives. finish flushes the segmenter and reports what is
 * left as final; peak, pending and current carry state between frames until clear or reset empties
 * them.
 */
package com.zennolia.xsrmservice.pitch;

import com.zennolia.xsrmservice.PracticeEngine2;
import com.zennolia.xsrmservice.pitch2.VoiceToneConfig;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.ToneConfig;
import com.zennolia.xsrmservice.recording.Frame;
import com.zennolia.xsrmservice.route.IdentifiedItem;
import com.zennolia.xsrmservice.route.Segment;

import java.util.ArrayList;

public class SegmentPipeline {
    private Callback2 callback = null;
    private int sampleRate = 48000;
    private NoteTable spectrum = null;
    private ToneConfig detector = null;
    private PitchDetector tracker = null;
    /**
     * Last frame's winning candidate, passed back to buildCandidates as a hint for the next frame;
     * it becomes null after any frame with no pitch.
     */
    private PitchDetector.Candidate peak = null;
    /**
     * Segment just returned by the segmenter and waiting for emitResult.
     */
    private Segment pending = null;
    /**
     * Newest accepted segment, held back until a later segment replaces it or finish reports it.
     */
    public Segment current = null;
    private boolean emitting = false;
    protected VoiceSegmenter segmenter;

    /**
     * Returns true whenever a pitch was found, even if segmenting threw; exceptions from addFrame
     * are printed and swallowed so one bad frame does not stop the stream.
     */
    public boolean processFrame(Frame frame, int code, Frame unusedFrame) {
        long timestamp = frame.timestamp;
        double level = frame.level;
        tracker.loadSpectrum(frame.samples);
        PitchDetector.Candidate candidate;
        int detected;
        if (tracker.buildCandidates(peak) > 0) {
            candidate = tracker.getTopCandidate();
            detected = candidate != null ? 1 : 0;
        } else {
            detected = 0;
            candidate = null;
        }
        if (detected > 0) {
            peak = candidate;
            // rank is the semitone count plus 39, rounded by adding 0.5 before truncation; e.g. a
            // pitch one octave above the reference gives 12 + 39.5 = 51.5, so rank 51.
            IdentifiedItem recogResult = new IdentifiedItem();
            // Semitones above the reference frequency (0.30103 = log10(2))
            recogResult.rank = (int) ((Math.log10(peak.freq / tracker.getReferenceFreq()) * 12.0d) / 0.3010299956639812d + 39.5d);
            recogResult.source = peak;
            recogResult.timestamp = timestamp;
            recogResult.ratio = level;
            recogResult.code = code;
            recogResult.expiry = frame.duration;
            recogResult.status = frame.count;
            tracker.getHighFrequencyContent();
            tracker.getPeakCount();
            try {
                // The segmenter uses sampleRate only to size its short-excursion limit.
                Segment segment = segmenter.addFrame(recogResult, this.sampleRate);
                if (segment != null) {
                    pending = segment;
                    emitResult();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        peak = null;
        return false;
    }

    public void clear() {
        peak = null;
        segmenter.reset();
        pending = null;
        current = null;
    }

    public void reset() {
        peak = null;
        segmenter.reset();
        pending = null;
        current = null;
    }

    /**
     * minFrames is static, so this changes it for every VoiceSegmenter; integer division, e.g.
     * lowLimit 20 gives 27, and 0 throws ArithmeticException.
     */
    public void setSampleRate(int sampleRate, int lowLimit) {
        this.sampleRate = sampleRate;
        tracker.setSampleRate(sampleRate);
        VoiceSegmenter.minFrames = 540 / lowLimit;
    }

    /**
     * The tracker takes the note table's base frequency as the reference for rank. createSegmenter
     * is overridable and runs here, before any subclass field initialisers.
     */
    public SegmentPipeline(Callback2 cb, int sampleRate, int lowLimit) {
        new ArrayList<>();
        this.callback = cb;
        this.sampleRate = sampleRate;
        this.spectrum = new NoteTable();
        this.detector = new VoiceToneConfig();
        this.tracker = new PitchDetector(sampleRate, this.detector);
        this.spectrum.setReference(261.62d);
        this.spectrum.buildTable();
        this.tracker.setReferenceFreq(this.spectrum.getBaseFrequency());
        this.segmenter = createSegmenter();
        this.segmenter.setFrameDuration(lowLimit);
    }

    /**
     * Requires pending to be non-null. A pending whose endTime is not after its startTime is never
     * adopted: it only stretches current's endTime and nothing is reported. The callback must be a
     * PracticeEngine2 or the cast throws ClassCastException.
     */
    private void emitResult() {
        Segment candidate = pending;
        if (candidate != current) {
            candidate.refit(VoiceSegmenter.minFrames);
            Segment predecessor;
            if (!emitting) {
                emitting = true;
            }
            // A segment with a real span replaces the current one, which is then reported
            if (pending.endTime > pending.startTime) {
                predecessor = current;
                if (predecessor != null) {
                    // The predecessor's duration becomes the gap between the two start times, e.g.
                    // starts 1000 and 1350 give 350, so it includes any silence before pending.
                    predecessor.duration = pending.startTime - current.startTime;
                    pending.previous = current.next;
                    current = pending;
                    ((PracticeEngine2) callback).onPhraseDetected(predecessor, false);
                    return;
                }
                current = pending;
                return;
            }
            predecessor = current;
            if (predecessor != null && pending.endTime > predecessor.endTime) {
                predecessor.endTime = pending.endTime;
            }
        }
    }

    /**
     * Returns 0 while the segmenter has recorded no frame since its last reset.
     */
    public long elapsedSince(long now) {
        long last = segmenter.getLastTimestamp();
        return last != 0 ? now - last : 0;
    }

    /**
     * Shifts the code field of buffered items and pending; current keeps its values.
     */
    public void shiftTimestamps(int elapsed) {
        segmenter.shiftTimestamps(elapsed);
        Segment seg = pending;
        if (seg != null) {
            seg.shiftBy(elapsed);
        }
    }

    public void clearEmitting() {
        emitting = false;
    }

    /**
     * Integer division: an argument of 10 looks up table index 4, and that note's frequency
     * becomes the tracker's low cutoff.
     */
    public void setFrequencyLimit(int sampleRate) {
        NoteTable noteTable = spectrum;
        tracker.setLowCutoff(noteTable.getFrequencyByName(noteTable.getName((sampleRate / 2) - 1)));
    }

    /**
     * Clears only the remembered candidate; pending and current are left as they are.
     */
    public void resetPending() {
        peak = null;
    }

    protected VoiceSegmenter createSegmenter() {
        return new VoiceSegmenter();
    }

    public void finish() {
        // Whatever remains is reported as final. That is the current segment if flush yields
        // nothing, or whatever is current once emitResult has taken in the flushed one.
        Segment flushed = segmenter.flush();
        if (flushed == null) {
            if (current != null) {
                ((PracticeEngine2) callback).onPhraseDetected(current, true);
                current = null;
            }
        } else if (flushed != current) {
            pending = flushed;
            emitResult();
            if (current != null) {
                ((PracticeEngine2) callback).onPhraseDetected(current, true);
                current = null;
            }
        }
        // Whichever branch ran, the segmenter is left empty and pending cleared, so the next
        // stream starts from scratch.
        segmenter.reset();
        pending = null;
    }

    public ToneConfig getDetector() {
        return this.detector;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public boolean hasFrames() {
        return segmenter.getFrameCount() != 0;
    }

    public void resetState() {
        segmenter.resetTimestamp();
    }

    /**
     * Empty marker; the pipeline casts it to PracticeEngine2 to report phrases.
     */
    public interface Callback2 {
    }
}
