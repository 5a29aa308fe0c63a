/*
 * A SequenceAligner.Callback2 that only stores the aligner it was built with.
 */
package com.zennolia.xsrmservice;

class EventForwarder implements SequenceAligner.Callback2 {
    final SequenceAligner owner;

    EventForwarder(SequenceAligner aligner) {
        this.owner = aligner;
    }
}
