/*
 * Adds an int resultData and a long timestamp to NormalResult's fields.
 */
package com.zennolia.xsrmservice.network;

public class ValidateResult extends NormalResult {
    public int resultData;
    public long timestamp;
}
