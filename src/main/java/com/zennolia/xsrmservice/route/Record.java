/*
 * Plain holder for a positioned, labelled span with a depth, kind, summary and link-state entries.
 */
package com.zennolia.xsrmservice.route;

import java.util.ArrayList;
import java.util.List;

public class Record {
    public int depth;
    public int startPos;
    public int endPos;
    public int kind;
    public String label;
    public Summary summary;
    public List<LinkState> entries = new ArrayList<>();
}
