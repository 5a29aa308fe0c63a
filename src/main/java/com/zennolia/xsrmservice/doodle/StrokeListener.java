/*
 * Callback that DoodleManagerImpl.submit hands each submitted stroke to.
 */
package com.zennolia.xsrmservice.doodle;

public interface StrokeListener {
    void onStroke(DoodleStroke statrokeData);
}
