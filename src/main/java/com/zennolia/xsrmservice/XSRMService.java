/*
 * Acts as a static facade over one PracticeEngine2 held in a static field. create(Context) builds
 * that engine and, only once, a NoteTable, then starts a background thread that prunes old files
 * from the data and recording directories; destroy() releases the engine. Almost every accessor
 * checks the engine for null first; without one it does nothing and returns false, 0, null or a
 * default, so calls made before create or after destroy are ignored. Many public methods are
 * aliases that forward to another method, or set the same engine or recorder field under a
 * different name. The view factories construct a practice view at once but post its setup and
 * insertion to the parent layout's message queue, so the returned view is ready only after the UI
 * thread runs that step.
 */
package com.zennolia.xsrmservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.doodle.DoodleNoteLayout;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.pitch2.PitchOffset;
import com.zennolia.xsrmservice.practice.DownloadPresenter;
import com.zennolia.xsrmservice.practice.HomeworkPracticeView;
import com.zennolia.xsrmservice.practice.MusicPerformAIView;
import com.zennolia.xsrmservice.practice.NoteLearningAiPractice;
import com.zennolia.xsrmservice.practice.NoteLearningPractice;
import com.zennolia.xsrmservice.practice.NoteLearningRangeAIView;
import com.zennolia.xsrmservice.practice.NoteTeachingView;
import com.zennolia.xsrmservice.practice.ScoreView;
import com.zennolia.xsrmservice.practice.PhrasePracticeMode;
import com.zennolia.xsrmservice.practice.PhrasePracticeView;
import com.zennolia.xsrmservice.practice.PhrasePromoteAIPage;
import com.zennolia.xsrmservice.practice.PracticeScreen;
import com.zennolia.xsrmservice.practice.PracticeService;
import com.zennolia.xsrmservice.practice.PracticeView2;
import com.zennolia.xsrmservice.practice.RangePracticeView;
import com.zennolia.xsrmservice.practice.ScorePlayForSynphonyView;
import com.zennolia.xsrmservice.practice.ScorePlaySvg20AugPractice;
import com.zennolia.xsrmservice.practice.ScorePlayView;
import com.zennolia.xsrmservice.practice.ReviewScreen;
import com.zennolia.xsrmservice.practice.ScorePlayView3;
import com.zennolia.xsrmservice.practice.ScoreViewerPractice;
import com.zennolia.xsrmservice.practice.SoloChallengeMode;
import com.zennolia.xsrmservice.practice.SoloChallengePage;
import com.zennolia.xsrmservice.practice.SoloPracticeMode;
import com.zennolia.xsrmservice.practice.TeachingMusicPerformAIView;
import com.zennolia.xsrmservice.practice.TeachingPhrasePromoteAiView;
import com.zennolia.xsrmservice.practice.TeachingScorePlaySvg21JanView;
import com.zennolia.xsrmservice.practice.TempoPracticeScreen;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Has no instance state; everything lives in the two static fields, so every caller in the process
 * shares one engine and one note table.
 */
public class XSRMService {

	// ── Private state ────────────────────────────────────────────────────────

	private static PracticeEngine2 core;

    /**
     * Built by the first create() call and kept across destroy(). getResourceId dereferences it
     * without a null check, so create() must have run before any lookup.
     */
    private static NoteTable resourceStore;

	// =========================================================================
	// Engine accessors
	// =========================================================================

    public static void removeScoreListener(PracticeListener listener) {
        // The comparison is by reference and clears the listener only when the given instance is
        // the one registered. Removing a listener that a later setListener call already replaced
        // leaves the newer one in place.
        if (core != null && listener == core.listener) core.listener = null;
    }

    public static int getBeatCount() {
		// Returns 0 both when there is no engine and when the engine has no recorder, so 0 cannot
		// tell those cases apart from a real zero.
		return core != null && core.recorder != null ? core.recorder.sampleRate : 0;
	}

    public static long getElapsedMillis() {
		return core != null && core.recorder != null ? core.recorder.totalSamples : 0;
	}

    public static double getProgress() {
        // Turns the recorder's block index back into seconds: (playbackPosition − 1) blocks of
        // frameSize samples, divided by sampleRate. With playbackPosition 86, frameSize 1024 and
        // sampleRate 44100 the result is 85 × 1024 / 44100 ≈ 1.974 s. With no engine or recorder
        // it returns 0.0.
        return core == null || core.recorder == null
                ? 0.0
                : (core.recorder.playbackPosition - 1.0) * (double) core.recorder.frameSize / (double) core.recorder.sampleRate;
    }

    /**
     * Writes the same pauseOnStart field as setWaitMode. The return value only says whether an
     * engine existed.
     */
    public static boolean setAutoAdvance(boolean enabled) {
		if (core != null) {
			core.pauseOnStart = enabled;
			return true;
		}
		return false;
	}

