// Stand-in for com.kingja.loadsir's Callback (LoadSir is not served here).
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.View;

/**
 * A state a loaded view can show (loading, error, empty...): its layout, and whether a tap on it
 * is handled here or asks for a reload. A subclass needs a no-argument constructor.
 */
public abstract class Callback {
    private View mRootView;

    /** The layout of this state. */
    protected abstract int onCreateView();

    /** True if this state handles a tap itself; false lets the tap ask for a reload. */
    protected boolean onReloadEvent(Context context, View view) {
        return false;
    }

    /** The state's view, made once; a tap on it reloads unless onReloadEvent takes it. */
    public View getRootView(Context context, final OnReloadListener listener) {
        if (mRootView == null) {
            final View view = View.inflate(context, onCreateView(), null);
            view.setOnClickListener(v -> {
                if (!onReloadEvent(v.getContext(), view) && listener != null) {
                    listener.onReload(view);
                }
            });
            mRootView = view;
        }
        return mRootView;
    }

    public interface OnReloadListener {
        void onReload(View v);
    }
}
