// Stand-in for com.kingja.loadsir's LoadService (LoadSir is not served here).
package com.kingja.loadsir.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.callback.SuccessCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Switches a registered view between its loaded content and the app's load states. */
public class LoadService<T> {
    private final FrameLayout mFrame;
    private final View mContent;
    private final List<Class<? extends Callback>> mCallbacks;
    private final Callback.OnReloadListener mOnReloadListener;
    private final Map<Class<? extends Callback>, Callback> mMade = new HashMap<>();
    private Class<? extends Callback> mCurrent;

    LoadService(FrameLayout frame, View content, List<Class<? extends Callback>> callbacks,
            Callback.OnReloadListener onReloadListener) {
        mFrame = frame;
        mContent = content;
        mCallbacks = callbacks;
        mOnReloadListener = onReloadListener;
    }

    public void showSuccess() {
        showCallback(SuccessCallback.class);
    }

    /** Shows the state {@code callback} (one added to LoadSir), or the content for SuccessCallback. */
    public void showCallback(Class<? extends Callback> callback) {
        boolean success = callback == SuccessCallback.class;
        if (!success && !mCallbacks.contains(callback)) {
            throw new IllegalArgumentException("The Callback (" + callback.getSimpleName() + ") is not added to LoadSir");
        }
        if (mCurrent != null && mCurrent != SuccessCallback.class) {
            mFrame.removeView(mMade.get(mCurrent).getRootView(mFrame.getContext(), mOnReloadListener));
        }
        mContent.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
        if (!success) {
            mFrame.addView(made(callback).getRootView(mFrame.getContext(), mOnReloadListener),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mCurrent = callback;
    }

    private Callback made(Class<? extends Callback> callback) {
        Callback made = mMade.get(callback);
        if (made == null) {
            try {
                made = callback.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(callback.getName() + " needs a no-argument constructor", e);
            }
            mMade.put(callback, made);
        }
        return made;
    }
}
