/*
 * Records the marked events of one beat range and reduces them to counts per kind. Error-input,
 * pitch and correction marks live in beatEvents, keyed by beat, with one entry per beat and later
 * marks overwriting earlier ones. Start and end notes, extra-input, missing-beat and timing marks
 * go into the events list instead. The add methods ignore beats outside startBeat..endBeat and
 * keep missingBeats, extraBeats and touchedBeats in step with both stores. trimEvents recounts the
 * active events, marks excluded ones with status -2 and can pull the end back over trailing
 * missing beats; it needs startNote and endNote set first.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import com.zennolia.xsrmservice.AudioChunk;
import com.zennolia.xsrmservice.XSServiceEnums;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeatTrack {
    public boolean changed;
    public Lookup marker;
    public PitchStats stats= new PitchStats();
    private int startBeat = -1;
    public int firstOutputBeat = -1;
    public int lastOutputBeat = -1;
    /**
     * Events in insertion order, added through createEvent; several of them may share a beat.
     */
    private List<BeatEvent> events=new ArrayList<>();
    /**
     * Marks added through putEvent, with at most one entry per beat key.
     */
    public SparseArray<BeatEvent> beatEvents=new SparseArray<>();
    /**
     * Beats counted as missing. This set is also the duplicate guard for addMissingBeat and the
     * filter trimEvents uses to exclude other marks on those beats.
     */
    private Set<Integer> missingBeats = new HashSet<>();
    /**
     * Beats that already have an extra-input event, so that each beat gets at most one.
     */
    private Set<Integer> extraBeats = new HashSet<>();
    private int endBeat = -1;
    /**
     * These counters are rebuilt only by trimEvents and are read back through the getters.
     */
    private int extraInputCount = 0;
    private int errorCount = 0;
    private int timingCount = 0;
    private int mildPitchCount = 0;
    private int severePitchCount = 0;
    private int correctionCount = 0;
    /**
     * Input positions that carried a mark, added and removed alongside the matching events.
     */
    private Set<Integer> touchedBeats =new HashSet<>();
    public List<AudioChunk> sessions = null;
    protected BeatEvent startNote;
    protected BeatEvent endNote;
    public XSServiceEnums.PracticeMode mode;
    public int extraOffset;
    public List<Measurement> tags = null;
    public SparseArray<Measurement> tagsByBeat = null;

    /**
     * Position-to-position map read by remapBeats; it must be set before that call.
     */
    public SparseArray<Integer> beatRemap = null;
    public List<Segment> records =null;
    public int outputCount = 0;
    public int gapThreshold =2;

    /**
     * With this constructor startBeat and endBeat stay -1, so until the range is set only beat -1
     * passes the range checks.
     */
    public BeatTrack(){
        this.extraOffset = 0;
    }
    public BeatTrack(int start,int end) {
         this.startBeat = start;
         this.endBeat = end;
        this.extraOffset = 0;

    }

    /**
     * Appends to the events list and returns the event. id becomes fallbackBeat, which getBeat
     * uses only when beat is -1.
     */
    private BeatEvent createEvent(XSServiceEnums.ReportMarkType type, int beat, int id, int pos, int duration, int pitch) {
        BeatEvent e = new BeatEvent();
        e.type = type.ordinal();
        e.beat = beat;
        e.fallbackBeat = id;
        e.position = pos;
        e.duration = duration;
        e.pitch = pitch;
        events.add(e);
        return e;
    }
    /**
     * Stores the event in beatEvents under beat, replacing any entry with that key; midis and
     * poses become its linked sets.
     */
    private void putEvent(XSServiceEnums.ReportMarkType type, int beat, int id, int position, int duration, int pitch, Set<Integer> midis, Set<Integer> poses) {
        BeatEvent e = new BeatEvent();
        e.type = type.ordinal();
        e.beat = beat;
        e.fallbackBeat = id;
        e.position = position;
        e.duration = duration;
        e.pitch = pitch;
        e.linkedBeats=midis;
        e.linkedPositions =poses;
        beatEvents.append(beat, e);
    }
    public BeatEvent getEndNote() {
        return endNote;
    }

    /**
     * Moves the range end and creates a new END_NOTE list event. Each call adds another one, and
     * later methods use only the newest through endNote.
     */
    public void setEndNote(int beat, int position) {
        this.endBeat = beat;
        endNote=createEvent(XSServiceEnums.ReportMarkType.END_NOTE, beat, 0, position, 0, 0);
    }

    /**
     * Outside the range nothing happens. An existing mark for the beat is turned into a correction
     * in place and keeps its linked sets; if it was an error input, the new position is removed
     * from touchedBeats.
     */
    public void addPitchDropCorrection(int beat,int position,int pitch){
        if (beat < startBeat || beat > endBeat) return;
        BeatEvent event=beatEvents.get(beat);
        if(event==null){
            putEvent(XSServiceEnums.ReportMarkType.PITCH_DROP_TO_CORRECT,beat,0,position, 1, pitch,null,null);
        }else{
            if (event.type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                touchedBeats.remove(position);
            }
            event.type= XSServiceEnums.ReportMarkType.PITCH_DROP_TO_CORRECT.ordinal();
            event.fallbackBeat = 0;
            event.position = position;
            event.duration = 1;
            event.pitch = pitch;
        }
    }

    /**
     * Marks the beat as an error input, replacing whatever beatEvents held for it, including its
     * linked sets, and records the position as touched.
     */
    public void addErrorInput(int beat, int position, int duration,double pitch,Set<Integer> midis,Set<Integer> poses) {
        // The pitch is truncated toward zero, so 12.7 becomes 12 and -12.7 becomes -12.
        int p=(int)pitch;
        if (beat < startBeat || beat > endBeat) return;
        BeatEvent event=beatEvents.get(beat);
        if(event==null){
            putEvent(XSServiceEnums.ReportMarkType.ERROR_INPUT, beat, 0, position, duration, p, midis, poses);
        }else{
            event.type = XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal();
            event.fallbackBeat = 0;
            event.position = position;
            event.duration = duration;
            event.pitch = p;
            event.linkedBeats = midis;
            event.linkedPositions = poses;
        }
        touchedBeats.add (position);
    }

    /**
     * Drops the beatEvents entry for the beat, then removes the first list event on that beat
     * whose type ordinal is neither 1 nor 2.
     */
    public void removeEvent(int beat, boolean keepExtra) {
        removeTrackedBeat(beat);
        BeatEvent foundEvent = null;
        int foundIndex = -1;
        int count=events.size();
        for (int i = 0; i <count; i++) {
            BeatEvent e =events.get(i);
            int eventBeat = e.getBeat();
            if (eventBeat == beat && (e.type != 1 && e.type != 2)) {
                foundEvent = e;
                foundIndex = i;
                break;
            }
        }
        if (foundEvent != null) {
            // A matching extra-input event is removed only when keepExtra is true; otherwise the
            // method returns and leaves the event and its bookkeeping in place.
            if (foundEvent.type == XSServiceEnums.ReportMarkType.EXTRA_INPUT.ordinal()) {
                if (!keepExtra) return;
                extraBeats.remove(foundEvent.beat);
                touchedBeats.remove(foundEvent.position);
            } else if (foundEvent.type == XSServiceEnums.ReportMarkType.MISSING_BEAT.ordinal()) {
                missingBeats.remove(beat);
            }
            events.remove(foundIndex);
        }
    }
    /**
     * Times are divided by 1000 with integer division, so 1999 becomes "1". mode must be set
     * first, or the ordinal lookup fails.
     */
    public void recordStats(long startTime, long endTime, int errCount, int timeCount, int mildCount, int severeCount, int corrCount, int extraCount, int missingCount, String p) {
        stats.startTime = String.valueOf(startTime / 1000);
        stats.endTime = String.valueOf(endTime / 1000);
        stats.errorCount = errCount;
        stats.timingCount = timeCount;
        stats.mildPitchCount = mildCount;
        stats.severePitchCount = severeCount;
        stats.correctionCount = corrCount;
        stats.extraInputCount = extraCount;
        stats.missingCount = missingCount;
        stats.path = p;
        stats.pathName = mode.ordinal();
    }

    /**
     * Adds the beats of extra-input list events that trimEvents has not excluded; plainValues is
     * changed in place and is not cleared first.
     */
    public void collectExtraBeats(Set<Integer> plainValues) {
        int count =events.size();
        for (int i = 0; i < count; i++) {
            BeatEvent event =events.get(i);
            if (event.status != -2 && event.type == XSServiceEnums.ReportMarkType.EXTRA_INPUT.ordinal()) {
                int beat = event.getBeat();
                plainValues.add(beat);
            }
        }
    }

    public boolean isInRange(int beat) {
        return beat >= startBeat && beat <= endBeat;
    }

    /**
     * Returns how many missing beats this track holds, not how many of them were new to
     * plainValues.
     */
    public int addMissingBeatsTo(Set<Integer> plainValues) {
        plainValues.addAll(missingBeats);
        return missingBeats.size();
    }

    /**
     * Scans beatEvents in ascending key order, so the result comes out sorted by key; excluded
     * marks are skipped.
     */
    public List<Integer> getErrorBeats() {
        List<Integer> beats = new ArrayList<>();
        int count =beatEvents.size();
        for (int i = 0; i < count; i++) {
            BeatEvent e =beatEvents.valueAt(i);
            if (e.status != -2 && e.type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                int beat = e.getBeat();
                beats.add(beat);
            }
        }
        return beats;
    }

    /**
     * Removes the beatEvents entry directly, without the type check that removeTrackedBeat makes.
     */
    public void removeBeat(int beat) {
        beatEvents.remove(beat);
        touchedBeats.remove(beat);
    }

    /**
     * The event is created once per beat, but the position is marked as touched on every call
     * inside the range.
     */
    public void addExtraInput(int beat, int position) {
        if (beat >= startBeat && beat <= endBeat) {
            if (!extraBeats.contains(beat)) {
                createEvent(XSServiceEnums.ReportMarkType.EXTRA_INPUT, beat, 0, position, 0, 0);
                extraBeats.add(beat);
            }
            touchedBeats.add(position);
        }
    }

    /**
     * Follows the same overwrite rules as addPitchDropCorrection, with PITCH_HIGHER as the new
     * type.
     */
    public void addPitchHigherBeat(int beat, int position, int pitch){
        if (beat < startBeat || beat > endBeat) return;
        BeatEvent event=beatEvents.get(beat);
        if(event==null){
            putEvent(XSServiceEnums.ReportMarkType.PITCH_HIGHER, beat, 0, position, 1, pitch, null, null);
        }else{
            if (event.type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                touchedBeats.remove(position);
            }
            event.type= XSServiceEnums.ReportMarkType.PITCH_HIGHER.ordinal();
            event.fallbackBeat = 0;
            event.position = position;
            event.duration = 1;
            event.pitch = pitch;
        }

    }

    /**
     * Follows the same overwrite rules as addPitchDropCorrection, with PITCH_LOWER as the new
     * type.
     */
    public void addPitchLowerBeat( int beat, int position, int pitch) {
        if (beat < startBeat || beat > endBeat) return;
        BeatEvent event=beatEvents.get(beat);
        if(event==null){
            putEvent(XSServiceEnums.ReportMarkType.PITCH_LOWER, beat, 0, position, 1, pitch, null, null);
        }else{
            if (event.type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                touchedBeats.remove(position);
            }
            event.type= XSServiceEnums.ReportMarkType.PITCH_LOWER.ordinal();
            event.fallbackBeat = 0;
            event.position = position;
            event.duration = 1;
            event.pitch = pitch;
        }
    }

    /**
     * Only missing-beat and error-input marks release their position from touchedBeats; the entry
     * itself is removed whatever its type.
     */
    public void removeTrackedBeat(int beat) {
        BeatEvent event = beatEvents.get(beat);
        if (event != null) {
            if (event.type == XSServiceEnums.ReportMarkType.MISSING_BEAT.ordinal() || event.type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                touchedBeats.remove(event.position);
            }
        }
        beatEvents.remove(beat);
    }

    /**
     * Adds to beats without clearing it first, and skips excluded events.
     */
    public void collectLongBeats(Set<Integer> beats) {
        int count = events.size();
        for (int i = 0; i < count; i++) {
            BeatEvent event = events.get(i);
            // type 4 events whose duration exceeds 500
            if (event.status != -2 && event.type == 4 && event.duration > 500) {
                beats.add(event.getBeat());
            }
        }
    }

    public int getStartBeat() {
        return startBeat;
    }

    public int getEndBeat() {
        return endBeat;
    }

    /**
     * Duplicates are refused only through missingBeats. The event is still created for a beat at
     * or after the end note, but such a beat is not counted as missing. When endNote is null,
     * every in-range beat counts.
     */
    public void addMissingBeat(int beat, int position) {
        if (beat < startBeat || beat > endBeat || missingBeats.contains(beat)) {
            return;
        }
        createEvent(XSServiceEnums.ReportMarkType.MISSING_BEAT, beat, 0, position, 0, 0);
        if (endNote == null || beat < endNote.getBeat()) {
            missingBeats.add(beat);
        }
    }

    /**
     * Follows the same overwrite rules as addPitchDropCorrection, with PITCH_RISE_TO_CORRECT as
     * the new type.
     */
    public void addPitchRiseCorrection(int beat, int position, int pitch) {
        if (beat < startBeat || beat > endBeat) return;
        BeatEvent event=beatEvents.get(beat);
        if(event==null){
            putEvent(XSServiceEnums.ReportMarkType.PITCH_RISE_TO_CORRECT, beat, 0, position, 1, pitch, null, null);
        }else{
            if (event.type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                touchedBeats.remove(position);
            }
            event.type= XSServiceEnums.ReportMarkType.PITCH_RISE_TO_CORRECT.ordinal();
            event.fallbackBeat = 0;
            event.position = position;
            event.duration = 1;
            event.pitch = pitch;
        }

    }

    /**
     * Removes the first extra-input list event at this position, frees its beat in extraBeats and
     * reports whether one was found.
     */
    public boolean removeExtraInput(int position ) {
        boolean removed=false;
        int index=-1;
        int count =events.size();
        for (int i = 0; i <count; i++) {
            BeatEvent event =events.get(i);
            if (event.type == XSServiceEnums.ReportMarkType.EXTRA_INPUT.ordinal() && event.position == position) {
                extraBeats.remove(event.beat);
                touchedBeats.remove(event.position);
                index=i;
                break;
            }
        }
        if(index!=-1){
            removed=true;
            events.remove(index);
        }
        return removed;
    }

    /**
     * Returns the beatEvents marks first, in key order, then the list events in insertion order.
     * Only events with status -1 whose getBeat lies in the current range are included.
     */
    public List<BeatEvent> getActiveEvents() {
        List<BeatEvent> list = new ArrayList<>();
        int count =beatEvents.size();
        for (int i = 0; i < count; i++) {
            BeatEvent event = beatEvents.valueAt(i);
            if (event.status == -1 && isInRange(event.getBeat())) {
                list.add(event);
            }
        }
        count = events.size();
        for (int i = 0; i < count; i++) {
            BeatEvent event =events.get(i);
            if (event.status == -1 && isInRange(event.getBeat())) {
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Moves the range start and creates a START_NOTE list event. Events that fall outside the new
     * range stay stored, but getActiveEvents skips them.
     */
    public void setStartNote(int beat, int position) {
        startBeat=beat;
        startNote=createEvent(XSServiceEnums.ReportMarkType.START_NOTE, beat, 0, position, 0, 0);
    }

    /**
     * Timing marks go to the list, unlike the pitch marks, so one beat can carry several of them.
     */
    public void addSlowerThanBeat(int beat, int position, int dur) {
        if (beat < startBeat || beat > endBeat) {
            return;
        }
        createEvent(XSServiceEnums.ReportMarkType.SLOWER_THAN_BEAT, beat, 0, position, dur, 0);
        touchedBeats.add(position);
    }

    public void addFasterThanBeat(int beat, int position) {
        if (beat < startBeat || beat > endBeat) {
            return;
        }
        createEvent(XSServiceEnums.ReportMarkType.FASTER_THAN_BEAT, beat, 0, position, 0, 0);
        touchedBeats.add(position);
    }

    public boolean isMissingBeat(int beat) {
        return missingBeats.contains(beat);
    }

    /**
     * Counts over a half-open range: start 3 and end 6 checks beats 3, 4 and 5, and a start at or
     * above end gives 0.
     */
    public int countMissingBetween(int start, int end) {
        int count = 0;
        for (int i = start; i < end; i++) {
            if (missingBeats.contains(i)) {
                count++;
            }
        }
        return count;
    }

    public BeatEvent getStartNote() {
        return startNote;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Widens the range to include the beat and moves the matching note, so startNote or endNote
     * must exist when its side moves. A beat that becomes the new end is no longer counted as
     * missing.
     */
    public void extendRange(int beat, int position) {
        if (beat < startBeat) {
            startNote.beat = beat;
            startNote.position = position;
            startBeat = beat;
        }
        if (beat > endBeat) {
            endNote.beat = beat;
            endNote.position = position;
            if (missingBeats != null) {
                missingBeats.remove(beat);
            }
            endBeat = beat;
        }
    }

    public int getSevereCount() {
        return severePitchCount;
    }

    public int getTimingCount() {
        return timingCount;
    }

    public int getExtraInputCount() {
        return extraInputCount;
    }

    /**
     * Unlike the other counts, this one reads missingBeats live, so it reflects any trimming done
     * by trimEvents.
     */
    public int getMissingCount() {
        return missingBeats.size();
    }

    public int getCorrectionCount() {
        return correctionCount;
    }

    public int getMildPitchCount() {
        return mildPitchCount;
    }

    /**
     * Rewrites the positions, not the beats, of active events through beatRemap. A mapped value of
     * 0 or below, or no mapping (read as -1), leaves the position unchanged.
     */
    public void remapBeats() {
        int count =beatEvents.size();
        for (int i = 0; i < count; i++) {
            BeatEvent e =beatEvents.valueAt(i);
            if (e.status == -1) {
                int beat = beatRemap.get(e.position, -1);
                if (beat > 0) {
                    e.position = beat;
                }
            }
        }
        for (BeatEvent event : events) {
            if (event.status == -1) {
                int beat = beatRemap.get(event.position, -1);
                if (beat > 0) {
                    event.position = beat;
                }
            }
        }
    }

    /**
     * Recounts the marks of the active events and, unless keepMissing is set, trims trailing
     * missing beats off the end. The counters are zeroed first so that repeated calls don't
     * accumulate.
     */
    public void trimEvents(boolean keepMissing) {
        extraInputCount = 0;
        errorCount = 0;
        timingCount = 0;
        mildPitchCount = 0;
        severePitchCount = 0;
        correctionCount = 0;
        // This local shadows the field; the later steps use this.events for the full list.
        List<BeatEvent> events = getActiveEvents();
        int count = events.size();
        for (int i = 0; i < count; i++) {
            BeatEvent event = events.get(i);
            if (event.status != -2 && event.type != XSServiceEnums.ReportMarkType.MISSING_BEAT.ordinal()) {
                // A mark on a missing beat, matched by its beat or by a positive fallbackBeat, is
                // excluded instead of counted.
                if (missingBeats.contains(event.beat) || (event.fallbackBeat > 0 && missingBeats.contains(event.fallbackBeat))) {
                    event.status = -2;
                } else {
                    int type = event.type;
                    if (type == XSServiceEnums.ReportMarkType.EXTRA_INPUT.ordinal()) {
                        extraInputCount++;
                    } else if (type == XSServiceEnums.ReportMarkType.ERROR_INPUT.ordinal()) {
                        errorCount++;
                    } else if (type == 4 || type == 3) {
                        timingCount++;
                    } else if (type == XSServiceEnums.ReportMarkType.PITCH_HIGHER.ordinal() || type == XSServiceEnums.ReportMarkType.PITCH_LOWER.ordinal()) {
                        // For whole pitches the two ranges join into -49..49, so -40 or 49 is
                        // mild, while -50 or 50 is severe.
                        if ((event.pitch > -50 && event.pitch <= -30) || (event.pitch < 50 && event.pitch >= -30)) {
                            mildPitchCount++;
                        } else {
                            severePitchCount++;
                        }
                    } else if (type == XSServiceEnums.ReportMarkType.PITCH_DROP_TO_CORRECT.ordinal() || type == XSServiceEnums.ReportMarkType.PITCH_RISE_TO_CORRECT.ordinal()) {
                        correctionCount++;
                    }
                }
            }
        }
        if (keepMissing) {
            return;
        }
        // Drop missing beats that trail the end note and pull the end back before them
        List<Integer> missingList = new ArrayList<>(missingBeats);
        // Sorted highest first so that the walk starts next to the end note.
        missingList.sort(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Integer) o2).compareTo((Integer) o1);
            }
        });
        boolean found = false;
        int endBeatValue = endNote.getBeat();
        int size = missingList.size();
        for (int i = 0; i < size; i++) {
            int value = missingList.get(i);
            int diff = endBeatValue - value;
            // Each missing beat within 3 of the current end is absorbed. For example, with end 20
            // and missing beats {18, 15, 5}, 18 and 15 are removed, 5 stops the walk, and the end
            // becomes 14.
            if (diff >= 4) {
                break;
            }
            found = true;
            endBeatValue = value;
            missingBeats.remove(value);
        }
        // The new end sits one before the lowest absorbed missing beat.
        if (found) {
            endBeatValue--;
        }
        // Keeps the range from ending before it starts.
        if (endBeatValue < startNote.beat) {
            endBeatValue = startNote.beat;
        }
        endNote.beat = endBeatValue;
        endBeat = endBeatValue;
        // Every event past the new end, in both stores and whether active or not, is excluded.
        int eventCount = this.events.size();
        for (int i = 0; i < eventCount; i++) {
            BeatEvent event = this.events.get(i);
            if (event.getBeat() > endBeatValue) {
                event.status = -2;
            }
        }
        count = beatEvents.size();
        for (int i = 0; i < count; i++) {
            BeatEvent event =beatEvents.valueAt(i);
            if (event.getBeat() > endBeatValue) {
                event.status = -2;
            }
        }
    }

    /**
     * Drops missing-beat and extra-input list events along with their sets. touchedBeats is then
     * rebuilt from beatEvents positions only, so the positions of kept list events are not
     * restored.
     */
    public void clearTransientEvents() {
        List<BeatEvent> keep = new ArrayList<>();
        int count =events.size();
        for (int i = 0; i < count; i++) {
            BeatEvent e =events.get(i);
            if (e.type != XSServiceEnums.ReportMarkType.MISSING_BEAT.ordinal() && e.type != XSServiceEnums.ReportMarkType.EXTRA_INPUT.ordinal()) {
                keep.add(e);
            }
        }
        events.clear();
        events.addAll(keep);
        missingBeats.clear();
        extraBeats.clear();
        touchedBeats.clear();
        count =beatEvents.size();
        for (int i = 0; i < count; i++) {
            BeatEvent e =beatEvents.valueAt(i);
            touchedBeats.add(e.position);
        }
    }
}
