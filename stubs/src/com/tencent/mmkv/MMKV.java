// Stand-in for com.tencent:mmkv (its native library cannot load on the JVM): the store is kept in SharedPreferences.
package com.tencent.mmkv;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** A key-value store per id; values live in SharedPreferences named "mmkv_<id>". */
public class MMKV {
    private static String sRootDir;

    private final SharedPreferences mPreferences;

    private MMKV(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /** Must be called (by the application, at start) before any store is opened. */
    public static String initialize(String rootDir) {
        sRootDir = rootDir;
        return rootDir;
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (sRootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        Application application = ActivityThread.currentApplication();
        return new MMKV(application.getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public String decodeString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void removeValueForKey(String key) {
        mPreferences.edit().remove(key).commit();
    }
}
