/*
 * Lists the ChordLibrary chords in a fixed order, dominant7 first; entries are the same shared
 * instances, not copies.
 */
package com.zennolia.xsrmservice;

import java.util.ArrayList;
import java.util.List;

public class ChordList {

    public static List<ChordDefinition> chordList = new ArrayList<ChordDefinition>(){{
        add(ChordLibrary.dominant7);
        add(ChordLibrary.major7);
        add(ChordLibrary.minor7);
        add(ChordLibrary.major);
        add(ChordLibrary.minor);
    }};

}
