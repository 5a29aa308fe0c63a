/*
 * Mutable record of a track width and its list of NoteHead items.
 */
package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.List;

public class Track {          
    public double width;
    public List<NoteHead> items = new ArrayList<>();  
}
