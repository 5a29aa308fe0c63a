/*
 * A ProcessorListener that only holds its PracticeEngine2.
 */
package com.zennolia.xsrmservice;

class ProcessorAdapter implements ProcessorListener {
    final PracticeEngine2 owner;

    ProcessorAdapter(PracticeEngine2 engine) {
        this.owner = engine;
    }
}
