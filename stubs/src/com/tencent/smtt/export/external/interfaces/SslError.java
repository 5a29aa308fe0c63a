// Stand-in for Tencent X5's SslError (the X5 SDK is not served here).
package com.tencent.smtt.export.external.interfaces;

/** An SSL error of a page load. */
public interface SslError {
}
