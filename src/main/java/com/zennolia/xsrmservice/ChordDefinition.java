package com.zennolia.xsrmservice;

public class ChordDefinition {
    /**
     * Each digit is the semitone step to the next chord tone, e.g. "43" is root, major third,
     * fifth.
     */
    public String pattern;
    public String suffix;  // text appended after the root, like "maj7"
}
