/*
 * Plain holder tying a Track to a frame range and coverage flag.
 */
package com.zennolia.xsrmservice.route;

public class Slot {
    public Track track = null;
    public int diagonal;
    public int startFrame = -1;
    public int endFrame = -1;
    public boolean covered = false;
}
