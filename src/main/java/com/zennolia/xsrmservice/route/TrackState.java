/*
 * Holds a track with its generation result, which starts as NOT_GENERATED, and whether it is
 * attached.
 */
package com.zennolia.xsrmservice.route;

import com.zennolia.xsrmservice.XSServiceEnums;

public class TrackState {
    public XSServiceEnums.GenerationResult status = XSServiceEnums.GenerationResult.NOT_GENERATED;
    public boolean attached = false;
    public Track track = null;
}
