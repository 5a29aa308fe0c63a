/*
 * Holds one mark on a beat with its type ordinal, position, duration and pitch; BeatTrack sets
 * status to -2 to exclude it from its results.
 */
package com.zennolia.xsrmservice.route;

import java.util.Set;

public class  BeatEvent {
    public int type;

    public int beat;
    public int status=-1;

    public int fallbackBeat=-1;


    public int position=-1;
    public int duration=0;
    public int pitch=0;

    public Set<Integer> linkedBeats;
    public Set<Integer> linkedPositions;
    public BeatEvent(){

    }
    /**
     * Returns fallbackBeat instead when beat is -1.
     */
    public int getBeat(){

        return beat==-1?fallbackBeat:beat;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
