/*
 * Holds one span from startTick to endTick with its link states, beat events, boundaries and
 * owning session.
 */
package com.zennolia.xsrmservice.route;

import java.util.ArrayList;
import java.util.List;

public class Lap {
    public int count;
    public int startTick;
    public int endTick;
    public List<LinkState> strokes = new ArrayList<>();
    public List<BeatEvent> points = new ArrayList<>();
    public List<LinkState> boundaries;
    public Session session;
}