    public static PitchOffset getStatistics() {
		return core != null ? core.pitchTracker : null;
	}

    public static String getUserName() {
		return core != null ? core.modeName : "unknown";
	}

    public static boolean isFinished() {
		// Reads the recorder's playing flag, which resetFinished clears and isBusy and isReplaying
		// also read.
		return core != null ? core.recorder.playing : false;
	}

    public static boolean resetFinished() {
		if (core != null) {
			core.recorder.playing = false;
			return true;
		}
		return false;
	}

    public static boolean isListening() {
		// This engine flag is also set to true by a successful seekToPosition when autoPlayEnabled
		// is on.
		return core != null ? core.playing : false;
	}

    public static boolean setAutoPlayEnabled(boolean enabled) {
		if (core != null) {
			core.autoPlayEnabled = enabled;
			return true;
		}
		return false;
	}

    public static boolean isPlayPending() {
		// Set to true, together with playing, by a successful seekToPosition when autoPlayEnabled
		// is on.
		return core != null ? core.reportPending : false;
	}

    public static void runUpdateCheck() {
        if (core != null) {
            // Builds a separate AudioRecorderThread, not the engine's recorder. In dry-run mode it
            // starts that thread and at once asks it to stop. Nothing runs when isReady() is
            // false; the engine only decides whether the check runs at all.
            AudioRecorderThread engine = new AudioRecorderThread();
            if (engine.isReady()) {
                engine.setDryRun(true);
                engine.start();
                engine.requestStop();
            }
        }
    }

    public static void setAppDelegate(XSRMServiceAppDelegate delegate) {
		if (core == null) return;
		if (delegate != null) {
			// The delegate is held through a WeakReference, so the engine does not keep it alive.
			// The caller must keep its own strong reference or the delegate may be
			// garbage-collected. Passing null clears it.
			core.delegate = new WeakReference<>(delegate);
		} else {
			core.delegate = null;
		}
	}

    public static void setRecordingIds(long recordingId, long resourceId) {
		if (core == null) return;
		// Mode 0 is Context.MODE_PRIVATE. Two entries are written: recordingId 42 with resourceId
		// 7 gives "res_7" = 42 and "rem_42" = 0. A later call with the same resourceId overwrites
		// the mapping. apply() persists asynchronously, but the new values can be read from the
		// preferences at once.
		SharedPreferences.Editor editor = core.context
				.getSharedPreferences("rec_map", 0).edit();
		editor.putLong("res_" + resourceId, recordingId);
		editor.putInt("rem_" + recordingId, 0);
		editor.apply();
		// Set only after the preferences edit, and skipped along with it when no engine exists.
		core.recordingId = recordingId;
	}

    public static boolean setUserName(String userName) {
		if (core != null) {
			core.modeName = userName;
			return true;
		}
		return false;
	}

    public static void triggerWaitingRecordingReady() {
		if (core != null) {
			core.reportWaitingRecordings();
		}
	}

    public static boolean submitSoloPiece(ScoreView phrase) {
		// getSoloPiece runs before the engine check, so phrase must be non-null even when no
		// engine exists.
		PieceData piece = phrase.getSoloPiece();
		return core != null ? core.setPiece(piece) : false;
	}

    public static boolean startPlayback(boolean straightMode) {
		return core != null && core.recorder != null
				? core.recorder.setAlternateMode(straightMode) : false;
	}

	/**
	 * Seeks playback to the given position in seconds.
	 *
	 * @param seconds   target position in seconds
	 * @param resetFlag when true, seeks even beyond the decoded segments
	 * @return true if the seek was performed, false if out of range or no engine
	 */
    public static boolean seekToPosition(double seconds, boolean resetFlag) {
		if (core == null || core.recorder == null) return false;
        BackgroundMusicPlayer mixer = core.recorder;
		// Converts seconds to a block index with the same sampleRate / frameSize ratio used by
		// getProgress and setStartPosition, truncating toward zero. 2.0 s at 44100 Hz with
		// 1024-sample frames gives 86.13, so block 86.
		int block = (int) (seconds * (double) mixer.sampleRate / (double) mixer.frameSize);
		boolean seeked;
		if (resetFlag) {
			// Stores block − 1 (85 in that example), clamped at 0, so seconds inside the first
			// block or negative seconds land on position 0. lastReportedPosition goes back to 0.0
			// on every successful seek.
			mixer.playbackPosition = block - 1;
			if (mixer.playbackPosition < 0) mixer.playbackPosition = 0;
			mixer.lastReportedPosition = 0.0;
			seeked = true;
		} else if (block < mixer.decodedSegments.size()) {
			mixer.playbackPosition = block - 1;
			if (mixer.playbackPosition < 0) mixer.playbackPosition = 0;
			mixer.lastReportedPosition = 0.0;
			seeked = true;
		} else {
			seeked = false;
		}
		if (seeked) {
			// Only when autoPlayEnabled is set does a successful seek also set playing and
			// reportPending. The result is true either way.
			if (core.autoPlayEnabled) {
				core.playing = true;
				core.reportPending = true;
			}
			return true;
		}
		return false;
	}

