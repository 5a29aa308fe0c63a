// Stand-in for libGDX's AndroidFragmentApplication (libGDX's Android backend needs OpenGL and native code: a plain stand-in lets the app run).
package com.badlogic.gdx.backends.android;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.ApplicationListener;

/**
 * A fragment hosting a libGDX application. This stand-in draws nothing: the application's view is
 * a blank View, and the listener hears create, resize, pause, resume and dispose, but no render.
 */
public class AndroidFragmentApplication extends Fragment {
    private ApplicationListener mListener;

    /** The view the fragment returns from onCreateView; the listener is created at once. */
    public View initializeForView(ApplicationListener listener) {
        mListener = listener;
        View view = new View(requireContext());
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                listener.resize(right - left, bottom - top));
        listener.create();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.resume();
        }
    }

    @Override
    public void onPause() {
        if (mListener != null) {
            mListener.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mListener != null) {
            mListener.dispose();
        }
        super.onDestroy();
    }

    /** The activity hosting the fragment: asked to leave when the application exits. */
    public interface Callbacks {
        void exit();
    }
}
