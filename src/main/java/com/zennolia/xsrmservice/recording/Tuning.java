package com.zennolia.xsrmservice.recording;

/**
 * Scale factors of the detection thresholds, shared by the whole engine; 1.0 keeps the built-in
 * values.
 */
public class Tuning {
    /** Onset energy threshold (OnsetDetector). */
    public static double thresholdScale = 1.0;
    /** Flux and level peak thresholds (AudioProcessor). */
    public static double sensitivity = 1.0;
    /** Partial and peak levels (PitchDetector). */
    public static double levelScale = 1.0;
    /** Minimum pitch strength (PitchTracker). */
    public static double strengthThreshold = 1.0;
    /** Minimum note duration of a recognised key. */
    public static double ratio = 1.0;
    /** Unit of the energy a played note adds. */
    public static double energyUnit = 1.0;
}
