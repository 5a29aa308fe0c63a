package com.zennolia.xsrmservice.pitch;

import com.zennolia.xsrmservice.route.Marker;
import com.zennolia.xsrmservice.route.NoteCache;

/** Callback interface for note tracking events emitted by {@link PitchTracker}. */
public interface TrackListener {

    /** Called with each new marker when the tracker does not merge markers itself. */
    void onTrackReady(Marker marker);

    /** Called when a completed note segment is handed over. */
    void onSegmentReady(NoteCache cache);

    /** Called when a segment's notes step or jump too irregularly. */
    void onReset();
}
