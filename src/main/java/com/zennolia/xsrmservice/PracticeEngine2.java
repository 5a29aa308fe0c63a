package com.zennolia.xsrmservice;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.google.gson.Gson;
import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.network.ValidateResult;
import com.zennolia.xsrmservice.pitch.PitchTracker;
import com.zennolia.xsrmservice.pitch.SegmentPipeline;
import com.zennolia.xsrmservice.pitch.TrackListener;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.PitchOffset;
import com.zennolia.xsrmservice.recording.AudioProcessor;
import com.zennolia.xsrmservice.recording.EventHandler;
import com.zennolia.xsrmservice.recording.Frame;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.BeatTrack;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Marker;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.route.SampleBuffer;
import com.zennolia.xsrmservice.route.Segment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The engine behind XSRMService. Input (the microphone, or a recorded file replayed as live input)
 * goes through EventHandler and AudioProcessor into segments, OnsetDetector cuts them into frames
 * and the pitch parts turn the frames into notes, which follow the loaded piece. The recorder
 * plays the accompaniment. Everything reaches the listener through EngineMessageHandler.
 */
public class PracticeEngine2 implements OnsetDetector.OnsetListener, SegmentPipeline.Callback2, TrackListener, ServiceMarker {
    static final int SAMPLE_RATE = 48000;
    /** Samples the onset detector moves on after each analysed frame. */
    static final int FRAME_STEP = 8192;
    /** Play modes whose screens match single notes (onSession): the phrase, solo and note screens. */
    static final java.util.EnumSet<XSServiceEnums.PracticeMode> NOTE_MODES = java.util.EnumSet.of(
            XSServiceEnums.PracticeMode.PHRASE_PRACTICE, XSServiceEnums.PracticeMode.PHRASE_PRACTICE_20AUG,
            XSServiceEnums.PracticeMode.SOLO_PRACTICE, XSServiceEnums.PracticeMode.SOLO_PRACTICE_20AUG,
            XSServiceEnums.PracticeMode.SOLO_CHALLENGE, XSServiceEnums.PracticeMode.SOLO_CHALLENGE_20AUG,
            XSServiceEnums.PracticeMode.NOTE_LEARNING_AI, XSServiceEnums.PracticeMode.NOTE_TEACHING);
    /** Bytes of one replayed chunk when no session file gives the recorded length. */
    static final int REPLAY_CHUNK_BYTES = 3840;

    public Context context;
    public BackgroundMusicPlayer recorder;
    public volatile PracticeListener listener;
    public WeakReference<XSRMServiceAppDelegate> delegate;
    /** Per-note pitch offsets the detection allows; XSRMService.getStatistics. */
    public PitchOffset pitchTracker = new PitchOffset();
    public LinkedBlockingDeque<Object> messageQueue;
    public volatile Thread workerThread;
    public volatile boolean reportReady;
    public boolean playing;
    public boolean autoPlayEnabled;
    public boolean reportPending;
    public boolean pauseOnStart;
    public boolean inputClosed;
    public boolean timerEnabled;
    public boolean trimSilence;
    public boolean stopRequested;
    public int volumeLevel;
    public float pitchFactor = 1.0f;
    public String modeName = "unknown";
    /** Index of the track the selector follows (TrackSelector's callback). */
    public int currentTarget = -1;

    private final EngineMessageHandler handler;
    /** Set only by the licence server's approval. */
    private volatile boolean initialized = false;

    private int pianoType = 0;
    private XSServiceEnums.PracticeMode liveMode = XSServiceEnums.PracticeMode.UNKNOWN_MODE;
    private XSServiceEnums.PracticeMode playMode = XSServiceEnums.PracticeMode.UNKNOWN_MODE;
    private boolean scanEnabled = false;
    private boolean liveMonitor = false;
    private boolean followEnabled = true;
    private boolean recognizeEnabled = true;
    private boolean recordingEnabled = false;
    private Set<Integer> expectedKeys = new HashSet<>();

    private PieceData piece;
    private PracticeEngine phrases;
    private SegmentTracker follower;
    private int firstStep;
    private int stepCount;
    private int reachedStep = -1;
    /**
     * The start of the input in the time of its chunks (message 1): 0 for a replayed file, the
     * clock for the microphone. Marks time their notes from it.
     */
    public long inputStart = 0;
    /** Recording id of the pass (setRecordingIds); its recording is kept as rec/<id>.wav. */
    public long recordingId = 0;
    /** The count-in and metronome clicks sound. */
    public boolean soundOn = true;
    private long recordingSeq = 0;
    /** Systems on screen (setVisibleSystems). */
    public List<Integer> visibleSystems = new ArrayList<>();
    private final List<NoteCache> pendingNotes = new ArrayList<>();
    private final List<NoteCache> notes = new ArrayList<>();

