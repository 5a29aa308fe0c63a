// Stand-in for libGDX's AndroidFragmentApplication (libGDX's Android backend needs OpenGL and native code: a plain stand-in lets the app run).
package com.badlogic.gdx.backends.android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.ApplicationListener;

/**
 * A fragment hosting a libGDX application. This stand-in has no graphics: the application's view
 * is a blank View; the listener hears create, resize, pause, resume and dispose, and render about
 * 60 times a second while the fragment is resumed.
 */
public class AndroidFragmentApplication extends Fragment {
    private static final long FRAME_MS = 16;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            mListener.render();
            mHandler.postDelayed(this, FRAME_MS);
        }
    };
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
            mHandler.postDelayed(mFrame, FRAME_MS);
        }
    }

    @Override
    public void onPause() {
        if (mListener != null) {
            mHandler.removeCallbacks(mFrame);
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
