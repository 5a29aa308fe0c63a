package com.zennolia.xsrmservice;

import java.io.IOException;
import java.util.List;

import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.Sample2;

import org.xmlpull.v1.XmlSerializer;

/**
 * Engine callbacks. EngineMessageHandler invokes them on its handler thread.
 */
public interface PracticeListener {
    void onPair(int fixed, int mode);
    void onLoadComplete(boolean success);
    void onPosition(long ms);
    void onOutput(short[] samples, double level);
    void onAudioData(short[] samples, double level);
    void onTick(long ms);
    void onDuration(long ms);
    void onRemaining(long seconds);
    void onCode(int code);
    void onLog(String text);
    void onDetection(boolean active, double level, long ms);
    void onIndexTime(int index, long ms);
    void onPhraseTime(int index, long ms);
    void onResultDetail(XSRMPracticeResult result, List<BeatEvent> hits, List<NoteCache> notes);
    void onSession(SessionData data);
    void onTimeout(long ms);
    void onPause();
    void onSeek(long ms);
    void onStopped();
    void onNoteChanged(NoteCache note, boolean added);
    void onSampleLevel(Sample2 s, double level);
    void onMessage(String msg);
    /** The engine's worker thread has finished; by default nothing happens. */
    default void onProcessingDone() {}
    /** Default no-op. */
    default void onFinished(XSRMPracticeResult result) {}

    void onPracticeResult(XSRMPracticeResult r);

    /**
     * Default methods are optional overrides that do nothing unless implemented.
     */
    default void onReady() {}
    default void onStart() {}

    /**
     * Like {@link #onFinished} but also receives the beat events and note history. Default no-op.
     *
     * @param result practice result
     * @param hits   beat events
     * @param notes  note history
     */
    default void onFinishedDetail(XSRMPracticeResult result, List<BeatEvent> hits, List<NoteCache> notes) {}

    /**
     * Hook for writing extra settings into the serializer; by default nothing is written.
     */
    default void onWriteSettings(XmlSerializer sr) throws IOException {

    }
}
