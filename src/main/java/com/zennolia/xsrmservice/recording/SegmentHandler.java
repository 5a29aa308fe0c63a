/*
 * Forwards messages to an AudioSyncThread on this handler's Looper thread: message 0 with a
 * Sample2 goes to queueInput, and message 2 with a Sample2 goes to markEndBuffer. Other codes, and
 * objects of other types, are dropped without notice. setListener must be called before the first
 * message, since the listener is used without a null check.
 */
package com.zennolia.xsrmservice.recording;

import android.os.Handler;
import android.os.Message;

import com.zennolia.xsrmservice.route.Sample2;

public class SegmentHandler extends Handler {
    private AudioSyncThread listener;
    public void setListener(AudioSyncThread listener) {
        this.listener = listener;
    }
    public SegmentHandler() {
    }
    @Override public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0: {
                Object obj = msg.obj;
                if (obj instanceof Sample2) {
                    Sample2 segment = (Sample2)obj;
                    listener.queueInput(segment);
                }
                break;
            }
            case 2: {
                Object obj = msg.obj;
                if (obj instanceof Sample2) {
                    Sample2 audioBuffer = (Sample2)obj;
                    listener.markEndBuffer(audioBuffer);
                }
                break;
            }
        }
    }
}
