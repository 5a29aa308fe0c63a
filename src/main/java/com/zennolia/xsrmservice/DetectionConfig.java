/*
 * Holds detection and playback settings as mutable public fields with no logic of its own.
 * Durations default to 1000 and 72000 ms, filtering and noise default on, gain offset to 0, scale
 * and tempo ratio to 1.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.route.Sample2;

import java.util.List;

public class DetectionConfig {
    public double threshold;
    public int startOffset;
    public int endOffset;
    public int frameCount;
    public boolean verbose;
    public List<Sample2> noteResults;
    public boolean autoStop;
    public int minDurationMs = 1000;
    public int maxDurationMs = 72000;
    /**
     * Always a two-element array unless a caller replaces it.
     */
    public int[] bufferSizes = new int[2];
    public double minLevel;
    public String outputPath;
    public boolean enableFilter = true;
    public double maxLevel;
    public boolean enableNoise = true;
    public double gainOffset = 0;
    public float scaleFactor = 1;
    public double tempoRatio = 1.0;
    // playback options the practice screens set (PracticePage.applyTempo, MusicPerformAIView's replay buffer)
    public boolean repeat;
    public boolean muted;
    public boolean seekable;
    public int bufferMs;
    public boolean autoPlay;
    public double bufferSeconds;

}
