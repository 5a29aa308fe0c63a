/*
 * Callback for a finished recording; the default body does nothing.
 */
package com.zennolia.xsrmservice;

public interface XSRMServiceAppDelegate {
    default void onRecordingReady(long m_Id, String audioUrl, String midiStr) {};
}
