package com.zennolia.xsrmservice.route;

/**
 * How ScoreView walks the notes of a piece with repeat and jump marks. Pass 1 ends after
 * stopMeasure; pass 2 may start again at restartMeasure, jumps from jumpMeasure to jumpTarget and
 * ends after endMeasure. A measure of -1 is unset.
 */
public class SelectionRule {
    public boolean active;
    public boolean secondPass;
    public int pass = 1;
    public int stopMeasure = -1;
    public int endMeasure = -1;
    public int jumpMeasure = -1;
    public int jumpTarget = -1;
    public int restartMeasure = -1;
}