    private AudioRecorderThread micThread;
    private AudioFileThread fileThread;
    private AudioProcessor processor;
    private OnsetDetector onsetDetector;
    private PitchTracker noteTracker;
    private SegmentPipeline voicePipeline;
    private PitchDetector scanDetector;
    private long startTime;
    /** Set from startSession until the pass is reported. */
    private boolean sessionOpen;
    private long lastLevelTime;
    private File replayDir;
    private String replayName;
    private int replayChunkBytes = REPLAY_CHUNK_BYTES;
    private List<AudioChunk> replayChunks;
    private final List<Sample2> recorded = new ArrayList<>();

    /** Builds the parts on the calling thread, whose Looper the handlers use. */
    public PracticeEngine2(Context context) {
        this.context = context;
        handler = new EngineMessageHandler(this);
        recorder = new BackgroundMusicPlayer(context);
        recorder.handler = handler;
        recorder.configure(44100, 2, 4096);
    }

    // ── licence ──────────────────────────────────────────────────────────────

    /**
     * Asks the licence server at Config.licenceUrl for this app; the listener hears onSuccess only
     * when the server approves (code 0, resultData 1), onFailure otherwise.
     */
    public void initEngine(final XSValidateListener validateListener) {
        final String app = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ValidateResult reply = null;
                String error = "licence server not reached";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Config.licenceUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    out.write(new Gson().toJson(java.util.Collections.singletonMap("app", app)));
                    out.close();
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        StringBuilder text = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        for (String line; (line = reader.readLine()) != null; ) text.append(line);
                        reader.close();
                        reply = new Gson().fromJson(text.toString(), ValidateResult.class);
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final ValidateResult result = reply;
                final String failure = reply != null && reply.message != null ? reply.message : error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.code == 0 && result.resultData == 1) {
                            initialized = true;
                            if (validateListener != null) validateListener.onSuccess(result.message);
                        } else if (validateListener != null) {
                            validateListener.onFailure(failure);
                        }
                    }
                });
            }
        }).start();
    }

    public boolean isInitialized() {
        return initialized;
    }

    // ── settings ─────────────────────────────────────────────────────────────

    public void setPianoType(int type) {
        pianoType = type;
    }

    public int getPianoTypeOrdinal() {
        return pianoType;
    }

    public void setPlayMode(XSServiceEnums.PracticeMode live, XSServiceEnums.PracticeMode play) {
        liveMode = live;
        playMode = play;
    }

    public void setExpectedKeys(List<Integer> keys) {
        expectedKeys = keys == null ? new HashSet<Integer>() : new HashSet<>(keys);
    }

    /**
     * Single-note detection (onSession) on or off. It also runs while listening (setLiveMonitor)
     * and in the play modes of NOTE_MODES.
     */
    public void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    /** Listening to single notes: the detection reports and every input chunk's audio. */
    public void setLiveMonitor(boolean enabled) {
        liveMonitor = enabled;
    }

    /** Whether recognised notes follow the loaded piece. */
    public void setOnlineMode(boolean online) {
        followEnabled = online;
    }

    /** Whether the input of the session is recognised; each session starts with it on. */
    public void setOutputEnabled(boolean enabled) {
        recognizeEnabled = enabled;
    }

    public void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
    }

    public void setUseOriginalAudio(boolean original) {
        recorder.forceDownmix = original;
    }

    public long getLastLevelTime() {
        return lastLevelTime;
    }

    // ── pieces ───────────────────────────────────────────────────────────────

    /** The current piece; a sung one (instrument "voice") follows its phrases with the voice segments. */
    public boolean setPiece(PieceData data) {
        if (data == null) return false;
        piece = data;
        phrases = null;
        if ("voice".equals(data.instrument)) {
            List<PieceData> pieces = new ArrayList<>();
            pieces.add(data);
            phrases = new PracticeEngine(pieces, NoteTable.getShared(), this);
        }
        return true;
    }

    /**
     * The steps of a played piece that recognised notes follow, played with hand(s) type (1 right,
     * 2 left, 3 both; 0 takes the piece's). startIndex is the screen's item (its kind, not a step):
     * steps reached, marks and the result's indices count from the first of the given steps, as
     * the screens read them.
     */
    public boolean loadPiece(PieceData data, List<LinkState> states, int type, int startIndex) {
        if (data == null || states == null || states.isEmpty()) return false;
        piece = data;
        phrases = null;
        int hands = type >= 1 && type <= 3 ? type : data.handMode;
        follower = new SegmentTracker(data, states, hands, 0, NoteTable.getShared(), null);
        firstStep = 0;
        stepCount = follower.sessions.get(0).steps.size();
        reachedStep = -1;
        return stepCount > 0;
    }

    public void setVisibleSystems(List<Integer> systems) {
        visibleSystems = systems == null ? new ArrayList<Integer>() : systems;
    }

    // ── playback ─────────────────────────────────────────────────────────────

    /**
     * The beat grid of a playback setting (ProcessingJob): beatTimes gets the time in ms of every
     * beat up to maxLevel seconds after the lead-in (threshold), barStarts the index of each bar's
     * first beat.
     */
    public void buildBeatGrid(boolean fast, boolean strict, DetectionConfig settings, List beatTimes, List barStarts) {
        if (settings == null || settings.minLevel <= 0) return;
        double beatMs = com.zennolia.xsrmservice.route.ViewUtils.beatDuration(settings, 1) * 1000.0;
        int beatsPerBar = settings.bufferSizes[0] > 0 ? settings.bufferSizes[0] : 4;
        for (int i = 0; i * beatMs <= settings.maxLevel * 1000.0; i++) {
            beatTimes.add((long) (settings.threshold + i * beatMs));
            if (i % beatsPerBar == 0) barStarts.add(i);
        }
    }

    /**
     * Loads the accompaniment (null clears it, which is done at once); the count-in and metronome
     * use a short click. The listener hears onLoadComplete. A take to replay ("@buffers", its rate
     * and channels in startOffset and endOffset) plays at them; anything else at 44.1 kHz stereo.
     */
    public boolean configurePlayback(DetectionConfig config) {
        boolean take = config != null && "@buffers".equals(config.outputPath);
        recorder.reconfigure(take ? config.startOffset : 44100, take ? config.endOffset : 2, 4096);
        boolean loading = recorder.startPlayback(config, click(1760.0), click(880.0), click(880.0));
        if (config == null) handler.obtainMessage(10, loading).sendToTarget();
        return loading;
    }

    private SampleBuffer click(double freq) {
        SampleBuffer buffer = new SampleBuffer();
        buffer.count = 2205;
        buffer.samples = new short[buffer.count * 2];
        for (int i = 0; i < buffer.count; i++) {
            short v = soundOn ? (short) (12000 * Math.exp(-i / 400.0) * Math.sin(2 * Math.PI * freq * i / 44100.0)) : 0;
            buffer.samples[2 * i] = v;
            buffer.samples[2 * i + 1] = v;
        }
        buffer.writeIndex = 2;
        buffer.capacity = 0;
        return buffer;
    }

    /** Plays the loaded accompaniment with the time reports that drive the score highlight. */
    public boolean startMetronomeTimer() {
        recorder.useTimer = true;
        return recorder.play();
    }

    /** Pauses the accompaniment and the input; the listener hears the position reached. */
    public boolean pausePlayback() {
        boolean wasPlaying = recorder.playing;
        recorder.playing = false;
        if (processor != null) processor.pause();
        reportPending = true;
        if (listener != null) listener.onPosition((long) recorder.playbackPosition * recorder.frameSize * 1000 / recorder.sampleRate);
        return wasPlaying;
    }

    /** Goes on after a pause: the input afresh, the accompaniment from the block after the last one written. */
    public boolean resumePlayback() {
        if (processor != null) processor.reset();
        reportPending = false;
        if (recorder.started) recorder.playbackPosition++;
        return recorder.play();
    }

    // ── recognition ──────────────────────────────────────────────────────────

    /**
     * Starts the input (the replayed file when one is loaded, else the microphone) and the worker
     * that follows the piece; with auto-play on, the accompaniment starts too. A start while a
     * loaded file is still being replayed keeps that file as the session's input.
     */
    public boolean startSession() {
        if (replayName == null && fileThread != null && fileThread.isAlive()) {
            if (autoPlayEnabled && recorder.config != null && !recorder.playing) recorder.play();
            return true;
        }
        stopRecorder();
        endWorker();
        processor = new AudioProcessor(4186.0);
        EventHandler input = new EventHandler(processor);
        processor.setHandler(handler);
        onsetDetector = new OnsetDetector();
        onsetDetector.listener = this;
        noteTracker = new PitchTracker(this, SAMPLE_RATE);
        voicePipeline = new SegmentPipeline(this, SAMPLE_RATE, FRAME_STEP * 1000 / SAMPLE_RATE);
        // The note screens (PracticeScreen3, recognition mode NOTE_LEARNING_AI) hear single notes
        // with their own detector's settings: the note analyser on a 4096-point FFT.
        boolean noteScreen = playMode == XSServiceEnums.PracticeMode.NOTE_LEARNING_AI;
        scanDetector = new PitchDetector(SAMPLE_RATE, noteScreen ? new com.zennolia.xsrmservice.pitch2.PitchAnalyzer()
                : new com.zennolia.xsrmservice.pitch2.DefaultToneConfig());
        if (noteScreen) {
            scanDetector.setFftSize(4096);
            scanDetector.setSampleRate(SAMPLE_RATE);
        }
        synchronized (notes) {
            notes.clear();
        }
        synchronized (pendingNotes) {
            pendingNotes.clear();
        }
        recorded.clear();
        reachedStep = -1;
        currentTarget = -1;
        recognizeEnabled = true;
        noteStart = chordStart = Long.MIN_VALUE / 2;
        lastLevel = 0;
        keyStarts = new long[88];
        keyHeard = new long[88];
        keyLevels = new double[88];
        keyStruck = new double[88];
        if (phrases != null) phrases.rebuildTracking(false);
        if (follower != null) follower.resetTracking(false);
        startTime = System.currentTimeMillis();
        if (replayName != null) {
            processor.configure(replayChunkBytes, SAMPLE_RATE);
            fileThread = new AudioFileThread(replayDir, replayName);
            fileThread.setSegments(replayChunkBytes, replayChunks);
            fileThread.setResultHandler(input);
            fileThread.setProgressHandler(handler);
            // A loaded file is replayed once; the next session listens to the microphone.
            replayName = null;
        } else {
            micThread = new AudioRecorderThread();
            if (!micThread.isReady()) {
                micThread = null;
                return false;
            }
            processor.configure(AudioRecorderThread.minBufferSize, SAMPLE_RATE);
            replayChunkBytes = AudioRecorderThread.minBufferSize;
            micThread.setResultHandler(input);
            micThread.setProgressHandler(handler);
        }
        processor.start();
        reportReady = false;
        workerThread = new Thread(new ProcessingTask(this, false, false));
        workerThread.start();
        playing = true;
        sessionOpen = true;
        if (fileThread != null) fileThread.start();
        if (micThread != null) micThread.start();
        if (autoPlayEnabled && recorder.config != null) recorder.play();
        return true;
    }

    /** Stops the input; notes already recognised are still followed. */
    public void stopRecorder() {
        if (micThread != null) micThread.requestStop();
        if (fileThread != null) fileThread.interrupt();
        if (processor != null) processor.stopProcessing();
        micThread = null;
        fileThread = null;
        playing = false;
    }

    /**
     * Stops the input and the worker, after following what is still pending; stopAll stops the
     * accompaniment too. With report set, the listener receives the result of the pass.
     */
    public boolean stopPlayback(boolean stopAll, boolean report) {
        stopRecorder();
        if (stopAll) {
            recorder.stopPlayback();
            reportPending = false;
        }
        endWorker();
        buildMeasureMap(false, false);
        report = report && sessionOpen;
        sessionOpen = false;
        if (report && recordingEnabled && recordingId != 0 && !recorded.isEmpty()) {
            new File(FileCleaner.getDirPath(), "rec").mkdirs();
            ChartBuilder.writeWavFile("rec/" + recordingId + ".wav", recorded, SAMPLE_RATE);
        }
        if (report) reportWaitingRecordings();
        if (report && listener != null) {
            XSRMPracticeResult result = buildResult();
            List<BeatEvent> marks = grade(result);
            synchronized (notes) {
                listener.onResultDetail(result, marks, new ArrayList<>(notes));
            }
            listener.onPracticeResult(result);
            listener.onFinished(result);
        }
        if (listener != null) listener.onStopped();
        return true;
    }

    /** Ends the worker thread and waits for it. */
    private void endWorker() {
        reportReady = true;
        Thread worker = workerThread;
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private XSRMPracticeResult buildResult() {
        XSRMPracticeResult result = new XSRMPracticeResult();
        result.start_time = startTime;
        result.end_time = System.currentTimeMillis();
        result.play_mode = playMode.ordinal();
        if (piece != null) {
            result.book_id = piece.bookId;
            result.piece_id = piece.pieceId;
            // The hand(s) the pass followed.
            result.hand_mode = follower != null ? follower.sessions.get(0).getVersion() : piece.handMode;
        }
        synchronized (notes) {
            result.total_count = notes.size();
        }
        result.start_index = firstStep;
        return result;
    }

    /**
     * Grades the pass against the followed steps and returns its marks (a BeatTrack; beats are
     * step indices). The heard notes are walked in order: a note holding every key of a step up to
     * the end of the next measure matches it (of several, the one with the most keys: a partial of
     * a chord's bass may sound a step's key), and the steps it jumps over are missing; a note that
     * matches none is a wrong note in place of the next step. Each matched step is timed against
     * the one matched before it at the take's own tempo (the median ms per beat of those pairs);
     * off by more than 137 ms (TempoMatcher's off-beat bound) it is faster or slower than the
     * beat. Pitch, beat and continuity weigh 6:3:1 in the total, as in the solo screen. The marks
     * also go into result.rm, as the app gets them back (ScoreViewerPractice.setReportMarks), and
     * result.extraData maps each matched note (its index among the heard notes) to its step, the
     * report's note ranges (MusicPerformAIView.onPracticeFinished).
     */
    private List<BeatEvent> grade(XSRMPracticeResult result) {
        List<LinkState> steps = follower != null ? follower.sessions.get(0).steps : new ArrayList<LinkState>();
        int hands = follower != null ? follower.sessions.get(0).getVersion() : 0;
        BeatTrack track = new BeatTrack(firstStep, firstStep + steps.size() - 1);
        track.mode = playMode;
        double[] beats = new double[steps.size() + 1];
        for (int i = 0; i < steps.size(); i++) beats[i + 1] = beats[i] + steps.get(i).getMinValue();
        List<NoteCache> heard;
        synchronized (notes) {
            heard = new ArrayList<>(notes);
        }
        int next = 0, wrong = 0, missing = 0, timing = 0;
        List<long[]> hits = new ArrayList<>();
        android.util.SparseArray<Integer> matched = new android.util.SparseArray<>();
        for (int n = 0; n < heard.size(); n++) {
            NoteCache note = heard.get(n);
            if (next >= steps.size()) break;
            int at = (int) (note.lowerBound - inputStart);
            int found = -1, most = 0;
            for (int i = next; i < steps.size() && steps.get(i).index <= steps.get(next).index + 1; i++) {
                int keys = keysOf(steps.get(i), hands, null).size();
                if (keys > most && keysOf(steps.get(i), hands, note).isEmpty()) {
                    found = i;
                    most = keys;
                }
            }
            if (found < 0) {
                LinkState step = steps.get(next);
                track.addErrorInput(firstStep + next, at, 0, 0,
                        keysOf(step, hands & 1, note), keysOf(step, hands & 2, note));
                wrong++;
                next++;
                continue;
            }
            for (int i = next; i < found; i++) track.addMissingBeat(firstStep + i, at);
            missing += found - next;
            hits.add(new long[]{found, at});
            matched.put(n, found);
            next = found + 1;
        }
        List<Double> rates = new ArrayList<>();
        for (int i = 1; i < hits.size(); i++) {
            rates.add((hits.get(i)[1] - hits.get(i - 1)[1]) / (beats[(int) hits.get(i)[0]] - beats[(int) hits.get(i - 1)[0]]));
        }
        java.util.Collections.sort(rates);
        for (int i = 1; i < hits.size(); i++) {
            long[] hit = hits.get(i), before = hits.get(i - 1);
            double late = hit[1] - before[1] - (beats[(int) hit[0]] - beats[(int) before[0]]) * rates.get(rates.size() / 2);
            if (late < -137) track.addFasterThanBeat(firstStep + (int) hit[0], (int) hit[1]);
            if (late > 137) track.addSlowerThanBeat(firstStep + (int) hit[0], (int) hit[1], (int) late);
            if (Math.abs(late) > 137) timing++;
        }
        track.setStartNote(firstStep, 0);
        track.setEndNote(firstStep + Math.max(next - 1, 0), 0);

        double played = next - missing;
        double completeness = steps.isEmpty() ? 0 : played * 100.0 / steps.size();
        result.completeness = (int) completeness;
        if (played > 0) {
            result.pitch_accuracy = (int) ((played - wrong) / played * completeness);
            result.beat_accuracy = (int) ((played - timing) / played * completeness);
            result.continuity = (int) (completeness * played / next);
        }
        result.total_score = (int) (result.pitch_accuracy * 0.6 + result.beat_accuracy * 0.3 + result.continuity * 0.1 + 0.5);
        result.all_finished = !steps.isEmpty() && next == steps.size();
        result.end_index = firstStep + next - 1;
        result.extraData = matched;
        List<BeatEvent> marks = track.getActiveEvents();
        result.rm = new ArrayList<>();
        for (BeatEvent mark : marks) {
            RM rm = new RM();
            rm.t = mark.type;
            rm.b1 = mark.beat;
            rm.b2 = mark.fallbackBeat;
            rm.d1 = mark.duration;
            rm.d2 = mark.position;
            rm.rm = mark.linkedBeats == null ? null : new ArrayList<>(mark.linkedBeats);
            rm.lm = mark.linkedPositions == null ? null : new ArrayList<>(mark.linkedPositions);
            result.rm.add(rm);
        }
        return marks;
    }

    /** The keys of a step's sides in hands (1 right, 2 left, 3 both) that the note lacks (all of them without a note). */
    private static Set<Integer> keysOf(LinkState step, int hands, NoteCache note) {
        Set<Integer> keys = new HashSet<>();
        if ((hands & 1) != 0 && step.hasSide(1)) keys.addAll(step.primary.ids);
        if ((hands & 2) != 0 && step.hasSide(2)) keys.addAll(step.secondary.ids);
        if (note != null) keys.removeAll(note.noteIds);
        return keys;
    }

    /** An input segment, from AudioProcessor through the handler. */
    public void onSegment(com.zennolia.xsrmservice.recording.Segment segment) {
        if (onsetDetector != null) onsetDetector.addFrame(segment, SAMPLE_RATE);
    }

    /**
     * The samples of the frame just before (none after quiet input), read again by a frame that
     * holds the next onset.
     */
    private int[] lastSamples;

    /**
     * A frame of 8192 samples from an onset on. The detector moves on past it, or to the next
     * onset it finds in it: a frame with that onset in its first half holds more of the next note
     * than of its own, and is left to the next note; one with it in its second half is heard as
     * the 8192 samples that end at that onset, from their start (with the next note's attack in
     * it, the onset's frame would show no change and its note would be merged into this one).
     */
    public void onAudioFrame(Frame frame) {
        lastLevelTime = frame.timestamp;
        onsetDetector.skipSamples(FRAME_STEP);
        // The detector's onset, in samples from the frame's start (its nodes are 2048 apart).
        long next = (onsetDetector.baseTime - frame.duration) * 2048 + onsetDetector.baseIndex - frame.count;
        int[] samples = frame.samples;
        if (!frame.isPeak && next >= FRAME_STEP / 2 && next < FRAME_STEP && lastSamples != null) {
            int back = FRAME_STEP - (int) next;
            frame.samples = new int[FRAME_STEP];
            System.arraycopy(lastSamples, (int) next, frame.samples, 0, back);
            System.arraycopy(samples, 0, frame.samples, back, (int) next);
            frame.timestamp -= back * 1000L / SAMPLE_RATE;
            frame.count -= back;
            frame.level = 0;
            for (int v : frame.samples) frame.level += Math.abs(v) / (double) FRAME_STEP;
        }
        lastSamples = samples;
        if (recognizeEnabled && (frame.isPeak || next <= 0 || next >= FRAME_STEP / 2)) {
            if (scanEnabled || liveMonitor || NOTE_MODES.contains(liveMode)) scan(frame);
            int state = reachedStep < 0 ? firstStep : reachedStep;
            if (phrases != null) voicePipeline.processFrame(frame, state, null);
            else noteTracker.addFrame(frame, state, null);
        }
    }

    /** Quiet input up to t (ms): the notes that rang out are handed over. */
    public void onTick(long t) {
        lastLevelTime = t;
        lastSamples = null;
        lastLevel = 0;
        if (phrases == null && noteTracker != null && noteTracker.hasPending()) noteTracker.flushPending();
    }

    /**
     * The time of the onset the frames heard since belong to: the last onset frame louder than
     * the frame heard before it (lastLevel) or in which a key is struck (struck). One flagged
     * inside held or ringing notes is none.
     */
    private long noteStart;
    private double lastLevel;
    /**
     * The phrase screens' chord onset; per key the chord it was last struck at, when it was last
     * heard, its strength then and when struck.
     */
    private long chordStart;
    private long[] keyStarts = new long[88], keyHeard = new long[88];
    private double[] keyLevels = new double[88], keyStruck = new double[88];

    /**
     * Detection of single notes: the keys heard in the frame against the expected ones. Each peak
     * carries its key, its strength, the measured frequency (startTime, what TuningCalibrator
     * reads) and its energy (duration: the sum of its partials, what NoteBank and the phrase
     * screen weigh). It is reported for each 2048-sample node of the frame, at the node's time:
     * NoteBank takes a key heard more than 43 ms (a node) after its last report as a new note.
     * The note screens (recognition mode NOTE_LEARNING_AI) get it once, at the time of its
     * note's onset: they drop reports that start within 100 ms of the one that completed a step
     * and reject a start already used, so a held note counts once and a second press again.
     * The phrase screens get the keys struck at a chord's onset, at its time: they take a chord
     * as played only when its keys' notes start within 86 ms of each other, and a key reported at
     * a later time as a new note of it, so a key held or ringing on into the next chord is not
     * reported again. A key counts as struck at the chord in whichever of its frames it is first
     * found (a bass often in the third or fourth). An onset within a frame of the chord's is the
     * chord's, one within two frames too unless it strikes a key of the chord again (a bass
     * 100-130 ms late, whose onset is found up to 250 ms after the chord's).
     */
    private void scan(Frame frame) {
        boolean byNote = playMode == XSServiceEnums.PracticeMode.NOTE_LEARNING_AI;
        boolean byChord = liveMode == XSServiceEnums.PracticeMode.PHRASE_PRACTICE || liveMode == XSServiceEnums.PracticeMode.PHRASE_PRACTICE_20AUG;
        scanDetector.loadSpectrum(frame.samples);
        List<Integer> keys = new ArrayList<>();
        android.util.SparseArray<PitchDetector.Candidate> found = scanDetector.detectPitches(null) > 0
                ? scanDetector.takeTopCandidates(10, keys) : new android.util.SparseArray<PitchDetector.Candidate>();
        List<Integer> struck = new ArrayList<>();
        boolean again = false;
        for (int i = 0; i < found.size(); i++) {
            if (!struck(found.keyAt(i), found.valueAt(i).strength, frame.timestamp)) continue;
            struck.add(found.keyAt(i));
            again |= keyStarts[found.keyAt(i)] == chordStart;
        }
        if (frame.isPeak && (frame.level > lastLevel || !struck.isEmpty())) noteStart = frame.timestamp;
        long since = frame.timestamp - chordStart, step = FRAME_STEP * 1000L / SAMPLE_RATE;
        if (noteStart == frame.timestamp && (since > 2 * step || since > step && again)) chordStart = frame.timestamp;
        lastLevel = frame.level;
        for (int key : struck) keyStarts[key] = chordStart;
        if (found.size() == 0) return;
        for (int node = 0; node < (byNote || byChord ? 1 : FRAME_STEP); node += 2048) {
            SessionData data = new SessionData();
            data.startTick = byChord ? chordStart : byNote ? noteStart : frame.timestamp + node * 1000L / SAMPLE_RATE;
            data.detectedKeys = new HashSet<>(keys);
            data.expectedKeys = new HashSet<>(expectedKeys);
            for (int i = 0; i < found.size(); i++) {
                if (byChord && keyStarts[found.keyAt(i)] != chordStart) continue;
                PeakInfo peak = new PeakInfo();
                peak.index = found.keyAt(i);
                peak.strength = found.valueAt(i).strength / 1000.0;
                peak.startTime = found.valueAt(i).freq;
                peak.duration = found.valueAt(i).strength;
                data.peaks.add(peak);
            }
            handler.obtainMessage(24, data).sendToTarget();
        }
    }

    /**
     * Whether a key heard at t (its strength) is struck there: at least twice as strong as it
     * rang before (its strength halving every two frames) and half as strong as when it was last
     * struck. A ringing key that another key's onset lifts (a shared partial) stays under the
     * latter.
     */
    private boolean struck(int key, double strength, long t) {
        double rang = keyLevels[key] * Math.pow(0.5, (t - keyHeard[key]) * SAMPLE_RATE / (2000.0 * FRAME_STEP));
        boolean struck = strength >= 2 * rang && strength >= keyStruck[key] / 2;
        if (struck) keyStruck[key] = strength;
        keyLevels[key] = Math.max(strength, rang);
        keyHeard[key] = t;
        return struck;
    }

    /** A finished note from the piano path. */
    @Override
    public void onSegmentReady(NoteCache cache) {
        handler.obtainMessage(25, cache).sendToTarget();
    }

    /** The piano path merges markers itself, so single markers are not handed out. */
    @Override
    public void onTrackReady(Marker marker) {
    }

    /** Notes jumped too irregularly: the chains start over. */
    @Override
    public void onReset() {
        if (follower != null) follower.resetTracking(false);
    }

    /** A finished sung segment; final is set for the last one. */
    public void onPhraseDetected(Segment segment, boolean isFinal) {
        if (phrases != null && followEnabled && phrases.addRecordedNote(segment, false)) {
            handler.obtainMessage(23).sendToTarget();
        }
    }

    /** A recognised note (codes 25 and 27): it follows the piece on the worker, then the listener hears it. */
    public void onMeasureAdded(NoteCache cache, boolean ghost) {
        synchronized (pendingNotes) {
            pendingNotes.add(cache);
        }
        if (workerThread != null && messageQueue != null) {
            messageQueue.add(cache);
        } else {
            buildMeasureMap(false, false);
        }
    }

    /**
     * Follows the pending notes (ProcessingTask runs it on the worker): each note gets the step it
     * reached as upperIndex, -1 when it did not move the piece on.
     */
    public void buildMeasureMap(boolean fast, boolean strict) {
        List<NoteCache> batch;
        synchronized (pendingNotes) {
            batch = new ArrayList<>(pendingNotes);
            pendingNotes.clear();
        }
        for (final NoteCache cache : batch) {
            cache.upperIndex = -1;
            if (follower != null && followEnabled) {
                boolean finished = follower.addNote(cache, true);
                follower.tryCommitDetection();
                int step = -1;
                for (SequenceAligner aligner : follower.sessions) {
                    if (aligner.bestChain != null) step = Math.max(step, aligner.lastPos + aligner.bestChain.last().step);
                }
                // The pass is over once its notes reach the last step (the aligner itself reports
                // that only once it is selected, which a short phrase reaches with its last note).
                finished = finished || step == firstStep + stepCount - 1 && step > reachedStep;
                if (finished) step = firstStep + stepCount - 1;
                if (step > reachedStep) {
                    reachedStep = step;
                    cache.upperIndex = step;
                    // The system of the step reached (the steps' startIndex), told on a change.
                    final int from = currentTarget;
                    final int system = follower.sessions.get(0).steps.get(step - firstStep).startIndex;
                    if (system != from) {
                        currentTarget = system;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.onPair(from, system);
                            }
                        });
                    }
                }
                if (finished) handler.obtainMessage(23).sendToTarget();
            }
            synchronized (notes) {
                notes.add(cache);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onNoteChanged(cache, cache.upperIndex >= 0);
                }
            });
        }
    }

    /** End of input (code 2): the last note is handed over and the pass reported. */
    public void onHandlerTick(Handler from) {
        if (noteTracker != null) noteTracker.flushPending();
        if (voicePipeline != null && phrases != null) voicePipeline.finish();
        playing = false;
        handler.obtainMessage(23).sendToTarget();
    }

    /** An input chunk (code 7): kept while recording, handed to the listener (its audio too while monitoring). */
    public void onSampleChanged(Sample2 sample) {
        double level = 0;
        for (short v : sample.samples) level += Math.abs(v);
        level = sample.samples.length == 0 ? 0 : level / sample.samples.length;
        if (recordingEnabled) recorded.add(sample);
        if (listener != null) {
            listener.onSampleLevel(sample, level);
            if (liveMonitor) listener.onAudioData(sample.samples, level);
        }
    }

    public void onSample(Sample2 sample) {
        if (listener != null) listener.onOutput(sample.samples, sample.gain);
    }

    public void onSampleStopped(Sample2 sample) {
        if (listener != null) listener.onSampleLevel(sample, sample.gain);
    }

    public void showMessage(String message) {
        if (listener != null) listener.onLog(message);
    }

    public void notifyProgress(long ms) {
        if (listener != null) listener.onSeek(ms);
    }

    // ── session files ────────────────────────────────────────────────────────

    /**
     * Writes the session (the recording's wav name, its chunk times, the listener's settings and
     * the given marks) to out, and the recording itself as that wav under the cleaner's folder.
     */
    public boolean saveSessionWithSegments(OutputStream out, String wavName, List<Sample2> marks) {
        try {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "xsrm_session");
            xml.attribute(null, "wav", wavName);
            xml.attribute(null, "mode", String.valueOf(playMode.ordinal()));
            AudioProcessor.writeBuffersXml(recorded, replayChunkBytes, "", "\n", xml);
            if (listener != null) listener.onWriteSettings(xml);
            if (marks != null) {
                xml.startTag(null, "marks");
                for (Sample2 mark : marks) {
                    xml.startTag(null, "mark");
                    xml.text(String.valueOf(mark.timestamp));
                    xml.endTag(null, "mark");
                }
                xml.endTag(null, "marks");
            }
            xml.endTag(null, "xsrm_session");
            xml.endDocument();
            out.close();
            ChartBuilder.writeWavFile(wavName, recorded, SAMPLE_RATE);
            return true;
        } catch (Exception e) {
            try { out.close(); } catch (Exception ignored) { }
            e.printStackTrace();
            return false;
        }
    }

    public boolean saveSession(OutputStream out, String wavName) {
        return saveSessionWithSegments(out, wavName, null);
    }

    /** Reads a session written by saveSession and replays its recording as live input. */
    public boolean loadSessionFile(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String wav = null;
            int chunkBytes = REPLAY_CHUNK_BYTES;
            List<AudioChunk> chunks = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("xsrm_session")) {
                    wav = parser.getAttributeValue(null, "wav");
                } else if (parser.getName().equals("mp3_buffers")) {
                    chunkBytes = Integer.parseInt(parser.getAttributeValue(null, "recording_buffer_len"));
                } else if (parser.getName().equals("timestamp")) {
                    AudioChunk chunk = new AudioChunk();
                    chunk.timestamp = Long.parseLong(parser.nextText().trim());
                    chunks.add(chunk);
                }
            }
            in.close();
            if (wav == null) return false;
            replayDir = new File(FileCleaner.getDirPath());
            replayName = wav;
            replayChunkBytes = chunkBytes;
            replayChunks = chunks.isEmpty() ? null : chunks;
            return startSession();
        } catch (Exception e) {
            try { in.close(); } catch (Exception ignored) { }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tells the app's delegate (code 28) of every recording whose id setRecordingIds stored and
     * that has not been reported, once its file rec/<id>.wav exists.
     */
    public void reportWaitingRecordings() {
        android.content.SharedPreferences map = context.getSharedPreferences("rec_map", 0);
        for (String key : map.getAll().keySet()) {
            if (!key.startsWith("rem_") || map.getInt(key, 1) != 0) continue;
            String id = key.substring(4);
            File file = new File(new File(FileCleaner.getDirPath(), "rec"), id + ".wav");
            if (!file.exists()) continue;
            map.edit().putInt(key, 1).apply();
            String title = piece != null ? piece.bookId + "_" + piece.pieceId : id;
            handler.obtainMessage(28, new Object[]{++recordingSeq, Long.parseLong(id), title, file.getAbsolutePath()}).sendToTarget();
        }
    }

    public void release() {
        stopRecorder();
        endWorker();
        recorder.release();
        listener = null;
    }
}
