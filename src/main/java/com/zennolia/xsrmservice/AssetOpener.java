/*
 * Opens bundled assets by name through a weakly held Context, returning null when the Context has
 * been collected or opening throws.
 */
package com.zennolia.xsrmservice;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AssetOpener {
    /**
     * Weak, so this opener never keeps the Context alive by itself.
     */
    private WeakReference<Context> contextRef;

    public AssetOpener(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public InputStream openAsset(String name) {
        InputStream inputStream = null;
        try {
            Context context = contextRef.get();
            if (context != null) {
                inputStream = context.getAssets().open(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }
}
