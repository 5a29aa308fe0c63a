// Stand-in for Tencent X5's WebStorage (the X5 SDK is not served here); android.webkit's does the work.
package com.tencent.smtt.sdk;

/** The web pages' storage. */
public class WebStorage {
    private static final WebStorage INSTANCE = new WebStorage();

    public static WebStorage getInstance() {
        return INSTANCE;
    }

    public void deleteAllData() {
        android.webkit.WebStorage.getInstance().deleteAllData();
    }
}
