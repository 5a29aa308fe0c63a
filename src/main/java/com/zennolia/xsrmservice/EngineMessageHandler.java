/*
 * Routes engine messages by their what code to a weakly held PracticeEngine2, either to one of its
 * methods or to its listener. Each case first resolves the weak reference and does nothing if the
 * engine has been collected. Most cases also check the payload type before casting, so a message
 * with an unexpected object is dropped. The timing and detection cases unpack a Measurement2 into
 * plain values before calling the listener.
 */
package com.zennolia.xsrmservice;

import android.os.Handler;
import android.os.Message;

import com.zennolia.xsrmservice.recording.Segment;
import com.zennolia.xsrmservice.route.Measurement2;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.Sample2;

import java.lang.ref.WeakReference;

/**
 * Dispatches engine messages, on the handler's thread, to the engine and its {@link PracticeListener}.
 */
public class EngineMessageHandler extends Handler {
    /**
     * The handler does not keep the engine reachable; once the engine is collected, every message
     * is ignored.
     */
    private WeakReference<PracticeEngine2> engineRef;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0 -> {
                if (msg.obj instanceof Segment) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) e.onSegment((Segment) msg.obj);
                }
            }
            case 1 -> {
                if (msg.obj instanceof Long) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) {
                        // The value is stored in the engine's inputStart before onTick fires, so
                        // the listener sees the engine already updated.
                        long cursorSec = (Long) msg.obj;
                        e.inputStart = cursorSec;
                        if (e.listener != null) e.listener.onTick(cursorSec);
                    }
                }
            }
            // Code 2 needs no payload; it lets the engine act on a tick and passes this handler
            // back to it.
            case 2 -> {
                PracticeEngine2 e = engineRef.get();
                if (e != null) {
                    Sample2 sample = (Sample2) msg.obj;
                    e.onHandlerTick(this);
                }
            }
            // Code 3 reports the measurement's flag as the index and its scaledValue as the time.
            case 3 -> {
                if (msg.obj instanceof Measurement2) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) {
                        Measurement2 cell = (Measurement2) msg.obj;
                        if (e.listener != null)
                            e.listener.onIndexTime(cell.flag, cell.scaledValue);
                    }
                }
            }
            case 6 -> {
                if (msg.obj instanceof Long) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) {
                        Long dur = (Long) msg.obj;
                        if (newEngine.listener != null) newEngine.listener.onDuration(dur.longValue());
                    }
                }
            }
            case 7 -> {
                if (msg.obj instanceof Sample2) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) newEngine.onSampleChanged((Sample2) msg.obj);
                }
            }
            // Code 10 casts its payload to Boolean without a type check, so senders must always
            // attach one.
            case 10 -> {
                PracticeEngine2 e = engineRef.get();
                if (e != null) {
                    boolean ok = (Boolean) msg.obj;
                    // The load-complete log line is sent only when Config.verbose is set; the
                    // completion callback is sent either way.
                    if (Config.verbose && e.listener != null)
                        e.listener.onLog("Data from mp3 file is fully loaded");
                    if (e.listener != null) e.listener.onLoadComplete(ok);
                }
            }
            case 11 -> {
                if (msg.obj instanceof Long) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) {
                        Long remainSec = (Long) msg.obj;
                        if (e.listener != null) e.listener.onRemaining(remainSec);
                    }
                }
            }
            // A message that arrives while auto-play is on first stops playback with (true,
            // false), then passes its text to onMessage.
            case 12 -> {
                PracticeEngine2 newEngine = engineRef.get();
                if (newEngine != null) {
                    String reason = (String) msg.obj;
                    if (newEngine.autoPlayEnabled) newEngine.stopPlayback(true, false);
                    if (newEngine.listener != null) newEngine.listener.onMessage(reason);
                }
            }
            case 13 -> {
                if (msg.obj instanceof Sample2) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) e.onSample((Sample2) msg.obj);
                }
            }
            case 14 -> {
                if (msg.obj instanceof Sample2) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) newEngine.onSampleStopped((Sample2) msg.obj);
                }
            }
            case 15 -> {
                if (msg.obj instanceof String) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) e.showMessage((String) msg.obj);
                }
            }
            case 17 -> {
                if (msg.obj instanceof Long) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) {
                        Long remainSec = (Long) msg.obj;
                        if (newEngine.listener != null) newEngine.listener.onTimeout(remainSec.longValue());
                    }
                }
            }
            case 19 -> {
                if (msg.obj instanceof Measurement2) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) {
                        Measurement2 sample = (Measurement2) msg.obj;
                        // A nonzero flag means inside; scaledValue is fixed-point with four
                        // decimals, so 2500 becomes a level of 0.25.
                        boolean inside = sample.flag != 0;
                        double level = sample.scaledValue / 10000.0;
                        long tsec = sample.time;
                        if (newEngine.listener != null)
                            newEngine.listener.onDetection(inside, level, tsec);
                    }
                }
            }
            case 20 -> {
                if (msg.obj instanceof Measurement2) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) {
                        Measurement2 cell = (Measurement2) msg.obj;
                        if (newEngine.listener != null)
                            newEngine.listener.onPhraseTime(cell.flag, cell.scaledValue);
                    }
                }
            }
            // Code 23 carries no payload and stops playback with (true, true), unlike code 12's
            // (true, false).
            case 23 -> {
                PracticeEngine2 newEngine = engineRef.get();
                if (newEngine != null) newEngine.stopPlayback(true, true);
            }
            case 24 -> {
                if (msg.obj instanceof SessionData) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) {
                        SessionData data = (SessionData) msg.obj;
                        if (newEngine.listener != null) newEngine.listener.onSession(data);
                    }
                }
            }
            // Codes 25 and 27 differ only in the boolean passed to onMeasureAdded: false here,
            // true for 27.
            case 25 -> {
                if (msg.obj instanceof NoteCache) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) newEngine.onMeasureAdded((NoteCache) msg.obj, false);
                }
            }
            case 26 -> {
                if (msg.obj instanceof Long) {
                    PracticeEngine2 e = engineRef.get();
                    if (e != null) e.notifyProgress(((Long) msg.obj).longValue());
                }
            }
            case 27 -> {
                if (msg.obj instanceof NoteCache) {
                    PracticeEngine2 newEngine = engineRef.get();
                    if (newEngine != null) newEngine.onMeasureAdded((NoteCache) msg.obj, true);
                }
            }
            // Code 28 expects a four-element array: Long, Long, String, String. Only the total,
            // title and mp3 path reach the delegate.
            case 28 -> {
                PracticeEngine2 e = engineRef.get();
                if (e != null) {
                    Object[] parts = (Object[]) msg.obj;
                    long seq = (Long) parts[0];
                    long total = (Long) parts[1];
                    String title = (String) parts[2];
                    String mp3Path = (String) parts[3];
                    // The delegate holder may be null or empty, and either way the recording
                    // notice is dropped.
                    XSRMServiceAppDelegate ds = e.delegate == null ? null : e.delegate.get();
                    if (ds != null) ds.onRecordingReady(total, title, mp3Path);
                }
            }
            // Codes with no case, such as 4, 5, 8 or 9, are ignored.
            default -> {

            }
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the engine for messages to have any
     * effect.
     */
    public EngineMessageHandler(PracticeEngine2 engine) {
        engineRef = new WeakReference<>(engine);
    }
}
