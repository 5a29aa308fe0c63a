/*
 * Empty marker interface with no members.
 */
package com.zennolia.xsrmservice.audio;

public interface SampleMarker {
}
