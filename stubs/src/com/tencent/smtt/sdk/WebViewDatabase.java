// Stand-in for Tencent X5's WebViewDatabase (the X5 SDK is not served here); android.webkit's does the work.
package com.tencent.smtt.sdk;

import android.content.Context;

/** The saved form data and passwords of the pages. */
public class WebViewDatabase {
    private final android.webkit.WebViewDatabase mDatabase;

    private WebViewDatabase(android.webkit.WebViewDatabase database) {
        mDatabase = database;
    }

    public static WebViewDatabase getInstance(Context context) {
        return new WebViewDatabase(android.webkit.WebViewDatabase.getInstance(context));
    }

    @SuppressWarnings("deprecation")
    public void clearUsernamePassword() {
        mDatabase.clearUsernamePassword();
    }

    public void clearHttpAuthUsernamePassword() {
        mDatabase.clearHttpAuthUsernamePassword();
    }

    @SuppressWarnings("deprecation")
    public void clearFormData() {
        mDatabase.clearFormData();
    }
}
