/*
 * Holds a BgParams list, null until set, and an int d.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

public class BgConfig {
    public List<BgParams> p;
    public int d;
}
