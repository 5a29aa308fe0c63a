// Stand-in for Tencent X5's WebChromeClient (the X5 SDK is not served here); WebView hands android.webkit's calls on to it.
package com.tencent.smtt.sdk;

import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

/** Hears a WebView's progress and full-screen requests. */
public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
    }

    public void onHideCustomView() {
    }
}
