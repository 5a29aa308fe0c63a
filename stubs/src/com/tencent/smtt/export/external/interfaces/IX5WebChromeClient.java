// Stand-in for Tencent X5's IX5WebChromeClient (the X5 SDK is not served here).
package com.tencent.smtt.export.external.interfaces;

/** Holds the callback of a custom (full-screen) view. */
public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
