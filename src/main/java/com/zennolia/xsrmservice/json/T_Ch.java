/*
 * Holds a string k and a double t, both unset by default.
 */
package com.zennolia.xsrmservice.json;

public class T_Ch {

    public String k;

    public double t;
}
