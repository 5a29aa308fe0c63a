/*
 * Mutable record linking a glyph series with duration, pitch and offset.
 */
package com.zennolia.xsrmservice.chart;

public class NoteHead {           
    public DataSeries glyph;        
    public int duration;
    public int pitch;
    public double offset;
}
