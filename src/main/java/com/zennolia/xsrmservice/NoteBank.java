/*
 * Keeps one note bucket, one time and one integer value for each of 88 indexes, and groups session
 * peaks into runs of NoteEvents. addNotes appends one event per peak to the bucket at the peak's
 * index, and restarts that bucket after a long gap or a large rise; each restart also clears the
 * active flag that TempoMatcher sets. Peak indexes, and the indexes given to setEntry, hasValue
 * and hasTime, must lie in 0..87.
 */
package com.zennolia.xsrmservice;

import java.util.ArrayList;
import java.util.List;

public class NoteBank {
    NoteBucket[] buckets = new NoteBucket[88];
    long[] times = new long[88];
    int[] values = new int[88];

    public NoteBank()
    {
        for(int i=0; i<88; i++)
        {
            NoteBucket bucket = new NoteBucket();
            buckets[i] = bucket;
        }
    }

    public List<NoteEvent> getNotes(int pitch)
    {
        if(pitch >= 0 && pitch < 88)
        {
            return buckets[pitch].notes;
        }
        // Out-of-range pitches give null instead of throwing.
        return null;
    }

    public static class NoteBucket
    {
        public boolean active = false;
        List<NoteEvent> notes = new ArrayList<NoteEvent>();

        public void clear()
        {
            active = false;
            notes.clear();
        }
    }

    public void clear()
    {
        for(int i=0; i<88; i++)
        {
            buckets[i].clear();
            times[i] = 0;
            // After clear, every value is -1, so hasValue(i, -1) holds until setEntry runs; before
            // any clear, values are 0.
            values[i] = -1;
        }
    }

    public void setEntry(int index, long time, int value)
    {
        times[index] = time;
        values[index] = value;
    }

    public boolean hasValue(int index, int value)
    {
        if(values[index] == value)
            return true;
        return false;
    }

    public boolean hasTime(int index, long time)
    {
        return (times[index] == time);
    }

    public boolean addNotes(SessionData e)
    {
        boolean changed = false;
        int count = e.peaks.size();
        for(int i=0; i<count; i++)
        {
            PeakInfo peak = e.peaks.get(i);
            int index = peak.index;
            NoteBucket bucket = buckets[index];
            List<NoteEvent> notes = bucket.notes;

            if(notes.isEmpty())
            {
                // Resets any leftover active flag before the first event is added.
                bucket.clear();
                NoteEvent ne = new NoteEvent();
                ne.time = e.startTick;
                ne.pitch = peak.duration;
                notes.add(ne);
                changed = true;
            }
            else
            {
                NoteEvent ne = notes.get(notes.size()-1);

                boolean bNew = false;
                // A gap of more than 43 ticks always starts a new run.
                if(e.startTick - ne.time > 43)
                    bNew = true;

                if(!bNew)
                {
                    double thre = 0.3;
                    // The threshold follows the peak's list position i, not its bucket index.
                    if(i < 27) thre = 0.4;
                    else if(i < 39) thre = 0.3;
                    else if(i < 51) thre = 0.2;
                    else  thre = 0.1;

                    // Only a rise counts: 100 followed by 135 gives 0.35, which starts a new run
                    // when i is 30; a fall gives a negative ratio.
                    if( (peak.duration - ne.pitch) / ne.pitch >= thre)
                        bNew = true;
                }

                if(bNew)
                {
                    // Drops the old run and the active flag, so TempoMatcher can match this bucket
                    // again.
                    bucket.clear();
                    NoteEvent event = new NoteEvent();
                    event.time = e.startTick;
                    event.pitch = peak.duration;
                    notes.add(event);
                    changed = true;
                }
                else
                {
                    NoteEvent event = new NoteEvent();
                    event.time = e.startTick;
                    event.pitch = peak.duration;
                    notes.add(event);
                }
            }
        }

        return changed;
    }
}
