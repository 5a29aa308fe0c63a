/*
 * A note with a beat position and a length, sortable by beat.
 */
package com.zennolia.xsrmservice;

public class TimedNote implements  Comparable{
    public int beatIndex;
    public double durationBeats;
    public int noteIndex;
    public boolean isRest = false;
    public boolean isTied = false;


    @Override
    public int compareTo(Object o) {
        TimedNote aNote = (TimedNote)o;
        // Subtraction orders notes ascending by beatIndex; notes on the same beat compare as 0.
        return (beatIndex - aNote.beatIndex);
    }
}
