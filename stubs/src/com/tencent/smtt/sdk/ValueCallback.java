// Stand-in for Tencent X5's ValueCallback (the X5 SDK is not served here).
package com.tencent.smtt.sdk;

/** Receives a value later. */
public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
