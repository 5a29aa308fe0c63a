/*
 * Adapts a listener to Kotlin's no-argument function type: invoke passes the source id fixed at
 * construction to the listener and returns the Unit it gives back.
 */
package com.sysavan.biggerteaching.generated.callback;

public final class Function0 implements kotlin.jvm.functions.Function0 {
    final Function0.Listener mListener;
    final int mSourceId;
    public Function0(Function0.Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }
    @Override
    public kotlin.Unit invoke() {
        return mListener._internalCallbackInvoke(mSourceId );
    }
    public interface Listener {
        kotlin.Unit _internalCallbackInvoke(int sourceId 
        );
    }
}
