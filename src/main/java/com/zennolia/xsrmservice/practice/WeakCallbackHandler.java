/*
 * Handler that holds its ValueCallback2 only weakly, so a queued message does not keep the
 * callback alive, and passes arg1 to it for messages whose what is 18.
 */
package com.zennolia.xsrmservice.practice;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler
{
    private WeakReference<ValueCallback2> ref = null;

    public WeakCallbackHandler(ValueCallback2 callback)
    {
        ref = new WeakReference<ValueCallback2>(callback);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        if(msg.what == 18)
        {
            // If the callback has already been collected, the message is dropped.
            ValueCallback2 callback =  ref.get();
            if (callback != null)
                callback.accept2(msg.arg1);
        }
    }


}
