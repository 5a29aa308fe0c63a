/*
 * Checks played onsets against a set of expected keys and colors each key's chart series. reset
 * refills pendingKeys from the keys of onsetMarkers and clears every series flag, so it must run
 * before matching. matchOnsets removes each pending key whose NoteBank bucket starts within 175 of
 * the expected time, marks that bucket active and colors its series, classing large deviations as
 * faster or slower. highlightPending then colors the keys still pending as missed.
 */
package com.zennolia.xsrmservice;

import android.graphics.Color;
import android.util.SparseArray;

import com.zennolia.xsrmservice.chart.SeriesList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TempoMatcher
{
    /**
     * A series per key; these keys are the ones that reset makes pending.
     */
    public SparseArray<SeriesList> onsetMarkers = new SparseArray<SeriesList>();
    public Set<Integer> pendingKeys = new HashSet<Integer>();
    public SparseArray<SeriesList> secondaryMarkers = new SparseArray<SeriesList>();
    public int count = 0;
    /**
     * Added to thres when measuring how far a note lies from its expected time.
     */
    public double expectedOffset = 0.0;
    /**
     * The largest normalized early or late deviation above 0.6 since the last reset.
     */
    public double peakDeviation = 0.0;
    /**
     * Set to !error by matchOnsets; it picks the miss color in highlightPending.
     */
    public boolean alternate;

    static int matchColorA = Color.rgb(34, 177, 76);
    static int matchColorB = Color.rgb(34, 177, 76);
    static int missColorA = Color.rgb(237, 28, 36);
    static int missColorB = Color.rgb(237, 28, 36);

    /**
     * Matches note onsets to the pending expected keys.
     * @return true if nothing was pending or at least one pending key was matched
     */
    public boolean matchOnsets(SessionData e, NoteBank notebank, long thres, boolean error)
    {
        if(pendingKeys.size() == 0) return true; // all matched

        boolean matched = false;
        int count = e.peaks.size();
        for(int i=0; i<count; i++)
        {
            PeakInfo peak = e.peaks.get(i);
            int index = peak.index;
            NoteBank.NoteBucket bucket = notebank.buckets[index];
            // Active buckets are already matched and stay skipped until NoteBank restarts them.
            if(bucket.active) continue; // already matched

            List<NoteEvent> notes = bucket.notes;

            long time = 0;
            // An empty bucket uses time 0.
            if(!notes.isEmpty()) // this bucket already has notes
            {
                NoteEvent ne = notes.get(0);
                time = ne.time;
            }

            // A first note at 1200, with thres 1000 and offset 0, gives 200, which is outside the
            // window.
            double diff = time - thres - expectedOffset; // positive value means note is later than time

            boolean hit = false;
            if(diff >= -175.0 && diff <= 175.0)
            {
                // remove returns true only for a still-pending key, so a note at an unexpected
                // index is not a hit.
                if( (hit = pendingKeys.remove(index)) )
                {
                    XSServiceEnums.ReportMarkType markType = XSServiceEnums.ReportMarkType.MATCHED;
                    int mc = matchColorA;

                    if(diff < -80.0)
                    {
                        // Scaled so that -175 gives 1.0: diff -150 gives 0.74, above 0.6, so it
                        // counts as faster, while anything from -137 to -80 stays matched.
                        double ddiff = (diff + 80.0) / -95.0;
                        if(ddiff > 0.6)
                        {
                            if(ddiff > peakDeviation) peakDeviation = ddiff;
                            mc = matchColorB;
                            markType = XSServiceEnums.ReportMarkType.FASTER_THAN_BEAT;
                            String msg = "Tempo: faster: " + String.valueOf(diff);
                        }
                    }
                    else if(diff > 80.0)
                    {
                        // The mirror case: only a diff above 137 counts as slower.
                        double ddiff = (diff - 80.0) / 95.0;
                        if(ddiff > 0.6)
                        {
                            if(ddiff > peakDeviation) peakDeviation = ddiff;
                            mc = matchColorB;
                            markType = XSServiceEnums.ReportMarkType.SLOWER_THAN_BEAT;
                            String msg = "Tempo: slower: " + String.valueOf(diff);
                        }
                    }

                    SeriesList series = onsetMarkers.get(index);
                    // Keys made pending by reset come from onsetMarkers, so their series exists.
                    series.setGroupFlag(true, mc);

                    bucket.active = true;
                }
            }

            // Once any peak hits, matched stays true.
            if(matched || hit)
            {
                matched = true;
            }
        }

        alternate = !error;

        return matched;
    }

    public boolean hasPending()
    {
        return (pendingKeys.size() > 0);
    }

    public boolean anyActive()
    {
        if(secondaryMarkers.size() == 0) return false;
        boolean active = false;
        int count = secondaryMarkers.size();
        for(int i=0; i<count; i++)
        {
            SeriesList series = secondaryMarkers.valueAt(i);
            // There is no early exit, so syncParents runs on every secondary series.
            if(series.syncParents())
            {
                active = true;
            }
        }
        return active;
    }

    public void reset()
    {
        // Clearing first drops any keys no longer present in onsetMarkers.
        pendingKeys.clear();
        int count = onsetMarkers.size();
        for(int i=0; i<count; i++)
        {
            int key = onsetMarkers.keyAt(i);
            pendingKeys.add(key);
            SeriesList series = onsetMarkers.valueAt(i);
            series.resetFlags();
        }
        count = secondaryMarkers.size();
        for(int i=0; i<count; i++)
        {
            SeriesList series = secondaryMarkers.valueAt(i);
            series.resetFlags();
        }
        peakDeviation = 0.0;
        alternate = false;
    }

    public boolean highlightPending()
    {
        boolean highlighted = false;
        if(pendingKeys.size() > 0)
        {
            // Every still-pending key is colored; an empty set returns false.
            for(int key : pendingKeys)
            {
                SeriesList series = onsetMarkers.get(key);
                series.setGroupFlag(true, alternate ? missColorA : missColorB);
                highlighted = true;
            }
        }
        return highlighted;
    }
}
