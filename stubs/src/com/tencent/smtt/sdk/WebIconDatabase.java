// Stand-in for Tencent X5's WebIconDatabase (the X5 SDK is not served here); android.webkit's does the work.
package com.tencent.smtt.sdk;

/** The pages' icons. */
public class WebIconDatabase {
    private static final WebIconDatabase INSTANCE = new WebIconDatabase();

    public static WebIconDatabase getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation")
    public void removeAllIcons() {
        android.webkit.WebIconDatabase.getInstance().removeAllIcons();
    }
}
