/*
 * Runs on its Looper's thread and turns messages into calls on the current AudioProcessor: message
 * 0 with a Sample2 queues the buffer through onStart, and message 2 with a Sample2 marks it as the
 * last buffer. setProcessor swaps the target for later messages.
 */
package com.zennolia.xsrmservice.recording;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennolia.xsrmservice.route.Sample2;

// ---------------------------------------------------------------
// Handler that passes incoming audio buffers to the processor thread
// ---------------------------------------------------------------
public class EventHandler extends Handler {
    private AudioProcessor processor;
    public EventHandler(AudioProcessor processor) {
        this.processor = processor;
    }
    public void setProcessor(AudioProcessor processor) { this.processor = processor; }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Other codes are ignored; an object that is not a Sample2 is logged for message 0 and
        // skipped silently for message 2.
        switch (msg.what) {
            case 0: {                                     // incoming buffer
                Object obj = msg.obj;
                if (obj instanceof Sample2) {
                    Sample2 audioBuffer = (Sample2)obj;
                    processor.onStart(audioBuffer);
                }
                else Log.e("XSRMService", "Incorrect type of message has been sent.");
                break;
            }
            case 2: {                                     // last buffer
                Object obj = msg.obj;
                if (obj instanceof Sample2) {
                    Sample2 audioBuffer = (Sample2)obj;
                    processor.markLastBuffer(audioBuffer);
                }
                break;
            }
        }
    }


}
