/*
 * Getters for tuning parameters; DefaultToneConfig answers each with a constant or a piecewise
 * function of the index.
 */
package com.zennolia.xsrmservice.pitch2;

public interface ToneConfig
{
    boolean isEnabled();
    int     getPartialCount();

    /**
     * 音阶最低编号
     * */
    int     getMinIndex(int quality);
    int     getPartialsPerNote(int quality);
    double  getThreshold();
    double  getMinDuration();
    double  getMaxFrequency();
}
