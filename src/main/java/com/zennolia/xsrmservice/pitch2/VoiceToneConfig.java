package com.zennolia.xsrmservice.pitch2;

/**
 * The narrow single-partial config of the voice path (SegmentPipeline): up to 2000 Hz.
 */
public class VoiceToneConfig implements ToneConfig
{

    @Override
    public int getPartialCount() {
        return 1;
    }

    @Override
    public int getPartialsPerNote(int quality) {
        return 8;
    }

    @Override
    public double getMaxFrequency() {
        return 2000;
    }

    /**
     * Ignores its argument and always returns 0.
     */
    @Override
    public int getMinIndex(int index )
    {
        return 0;
    }

    /**
     * Always reports disabled. The other values are fixed constants.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public double getThreshold() {
        return 1271.3557132311544;
    }

    @Override
    public double getMinDuration() {
        return 60.40795601162838;
    }
}
