// Stand-in for Tencent X5's GeolocationPermissions (the X5 SDK is not served here); android.webkit's does the work.
package com.tencent.smtt.sdk;

/** The location permissions the pages were given. */
public class GeolocationPermissions {
    private static final GeolocationPermissions INSTANCE = new GeolocationPermissions();

    public static GeolocationPermissions getInstance() {
        return INSTANCE;
    }

    public void clearAll() {
        android.webkit.GeolocationPermissions.getInstance().clearAll();
    }
}
