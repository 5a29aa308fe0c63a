/*
 * Plain record of an index range with a correctness flag and beat and pitch offsets.
 */
package com.zennolia.xsrmservice;

public class XSEchoMark {
    public int    startIndex;
    public int    endIndex;
    public boolean isCorrect;
    public int    beatOffset;
    public int    pitchOffset;
}
