/*
 * A time paired with a value; NoteBank stores a peak's duration in pitch.
 */
package com.zennolia.xsrmservice;

public class NoteEvent {
    public long time;
    public double pitch;
}
