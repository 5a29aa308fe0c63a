/*
 * Plain holder of integer event fields; toString falls back to Object's default.
 */
package com.zennolia.xsrmservice.tracking;

public class Event {
    public int position;
    public int level;
    public int index;
    public int weight;
    public int kind;

    @Override
    public String toString() {
        return super.toString();

    }
}
