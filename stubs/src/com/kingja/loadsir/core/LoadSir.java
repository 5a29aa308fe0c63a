// Stand-in for com.kingja.loadsir's LoadSir (LoadSir is not served here).
package com.kingja.loadsir.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.callback.SuccessCallback;

import java.util.ArrayList;
import java.util.List;

/** Holds the app's load states; register puts a view under their control. */
public class LoadSir {
    private static volatile LoadSir sDefault = new LoadSir(new Builder());

    private final List<Class<? extends Callback>> mCallbacks;
    private final Class<? extends Callback> mDefaultCallback;

    private LoadSir(Builder builder) {
        mCallbacks = builder.mCallbacks;
        mDefaultCallback = builder.mDefaultCallback;
    }

    public static LoadSir getDefault() {
        return sDefault;
    }

    public static Builder beginBuilder() {
        return new Builder();
    }

    /**
     * Wraps {@code target} in a frame that takes its place in its parent, and shows the default
     * state in it.
     */
    public LoadService<Object> register(View target, Callback.OnReloadListener onReloadListener) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout frame = new FrameLayout(target.getContext());
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeViewAt(index);
            parent.addView(frame, index, params);
        }
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LoadService<Object> service = new LoadService<>(frame, target, mCallbacks, onReloadListener);
        service.showCallback(mDefaultCallback);
        return service;
    }

    public static class Builder {
        private final List<Class<? extends Callback>> mCallbacks = new ArrayList<>();
        private Class<? extends Callback> mDefaultCallback = SuccessCallback.class;

        public Builder addCallback(Callback callback) {
            mCallbacks.add(callback.getClass());
            return this;
        }

        public Builder setDefaultCallback(Class<? extends Callback> defaultCallback) {
            mDefaultCallback = defaultCallback;
            return this;
        }

        /** Makes these the states of every view registered from now on. */
        public void commit() {
            sDefault = new LoadSir(this);
        }
    }
}
