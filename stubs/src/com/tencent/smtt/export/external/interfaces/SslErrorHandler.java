// Stand-in for Tencent X5's SslErrorHandler (the X5 SDK is not served here).
package com.tencent.smtt.export.external.interfaces;

/** Decides whether a load with an SSL error goes on. */
public interface SslErrorHandler {
    void cancel();
}
