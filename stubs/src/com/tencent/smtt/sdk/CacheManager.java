// Stand-in for Tencent X5's CacheManager (the X5 SDK is not served here).
package com.tencent.smtt.sdk;

import java.io.File;

/** The X5 core's cache folder; android.webkit keeps none the app may clear, so there is none. */
public class CacheManager {
    public static File getCacheFileBaseDir() {
        return null;
    }
}
