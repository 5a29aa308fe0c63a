/*
 * Holds three lists of beat events, named low, mid and high, with a group id.
 */
package com.zennolia.xsrmservice.route;

import java.util.ArrayList;
import java.util.List;

public class WindowGroups {
    public List<BeatEvent> lowItems = new ArrayList<>();
    public List<BeatEvent> midItems = new ArrayList<>();
    public List<BeatEvent> highItems = new ArrayList<>();
    public int groupId;
}
