package com.zennolia.xsrmservice.route;

/**
 * The start and end indices stay -1 until assigned, and visited starts false.
 */
public class Slot {
    public Track route = null;
    public int rank;
    public int startIndex = -1;
    public int endIndex = -1;
    public boolean visited = false;
}
