/*
 * Callbacks given a Sample2 segment when it starts and when it ends.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.route.Sample2;

public interface SegmentListener {
    void onStart(Sample2 segment);

    void onEnd(Sample2 segment);
}