    public static void setListener(PracticeListener listener) {
		if (core != null) core.listener = listener;
	}

    public static void setAutoReplay(boolean enabled) {
		if (core != null) core.inputClosed = enabled;
	}

    public static void setHighlightEnabled(boolean enabled) {
		if (core != null && core.recorder != null)
			core.recorder.looping = enabled;
	}

    public static boolean setContinuousMode(boolean enabled) {
		if (core != null) {
			// Writes the same useTimer field as setAutoScroll and setHintEnabled, and returns true
			// whenever an engine exists.
			core.recorder.useTimer = enabled;
			return true;
		}
		return false;
	}

    public static boolean setLoopMode(boolean enabled, int count) {
		if (core == null || core.recorder == null) return false;
        BackgroundMusicPlayer r = core.recorder;
		// Also reached through setReplayCursor. showProgress turns loading progress reports on,
		// and maxProgress is their scale.
		r.showProgress = enabled;
		r.maxProgress = count;
		return true;
	}

    public static boolean setStartPosition(boolean resetFlag, double seconds) {
		if (core == null || core.recorder == null) return false;
        BackgroundMusicPlayer r = core.recorder;
		// endBlock lies one block past the converted position: 2.0 s at 44100 Hz with 1024-sample
		// frames gives block 86, so endBlock is 87. The clamp catches negative seconds: −1 s gives
		// (int) −43.07 + 1 = −42, which becomes 0. With resetFlag false, limitToEnd is cleared and
		// endBlock goes to 0.
		r.limitToEnd = resetFlag;
		if (resetFlag) {
			r.endBlock = (int) (seconds * (double) r.sampleRate / (double) r.frameSize) + 1;
			if (r.endBlock < 0) r.endBlock = 0;
		} else {
			r.endBlock = 0;
		}
		return true;
	}

    public static boolean setPlaybackTrack(boolean resetFlag, int noteCount) {
		if (core != null) {
			// The two values are stored on the engine even without a recorder, and copied onto the
			// recorder only when one exists. setNoiseGate forwards here.
			core.trimSilence = resetFlag;
			core.volumeLevel = noteCount;
			if (core.recorder != null) {
				core.recorder.reportProgress = resetFlag;
				core.recorder.progressMax    = noteCount;
			}
			return true;
		}
		return false;
	}

    public static void setPlaybackVolume(float volume) {
		// setTempoScale forwards here as well, so both names write the engine's pitchFactor.
		if (core != null) core.pitchFactor = volume;
	}

    public static boolean setMuteOutput(boolean enabled, boolean allAtOnce) {
		// Only allAtOnce is used, stored as stopRequested. The result is false whether or not an
		// engine exists.
		if (core != null) core.stopRequested = allAtOnce;
		return false;
	}

    public static long getDuration() {
		return core != null ? core.getLastLevelTime() : 0L;
	}

    public static void setTargetNotes(List<Integer> expected) {
		if (core != null) core.setExpectedKeys(expected);
	}

    public static void setDetectionEnabled(boolean enabled) {
		if (core != null) core.setScanEnabled(enabled);
	}

    public static void setConfigFlags(boolean primary, boolean secondary, boolean tertiary) {
		// Static Config flags, set even when no engine exists. setDisplayOptions and setDebugFlags
		// forward here.
		Config.primaryFlag = primary;
		Config.secondaryFlag = secondary;
		Config.tertiaryFlag = tertiary;
	}

    public static boolean setRecognitionModes(int live, int play) {
		if (core != null) {
			// live and play are enum ordinals. values()[i] throws ArrayIndexOutOfBoundsException
			// for a negative index, or one at or beyond the number of PracticeMode constants.
			// Because the lookups sit inside the engine check, that can happen only when an engine
			// exists.
			XSServiceEnums.PracticeMode modeLive = XSServiceEnums.PracticeMode.values()[live];
			XSServiceEnums.PracticeMode modePlay = XSServiceEnums.PracticeMode.values()[play];
			core.setPlayMode(modeLive, modePlay);
			return true;
		}
		return false;
	}

    public static boolean processEvent(DetectionConfig data) {
		// applyChartLayoutEngine and loadReplayBuffer reach the same configurePlayback call.
		return core != null ? core.configurePlayback(data) : false;
	}

    public static boolean submitPiece(PieceData piece) {
		return core != null ? core.setPiece(piece) : false;
	}

    public static boolean submitPieceWithNotes(PieceData piece,
                                                 List<LinkState> states,
                                                 int pos,
                                                 int length) {
        // prepareRecognition makes the same loadPiece call with its arguments in the same
        // positions.
        return core != null
                ? core.loadPiece(piece, states, pos, length) : false;
	}

