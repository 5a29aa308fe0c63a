/*
 * A listener interface with no methods; ProcessorAdapter implements it.
 */
package com.zennolia.xsrmservice;

public interface ProcessorListener {
}
