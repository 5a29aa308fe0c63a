/*
 * A callback that takes one int value through its single method, accept2.
 */
package com.zennolia.xsrmservice.practice;

public interface ValueCallback2 {
    void accept2(int value);
}