    public static boolean loadFromFile(String filename) {
		if (core != null) {
			try {
				// The filename is resolved against FileCleaner.getDirPath(). Any exception,
				// including FileNotFoundException for a missing file, is printed and turned into
				// false. The opened stream goes to loadSessionFile; nothing in this method closes
				// it.
				File dir  = new File(FileCleaner.getDirPath());
				File file = new File(dir, filename);
				FileInputStream in = new FileInputStream(file);
				return core.loadSessionFile(in);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

    public static boolean saveToFile(String subDir, String filename) {
		if (core != null) {
			try {
				File dir = new File(FileCleaner.getDirPath());
				// mkdir() creates only the last directory level, unlike the mkdirs() in
				// setCacheDir. subDir, not filename, names the file that is written; filename goes
				// to saveSession. createNewFile does nothing for an existing file, and
				// FileOutputStream then truncates it, so an earlier save under that name is
				// replaced.
				if (!dir.exists()) dir.mkdir();
				File file = new File(dir, subDir);
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				return core.saveSession(out, filename);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

    public static boolean saveWithMarks(String subDir, String filename, List<Sample2> segments) {
		if (core != null) {
			try {
				// Same file handling as saveToFile; the segments list is handed to
				// saveSessionWithSegments along with the stream.
				File dir = new File(FileCleaner.getDirPath());
				if (!dir.exists()) dir.mkdir();
				File file = new File(dir, subDir);
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				return core.saveSessionWithSegments(out, filename, segments);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

    public static int getResourceId(String nodeId) {
		return resourceStore.getIndexByName(nodeId);
	}

    public static boolean setRecognizeEnabled(boolean enabled) {
		if (core != null) {
			core.setOutputEnabled(enabled);
			return true;
		}
		return false;
	}

    public static void setOnlineMode(boolean online) {
		if (core != null) core.setOnlineMode(online);
	}

    public static int getInstrumentMode() {
		return core != null ? core.getPianoTypeOrdinal() : 0;
	}

    public static String getDataDir() {
		// Both this directory and the one from getRecordingDir are pruned by the cleaner thread
		// that create() starts.
		return FileCleaner.getDirPath() + "/data";
	}

    public static String getRecordingDir() {
		return FileCleaner.getDirPath() + "/rec";
	}

    public static String getVersion() {
		return "3.4.1" + "TV";
	}

    public static int getVersionNumber() {
		// matchSDKVersion compares against this value: a minVersion of 15 or lower passes, and 16
		// fails.
		return 15;
	}

    public static void setListening(boolean enabled) {
		if (core != null) core.setLiveMonitor(enabled);
	}

	// =========================================================================
	// Members the screens call under their own names
	// =========================================================================

	/** Registers the listener the engine calls (setListener under the screens' names). */
    public static void setScoreListener(PracticeListener listener) {
		if (core != null) core.listener = listener;
	}

    /**
     * Replaces rather than adds. setListener, setScoreListener and this method share one listener
     * slot, so the last call wins.
     */
    public static void addScoreListener(PracticeListener listener) {
		if (core != null) core.listener = listener;
	}

	/** Starts listening; false when no input could be opened. */
    public static boolean startRecognize() {
		return core != null && core.startSession();
	}

    /**
     * Same startSession call as startRecognize and isUsingMic.
     */
    public static boolean startListening() {
		return core != null && core.startSession();
	}

	/** Pauses the accompaniment and the input; pauseSession goes on from there. */
    public static void suspendRecognize() {
		if (core != null) core.pausePlayback();
	}

	/** Goes on after a pause. */
    public static boolean pauseSession() {
		return core != null && core.resumePlayback();
	}

    public static void stopAudio() {
		// Calls only stopRecorder; stopSession also calls the recorder's stopPlayback afterwards.
		if (core != null) core.stopRecorder();
	}

	/** The recorder plays (the accompaniment or a replayed buffer). */
    public static boolean isReplaying() {
		return core != null && core.recorder.playing;
	}

    public static boolean startReplay() {
		// isReady makes the same startMetronomeTimer call.
		return core != null && core.startMetronomeTimer();
	}

    public static void stopReplay() {
		if (core != null) core.pausePlayback();
	}

    public static double getReplayPosition() {
		// Same seconds value as getProgress, including 0.0 without an engine or recorder.
		return getProgress();
	}

	/** Loads a buffer (outputPath "@buffers") or a file for the recorder, like processEvent. */
    public static boolean loadReplayBuffer(DetectionConfig config) {
		return core != null && core.configurePlayback(config);
	}

	/**
	 * Loading progress reports, as setLoopMode; turned off, their scale stays: the loader keeps its
	 * last decode only when it reached that scale, so 0 would keep an unfinished or unannounced one.
	 */
    public static boolean setReplayCursor(boolean enabled, int max) {
		// True only when both an engine and a recorder exist. For example, (true, 200) sets
		// maxProgress to 200, while (false, 200) passes the current maxProgress back and leaves it
		// unchanged.
		return core != null && core.recorder != null && setLoopMode(enabled, enabled ? max : core.recorder.maxProgress);
	}

	/** Playback progress reports in steps of max, as setPlaybackTrack. */
    public static boolean setNoiseGate(boolean enabled, int max) {
		return setPlaybackTrack(enabled, max);
	}

	/** The accompaniment starts with the session. */
    public static void setPlaybackEnabled(boolean enabled) {
		// Same field as setAutoPlayEnabled. It also decides whether a successful seekToPosition
		// sets playing and reportPending.
		if (core != null) core.autoPlayEnabled = enabled;
	}

    public static void setWaitMode(boolean enabled) {
		// Same pauseOnStart field as setAutoAdvance, without a return value.
		if (core != null) core.pauseOnStart = enabled;
	}

    public static void setAutoScroll(boolean enabled) {
		if (core != null) core.recorder.useTimer = enabled;
	}

	/** Recognised notes follow the loaded piece. */
    public static void setFollowMode(boolean enabled) {
		if (core != null) core.setOnlineMode(enabled);
	}

	/** Time reports while the accompaniment plays, which drive the score highlight. */
    public static void setHintEnabled(boolean enabled) {
		if (core != null) core.recorder.useTimer = enabled;
	}

    public static void setDisplayOptions(boolean primary, boolean secondary, boolean tertiary) {
		setConfigFlags(primary, secondary, tertiary);
	}

    public static void setDebugFlags(boolean primary, boolean secondary, boolean tertiary) {
		setConfigFlags(primary, secondary, tertiary);
	}

    public static void setDebugOutput(boolean debug) {
		Config.verbose = debug;
	}

	/** Keeps the screen of the engine's activity on. */
    public static void setKeepScreenOn(boolean enabled) {
		// findActivity receives the engine's context. Nothing happens when there is no engine or
		// no activity is found.
		Activity activity = core != null ? ViewUtils.findActivity(core.context, true) : null;
		if (activity == null) return;
		if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** The count-in and metronome clicks sound (on) or stay silent. */
    public static void setSoundOn(boolean enabled) {
		if (core != null) core.soundOn = enabled;
	}

    public static String getDataFolder() {
		return getDataDir();
	}

	/** The clock that the accompaniment's start time (onDuration) is given in. */
    public static long getClockTime() {
		return System.currentTimeMillis();
	}

	/** Listening or playing. */
    public static boolean isBusy() {
		return core != null && (core.playing || core.recorder.playing);
	}

	/** Recognition, live monitoring of the input and single-note detection on or off. */
    public static void configureInput(boolean recognize, boolean monitor, boolean detect) {
		if (core == null) return;
		// The three setters run in this order on the same engine; without an engine none of them
		// runs.
		core.setOutputEnabled(recognize);
		core.setLiveMonitor(monitor);
		core.setScanEnabled(detect);
	}

    public static void setVisibleSystems(List<Integer> systems) {
		if (core != null) core.setVisibleSystems(systems);
	}

    public static boolean setMode(int live, int play) {
		return setRecognitionModes(live, play);
	}

	/** The steps a piece item is followed through (as submitPieceWithNotes). */
    public static boolean prepareRecognition(PieceData piece, List<LinkState> states, int handMode, int startIndex) {
		return core != null && core.loadPiece(piece, states, handMode, startIndex);
	}

    public static void setTempoScale(float scale) {
		// Forwards to setPlaybackVolume, so the scale ends up in the engine's pitchFactor.
		setPlaybackVolume(scale);
	}

    public static boolean applyChartLayoutEngine(DetectionConfig config) {
		return processEvent(config);
	}

    public static boolean isValidated() {
		return core != null ? core.isInitialized() : false;
	}

    public static boolean isRecording() {
		// Makes the same pausePlayback call as suspendRecognize and stopReplay, and returns its
		// result.
		return core != null ? core.pausePlayback() : false;
	}

    public static boolean isReady() {
		// Makes the same startMetronomeTimer call as startReplay, and returns its result.
		return core != null ? core.startMetronomeTimer() : false;
	}

    public static boolean setAutoPause(boolean enabled) {
		if (core != null) {
			core.setUseOriginalAudio(enabled);
			return true;
		}
		return false;
	}

    public static boolean matchSDKVersion(int minVersion) {
		return minVersion <= getVersionNumber();
	}

    public static boolean isRunning() {
		// Makes the same resumePlayback call as pauseSession.
		return core != null ? core.resumePlayback() : false;
	}

    public static boolean isUsingMic() {
		// Makes the same startSession call as startRecognize and startListening.
		return core != null ? core.startSession() : false;
	}

    public static boolean hasPendingResults() {
		// Constant false; nothing in this class changes it.
		return false;
	}

    public static boolean setRecordingEnabled(boolean enabled) {
		if (core != null) {
			core.setRecordingEnabled(enabled);
			return true;
		}
		return false;
	}

    public static boolean setCacheDir(String cacheName) {
		if (core == null) return false;
		// Built on Config.cacheDir, which create() sets from the app's files directory.
		// mkdirs() also creates missing parents.
		String path = Config.cacheDir + "/" + cacheName;
		File dir = new File(path);
		boolean created = dir.exists();
		if (!created) {
			created = dir.mkdirs();
			if (!created && Config.verbose) {
				String msg = "Cannot create " + path;
			}
		}
		// A directory that already exists counts as success without mkdirs. logTag changes only on
		// success, so a failed call keeps the previous tag.
		if (created) Config.logTag = cacheName;
		return created;
	}

    public static boolean setInstrumentMode(int pianoType) {
		if (core != null) {
			core.setPianoType(pianoType);
			return true;
		}
		return false;
	}

    public static boolean stopSession() {
		if (core != null) {
			// Calls stopRecorder, then the recorder's stopPlayback. stopAudio does only the first
			// step.
			core.stopRecorder();
			core.recorder.stopPlayback();
			return true;
		}
		return false;
	}

	/** Stops listening; with cancelPending (the screens' stop button) the pass so far is reported. */
    public static boolean stopRecognize(boolean cancelPending) {
		// Both flags of stopPlayback receive cancelPending. Without an engine the result is true,
		// while most methods here return false in that case.
		return core != null ? core.stopPlayback(cancelPending, cancelPending) : true;
	}

    public static void validate(String key, final XSValidateListener listener) {
		if (core != null) {
			// key is not passed on. With an engine, the listener goes to initEngine. Otherwise
			// onFailure receives a fixed message at once, so listener must be non-null in that
			// branch.
			core.initEngine(listener);
		} else {
			listener.onFailure("服务尚未初始化");
		}
	}

	// =========================================================================
	// UI view factory methods
	// =========================================================================

    public static View createDoodleView(Activity activity, String xml, XSRMPracticeResultDelegate delegate) {
        // Needs no engine. A background of 0 is fully transparent in ARGB.
        RelativeLayout view = new DoodleNoteLayout(activity, xml, delegate);
		view.setBackgroundColor(0);
		return view;
	}

    public static XSRMPracticeViewInterface createMusicPerformAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height,
			final int maxScore) {
		// Returns null without an engine. The view is built on the calling thread, but configure,
		// attachTo and addView are posted to parent, so they run later on the UI thread. The
		// returned view is therefore not yet sized or in the hierarchy. LayoutParams(-1, -1) is
		// MATCH_PARENT for both width and height. setMaxScore runs before configure.
		if (core == null) return null;
        final MusicPerformAIView view = new MusicPerformAIView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.setMaxScore(maxScore);
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createMusicPerformRangeView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height,
			final int handMode) {
		if (core == null) return null;
        // Same posted sequence; setHandMode runs after configure and before attachTo.
        final RangePracticeView view = new RangePracticeView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.setHandMode(handMode);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createMusicPerformTaskView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height,
			final List<XSPracticeTask> tasks) {
		if (core == null) return null;
        // The list reference is captured, so setTasks sees its contents as they are when the
        // posted step runs, including any changes the caller made in between.
        final HomeworkPracticeView view = new HomeworkPracticeView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.setTasks(tasks);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createNoteLearningAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        final NoteLearningAiPractice view = new NoteLearningAiPractice(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createNoteLearningRangeAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        final NoteLearningRangeAIView view = new NoteLearningRangeAIView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createNoteLearningTaskAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height,
			final List<XSPracticeTask> tasks) {
		if (core == null) return null;
        // Here setTasks runs after attachTo, the reverse of the order in
        // createMusicPerformTaskView.
        final NoteLearningPractice view = new NoteLearningPractice(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				view.setTasks(tasks);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createNoteTeachingView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        final NoteTeachingView view = new NoteTeachingView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createPhrasePromoteAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        final PhrasePromoteAIPage view = new PhrasePromoteAIPage(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createScorePlaySvg21JanView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        // Builds a TempoPracticeScreen with the same posted configure, attachTo and addView steps
        // as the plain factories above.
        final TempoPracticeScreen view = new TempoPracticeScreen(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createScorePlaySvgForTeachingView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        // Builds a ReviewScreen with the same posted steps.
        final ReviewScreen view = new ReviewScreen(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createScoreViewer(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        // This overload sets no report marks; the one below calls setReportMarks between configure
        // and attachTo.
        final ScoreViewerPractice view = new ScoreViewerPractice(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createScoreViewer(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height,
			final List<RM> reportMarks) {
		if (core == null) return null;
        final ScoreViewerPractice view = new ScoreViewerPractice(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.setReportMarks(reportMarks);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createTeachingMusicPerformAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height,
			final int maxScore) {
		if (core == null) return null;
        // As in createMusicPerformAIView, setMaxScore runs before configure.
        final TeachingMusicPerformAIView view =
				new TeachingMusicPerformAIView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.setMaxScore(maxScore);
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createTeachingPhrasePromoteAIView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        final TeachingPhrasePromoteAiView view = new TeachingPhrasePromoteAiView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

    public static XSRMPracticeViewInterface createTeachingScorePlaySvg21JanView(
			final Activity activity,
			final RelativeLayout parent,
			final int width,
			final int height) {
		if (core == null) return null;
        final TeachingScorePlaySvg21JanView view =
				new TeachingScorePlaySvg21JanView(activity);
		parent.post(new Runnable() {
			public void run() {
				view.configure(width, height);
				view.attachTo(parent);
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(-1, -1);
				parent.addView(view, params);
			}
		});
		return view;
	}

	// =========================================================================
	// Lifecycle and configuration
	// =========================================================================

    public static void create(Context context) {
		// setCacheDir builds its paths on this value, so it needs create() to have run. paused is
		// reset to true on every create, so setLowMemoryMode(false) must come after create to take
		// effect.
		Config.cacheDir = context.getFilesDir().getAbsolutePath();
		Config.paused = true;
		// The note table is built only on the first call and reused by later ones; destroy() does
		// not clear it.
		if (resourceStore == null) {
			resourceStore = new NoteTable();
			resourceStore.buildTable();
		}
		// Any existing engine is released through destroy() before the new one replaces it, so at
		// most one engine is live at a time.
		if (core != null) destroy();
		core = new PracticeEngine2(context);

		Thread cleaner = new Thread(new Runnable() {
			public void run() {
				// Locking on FileCleaner.class keeps cleaner threads from repeated create calls
				// from interleaving their writes to the shared static limits. Each deleteExpired
				// therefore runs with the maxAgeMillis set just before it.
				synchronized (FileCleaner.class) {
				FileCleaner.maxDeletions = 30;
				FileCleaner.maxAgeMillis = 1814400000L; // 3 weeks
				FileCleaner.deleteExpired(getDataDir());
				FileCleaner.maxAgeMillis = 604800000L;  // 1 week
				FileCleaner.deleteExpired(getRecordingDir());
				}
			}
		});
		// 10 is Thread.MAX_PRIORITY. create returns without waiting for the cleanup to finish.
		cleaner.setPriority(10);
		cleaner.start();
	}

    public static void destroy() {
		// release runs before the field is cleared. Afterwards every null-checked method becomes a
		// no-op until the next create.
		if (core != null) core.release();
		core = null;
	}

    public static void enableDebug(boolean debug) {
		// Same Config.verbose field as setDebugOutput. setCacheDir reads it when mkdirs fails.
		Config.verbose = debug;
	}

    public static NoteTable getResources() {
		// Null until the first create() call.
		return resourceStore;
	}

	/** Stores the resource address. */
    public static void setResAddress(String address) {
		Config.baseUrl = address;
	}

    public static void setPlayAudio(boolean enable) {
		Config.enableRecording = enable;
	}

    public static void setLowMemoryMode(boolean lowMemory) {
		// Shares Config.paused with create, which sets it to true each time.
		Config.paused = lowMemory;
	}

    public static void setUserId(int userId) {
		// Stored as the decimal string of userId, so 42 becomes "42".
		Config.defaultUser = String.valueOf(userId);
	}

	// =========================================================================
	// Remaining view factory methods
	// =========================================================================

    public static XSRMPracticeViewInterface onCreateChallenge20AugView(Activity activity, RelativeLayout rl, int w, int h, int minScore) {
		if (core == null) return null;
        final SoloChallengeMode v = new SoloChallengeMode(activity);
		// Compact form of the same factory: configure and attachTo, then setHighScore with
		// minScore, then addView, all posted to rl.
		rl.post(new Runnable() { public void run() { v.configure(w, h); v.attachTo(rl);
			v.setHighScore(minScore);
			rl.addView(v, new RelativeLayout.LayoutParams(-1, -1)); }});
		return v;
	}

    public static XSRMPracticeViewInterface onCreateChallengeView(Activity activity, RelativeLayout rl, int w, int h, int minScore) {
		if (core == null) return null;
        final SoloChallengePage v = new SoloChallengePage(activity);
		rl.post(new Runnable() { public void run() {
			v.configure(w, h); v.attachTo(rl);
			v.setHighScore(minScore);
			rl.addView(v, new RelativeLayout.LayoutParams(-1, -1)); }});
		return v;
	}

    public static XSRMPracticeViewInterface onCreatePhrase20AugView(Activity activity, RelativeLayout rl, int first, int second, int third, int startIndex) {
		if (core == null) return null;
        final PhrasePracticeMode v = new PhrasePracticeMode(activity);
		rl.post(new Runnable() { public void run() {
			// configurePhrase takes the three ints in place of configure(w, h), and setStartIndex
			// runs before attachTo.
			v.configurePhrase(first, second, third);
			v.setStartIndex(startIndex);
			v.attachTo(rl);
			rl.addView(v, new RelativeLayout.LayoutParams(-1, -1)); }});
		return v;
	}

    public static XSRMPracticeViewInterface onCreatePhraseView(Activity activity, RelativeLayout rl, int first, int second, int third, int startIndex) {
		if (core == null) return null;
        final PhrasePracticeView v = new PhrasePracticeView(activity);
		rl.post(new Runnable() { public void run() {
			v.configurePhrase(first, second, third);
			v.setStartIndex(startIndex);
			v.attachTo(rl);
			rl.addView(v, new RelativeLayout.LayoutParams(-1, -1)); }});
		return v;
	}

    public static XSRMPracticeViewInterface onCreatePractice20AugView(Activity activity, RelativeLayout rl, int w, int h, int minScore) {
		if (core == null) return null;
        final SoloPracticeMode v = new SoloPracticeMode(activity);
		rl.post(new Runnable() { public void run() { v.configure(w, h); v.attachTo(rl);
			v.setHighScore(minScore);
			rl.addView(v, new RelativeLayout.LayoutParams(-1, -1)); }});
		return v;
	}

    public static XSRMPracticeViewInterface onCreatePracticeView(Activity activity, RelativeLayout rl, int w, int h, int minScore) {
		if (core == null) return null;
        final PracticeView2 v = new PracticeView2(activity);
		rl.post(new Runnable() { public void run() { v.configure(w, h); v.attachTo(rl);
			v.setHighScore(minScore);
			rl.addView(v, new RelativeLayout.LayoutParams(-1, -1)); }});
		return v;
	}

    public static XSRMPracticeViewInterface onCreateScorePlayForSynphonyView(
            Activity activity, RelativeLayout rl, int w, int h) {
        if (core == null) return null;
        // Same posted configure, attachTo and addView sequence as the other score-play factories
        // that follow.
        final ScorePlayForSynphonyView v = new ScorePlayForSynphonyView(activity);
        rl.post(new Runnable() { @Override public void run() {
            v.configure(w, h);
            v.attachTo(rl);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            rl.addView(v, lp);
        }});
        return v;
    }

    public static XSRMPracticeViewInterface onCreateScorePlayForTeachView(
            Activity activity, RelativeLayout rl, int w, int h) {
        if (core == null) return null;
        final ScorePlayView3 v = new ScorePlayView3(activity);
        rl.post(new Runnable() { @Override public void run() {
            v.configure(w, h);
            v.attachTo(rl);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            rl.addView(v, lp);
        }});
        return v;
    }

    public static XSRMPracticeViewInterface onCreateScorePlaySvg20AugView(
            Activity activity, RelativeLayout rl, int w, int h) {
        if (core == null) return null;
        final ScorePlaySvg20AugPractice v = new ScorePlaySvg20AugPractice(activity);
        rl.post(new Runnable() { @Override public void run() {
            v.configure(w, h);
            v.attachTo(rl);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            rl.addView(v, lp);
        }});
        return v;
    }

    public static XSRMPracticeViewInterface onCreateScorePlaySvgView(
            Activity activity, RelativeLayout rl, int w, int h) {
        if (core == null) return null;
        final PracticeScreen v = new PracticeScreen(activity);
        rl.post(new Runnable() { @Override public void run() {
            v.configure(w, h);
            v.attachTo(rl);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            rl.addView(v, lp);
        }});
        return v;
    }

    public static XSRMPracticeViewInterface onCreateScorePlayView(
            Activity activity, RelativeLayout rl, int w, int h) {
        if (core == null) return null;
        final ScorePlayView v = new ScorePlayView(activity);
        rl.post(new Runnable() { @Override public void run() {
            v.configure(w, h);
            v.attachTo(rl);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            rl.addView(v, lp);
        }});
        return v;
    }

    public static XSRMPracticeViewInterface onCreateVoicePractice(int arg1, int arg2, int arg3) {
		// Needs no engine and adds nothing to any layout. The download starts here, before the
		// presenter is returned.
		DownloadPresenter d = new DownloadPresenter();
		d.init(arg1, arg2, arg3);
		d.startJsonDownload();
		return d;
	}

    public static XSRMPracticeViewInterface serviceForHandMode(
            Activity activity, RelativeLayout rl, int w, int h) {
        if (core == null) return null;
        final PracticeService v = new PracticeService(activity);
        // Only configure and getHandMode run in the posted step. The view is neither attached nor
        // added to rl here, so placing it is left to the caller.
        rl.post(new Runnable() { @Override public void run() {
            v.configure(w, h);
            v.getHandMode();
        }});
        return v;
    }
}
