/*
 * Callback pair that reports a validation outcome as content or as a message.
 */
package com.zennolia.xsrmservice;

public interface XSValidateListener {
    void onSuccess(String content);
    void onFailure(String message);
}
