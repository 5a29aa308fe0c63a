/*
 * Plays a music file as fixed-size PCM blocks through an AudioTrack, optionally mixed with a
 * looped accompaniment and preceded by a count-in. startPlayback checks the path and starts a
 * loader thread. The loader (runLoader) builds count-in, accompaniment and page blocks from three
 * SampleBuffers, then loadFile decodes the music into block lists. play starts a playback thread
 * that waits on prepared and loadFinished, then writes blocks paced by writeIntervalMillis. The
 * two threads share the block lists through the synchronized addSegment and getSegment, plus
 * volatile flags; configure must run first, and results are posted to handler as numbered
 * messages.
 */
package com.zennolia.xsrmservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.zennolia.xsrmservice.route.Bounds;
import com.zennolia.xsrmservice.route.Measurement2;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.route.SampleBuffer;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.audio.ListSampleSource;
import com.zennolia.xsrmservice.audio.SampleMarker;
import com.zennolia.xsrmservice.audio.SampleSource;
import com.zennolia.xsrmservice.audio.StreamSampleSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.surina.soundtouch.SoundTouch;

public class BackgroundMusicPlayer implements SampleMarker {

    /**
     * Current settings. startPlayback assigns it before checking the path, so it can change even
     * when the call returns false.
     */
    DetectionConfig config;
    /**
     * Lead-in and body lengths in samples, built by ViewUtils.buildMeasureBounds; play and
     * runLoader both need it non-null.
     */
    Bounds timing;
    SampleSource audioSource;
    int sampleRate;
    int channels;
    /**
     * Samples per channel in one block; every list entry holds frameSize * channels shorts.
     */
    int frameSize;
    /**
     * Loop wrap point for looping playback: the decoded body length rounded down to whole beats,
     * in blocks.
     */
    int totalSegments;
    Handler handler;
    /**
     * Set by loadFile once decoding has ended or failed; the playback wait loops use it to stop
     * waiting for more blocks.
     */
    volatile boolean loadFinished;
    Thread playThread;
    Thread workerThread;
    /**
     * Set by runLoader once the count-in and page blocks exist; both playback threads spin on it
     * before starting the track.
     */
    volatile boolean prepared;
    Context context;
    /**
     * Body blocks plus trailing silent padding; the denominator for playback progress.
     */
    int totalBlocks;
    AudioTrack audioTrack;
    /**
     * Settings of the last decode. runLoader compares them with the new config to decide whether
     * the decoded lists can be kept.
     */
    boolean lastFromAssets;
    String lastPath;
    double lastBpm;
    float lastRate;
    long lastModifiedStamp;
    /**
     * Shared all-zero block. Lists hold this one instance by reference, and addSegment tells
     * silence apart by identity, not by content.
     */
    Sample2 silentSegment;
    /**
     * When set (or when Config.paused is set), loadFile averages the source down to this player's
     * rate and channel count and uses full background gain.
     */
    protected boolean forceDownmix;
    int segmentIndex;
    int progressMax;
    long totalSamples;
    SoundTouch soundTouch;
    /**
     * Weight of the background sample when it is mixed into music, in addSegment and mixInto; 0.4
     * by default, 1.0 in downmix mode.
     */
    double mixGain;
    float[] floatBuffer;
    /**
     * Progress of the partly filled block in shortBuffer; these fields persist between
     * fillSegments calls so output is split into exact blocks.
     */
    int pendingCount;
    double pendingEnergy;
    short[] shortBuffer;
    boolean limitToEnd;
    int endBlock;
    /**
     * Accompaniment blocks, index-aligned with decodedSegments, followed by silent padding; also
     * the block source while looping.
     */
    List<Sample2> paddedSegments;
    /**
     * Music-only decoded blocks in order; their count is what addSegment returns.
     */
    List<Sample2> decodedSegments;
    /**
     * Music mixed with the accompaniment block at the same index, one entry per decodedSegments
     * entry.
     */
    List<Sample2> alternateSegments;
    /**
     * Either decodedSegments or alternateSegments, chosen by setAlternateMode; non-looping
     * playback reads from it.
     */
    List<Sample2> activeSegments;
    /**
     * Index of the block being played; written by the playback thread and reset by startPlayback
     * and stopPlayback.
     */
    volatile int playbackPosition;
    Timer timer;
    /**
     * Count-in blocks from the first buffer, played by playSegments.
     */
    List<Sample2> playedSegments;
    boolean reportProgress;
    boolean alternateMode;
    /**
     * Interleaved accompaniment samples from the second buffer, repeated end to end by loadFile to
     * fill paddedSegments.
     */
    short[] bgSamples;
    int bgSampleCount;
    /**
     * Set by stopPlayback while a play loop runs; the loop resets playbackPosition to 0 after it
     * exits.
     */
    volatile boolean seekRequested;
    double lastReportedPosition;
    List<Sample2> pageSegments;
    /**
     * Timing anchor for reportTime: playback position in seconds at baseMillis, to which
     * elapsedMillis is added.
     */
    double offsetSeconds;
    long elapsedMillis;
    long baseMillis;
    long lastTickMillis;
    boolean started;
    /**
     * Absolute sample level a block must exceed somewhere to count as audible when paddedSegments
     * is filled.
     */
    int silenceThreshold;
    boolean useTimer;
    boolean showProgress;
    volatile boolean looping;
    volatile boolean hasError;
    volatile boolean playing;
    long writeIntervalMillis;
    int leadMillis;
    int maxProgress;
    int progressPercent;

    /**
     * Writes the count-in blocks from playedSegments, pacing each write to about one block
     * duration.
     */
    private void playSegments() throws InterruptedException {
        long lastTime = System.currentTimeMillis();
        Bounds bounds = timing;
        // The count-in spans the lead-in plus body; for example 12000 + 96000 samples with
        // frameSize 4096 gives 26 whole blocks, and any remainder is dropped.
        int totalSamples = bounds.leadInSamples + bounds.bodySamples;
        int totalFrames = totalSamples / frameSize;
        
        for (int i = 0; i < totalFrames; i++) {
            // Checked each block so stopThread or stopPlayback ends the count-in within one block.
            if (!playing) break;
            
            Sample2 item;
            synchronized (this) {
                // Locked on this so the read does not interleave with runLoader refilling
                // playedSegments.
                if (i >= 0 && i < playedSegments.size()) {
                    item = playedSegments.get(i);
                } else {
                    item = null;
                }
            }
            
            // Fewer count-in blocks than totalFrames ends the count-in early instead of failing.
            if (item == null) {
                boolean verbose = Config.verbose;
                break;
            }
            
            audioTrack.write(item.samples, 0, item.samples.length);
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastTime;
            
            // Sleeps only for the part of the interval the write did not use, so a slow write is
            // not followed by a full extra wait.
            if (elapsed < writeIntervalMillis) {
                Thread.sleep(writeIntervalMillis - elapsed);
            }
            
            lastTime = System.currentTimeMillis();
        }
        
        // A stop during the count-in rewinds the music to its start.
        if (seekRequested) {
            playbackPosition = 0;
            seekRequested = false;
        }
    }

    /**
     * Body of the thread started by play. Waits for the loader, starts the track, holds for
     * delayMillis, runs runPlayLoop, and always tears the track down at the end, even after an
     * exception.
     */
    static void runPlaybackThread(BackgroundMusicPlayer instance, int delayMillis) {
        try {
            // Polls until runLoader has built the count-in and page blocks for the current config.
            while (!instance.prepared) {
                Thread.sleep(10);
            }
            
            // Waits until the block at playbackPosition has been decoded, unless the decode has
            // ended or failed, or playback was stopped.
            while (instance.playing && instance.playbackPosition >= instance.activeSegments.size()) {
                Thread.sleep(10);
                if (instance.loadFinished || instance.hasError) {
                    break;
                }
            }
            
            instance.audioTrack.play();
            
            // A negative delay (lead-in longer than leadMillis) skips the wait.
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            
            if (instance.playing && !instance.hasError) {
                instance.runPlayLoop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported as message 12 carrying the exception text.
            Message msg = instance.handler.obtainMessage(12, e.getLocalizedMessage());
            instance.handler.sendMessage(msg);
        }
        
        // Stops the periodic time reports that play scheduled.
        if (instance.useTimer) {
            instance.timer.cancel();
        }
        
        instance.stopAudioTrack();
        if (instance.audioTrack != null) {
            instance.audioTrack.flush();
        }
    }

    /**
     * Same as runPlaybackThread, but plays the count-in blocks first when config.verbose is set.
     * It does not wait for the first music block.
     */
    static void runCountInThread(BackgroundMusicPlayer instance, int delayMillis) {
        try {
            while (!instance.prepared) {
                Thread.sleep(10);
            }
            
            instance.audioTrack.play();
            
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            
            // The count-in comes from playedSegments, which runLoader builds from the first
            // buffer.
            if (instance.playing && instance.config.verbose) {
                instance.playSegments();
            }
            
            if (instance.playing && !instance.hasError) {
                boolean countIn = instance.config.verbose;
                instance.runPlayLoop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = instance.handler.obtainMessage(12, e.getLocalizedMessage());
            instance.handler.sendMessage(msg);
        }
        
        if (instance.useTimer) {
            instance.timer.cancel();
        }
        
        instance.stopAudioTrack();
        if (instance.audioTrack != null) {
            instance.audioTrack.flush();
        }
    }

    /**
     * Stops the track only when getState() is 1, the platform's initialized state, since stopping
     * an uninitialized track throws.
     */
    private void stopAudioTrack() {
        if (audioTrack != null && audioTrack.getState() == 1) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
                // After a failed stop the reference is dropped, so later flush and release calls
                // skip this track.
                audioTrack = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Main playback loop. Writes the block at playbackPosition, then advances one block per
     * iteration, pacing by writeIntervalMillis, until stopped or out of data; it posts progress
     * and, when the end is reached, a finish message.
     */
    private void runPlayLoop() throws InterruptedException {
        double sec = sampleRate;
        // The first block is written before the clocks are anchored, so timing starts from the
        // moment the track holds data.
        Sample2 firstElem = getSegment(playbackPosition);
        if (firstElem != null) {
            audioTrack.write(firstElem.samples, 0, firstElem.samples.length);
        }
        
        long startTime;
        // Locked because reportTime reads these fields from the timer thread.
        synchronized (this) {
            startTime = System.currentTimeMillis();
            lastTickMillis = startTime;
            baseMillis = startTime;
            elapsedMillis = 0L;
            // Start offset in seconds; for example position 10 with frameSize 4096 at 48000 Hz
            // gives 0.853 s.
            offsetSeconds = (double) (playbackPosition * frameSize) / sec;
        }
        
        started = true;
        // Message 6 carries the wall-clock start time.
        Message msg = handler.obtainMessage(6, new Long(startTime));
        handler.sendMessage(msg);
        
        if (useTimer) {
            synchronized (this) {
                baseMillis = System.currentTimeMillis();
                lastTickMillis = baseMillis;
                elapsedMillis = 0L;
                offsetSeconds = (double) (playbackPosition * frameSize) / sec;
            }
        }
        
        int lastProgress = 0;
        if (reportProgress) {
            // Progress as a share of progressMax; for example position 50 of 200 blocks with
            // progressMax 100 gives 25.
            lastProgress = (int) ((double) playbackPosition / totalBlocks * progressMax);
            if (lastProgress != 0) {
                Message progMsg = handler.obtainMessage(3, new Measurement2(lastProgress, playbackPosition * frameSize));
                handler.sendMessage(progMsg);
            }
        }
        
        long lastTime = System.currentTimeMillis();
        // finished stays true when the loop ends by running out of data; a stop through playing
        // takes reachedEnd instead, which is true only if data had already run out at some point.
        boolean finished = true;
        boolean reachedEnd = false;
        
        while (true) {
            if (!playing) {
                finished = reachedEnd;
                break;
            }
            
            // Advances before the end checks, so the block at the old position is never written
            // twice.
            playbackPosition++;
            
            if (!looping) {
                // With limitToEnd, endBlock is an exclusive stop index.
                if (limitToEnd && playbackPosition >= endBlock) {
                    break;
                }
                
                // Waits for the loader to catch up. If the decode has ended, it falls through with
                // reachedEnd set, and the check below decides whether to stop.
                while (playbackPosition >= activeSegments.size()) {
                    if (loadFinished || hasError) {
                        reachedEnd = true;
                        break;
                    }
                    Thread.sleep(10);
                }
                
                if ((loadFinished || hasError) && playbackPosition >= decodedSegments.size()) {
                    break;
                }
            } else if (playbackPosition >= totalSegments) {
                playbackPosition = 0;
            }
            
            // Past the end of the active list getSegment returns the silent block, so the track
            // keeps receiving data.
            Sample2 currentElem = getSegment(playbackPosition);
            if (currentElem != null) {
                audioTrack.write(currentElem.samples, 0, currentElem.samples.length);
            }
            
            // With the timer on, the clock is re-anchored to each block's position, so reportTime
            // measures time from the last write.
            if (useTimer) {
                synchronized (this) {
                    baseMillis = System.currentTimeMillis();
                    lastTickMillis = baseMillis;
                    elapsedMillis = 0L;
                    offsetSeconds = (double) (playbackPosition * frameSize) / sec;
                }
            }
            
            if (reportProgress) {
                int currentProgress = 0;
                if (playbackPosition > 0 && totalBlocks > 0) {
                    currentProgress = (int) ((double) playbackPosition / totalBlocks * progressMax);
                }
                
                // Progress is posted only when the integer value changes, so long tracks do not
                // flood the handler.
                if (currentProgress != lastProgress) {
                    Message currMsg = handler.obtainMessage(3, new Measurement2(currentProgress, playbackPosition * frameSize));
                    handler.sendMessage(currMsg);
                }
                lastProgress = currentProgress;
            }
            
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastTime;
            // Clamped because the wall clock can step backwards.
            if (elapsed < 0) {
                elapsed = 0;
            }
            
            if (elapsed < writeIntervalMillis) {
                Thread.sleep(writeIntervalMillis - elapsed);
            }
            
            lastTime = System.currentTimeMillis();
        }
        
        String finishMsg = "Playing finished: " + String.valueOf(finished);
        // A stop made through stopPlayback during the loop rewinds the music to the start.
        if (seekRequested) {
            playbackPosition = 0;
            seekRequested = false;
        }
        
        // On a natural end, posts full progress, then message 12 with no text as the end signal.
        if (finished) {
            playbackPosition = 0;
            Message doneMsg = handler.obtainMessage(3, new Measurement2(progressMax, totalBlocks * frameSize));
            handler.sendMessage(doneMsg);
            Message endMsg = handler.obtainMessage(12, null);
            handler.sendMessage(endMsg);
        }
    }

    /**
     * Creates the output track and time-stretch engine for the given format; it must run before
     * play, startPlayback or release.
     */
    public void configure(int sampleRate, int channels, int frameSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameSize = frameSize;
        
        // 4 and 12 are the platform's mono and stereo output channel masks; any count other than 1
        // is treated as stereo.
        int channelConfig = channels == 1 ? 4 : 12;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, 2);
        
        // Stream type 3 is the music stream and mode 1 is streaming mode, so blocks are pushed
        // with write; encoding 2 is 16-bit PCM.
        audioTrack = new AudioTrack(3, this.sampleRate, channelConfig, 2, bufferSize, 1);
        // One block's duration; for example 4096 frames at 48000 Hz gives 85 ms, the same as the
        // constructor's default.
        writeIntervalMillis = (long) ((this.frameSize * 1000.0) / this.sampleRate);
        
        if (soundTouch == null) {
            soundTouch = new SoundTouch();
        }
        
        soundTouch.a(this.sampleRate, channels);
    }

    /**
     * Starts playback of the current config on a new thread; it returns false, doing nothing, if
     * startPlayback has not set config and timing.
     */
    public boolean play() {
        boolean success = false;
        DetectionConfig cfg = config;
        
        if (cfg != null && timing != null) {
            // Joins any earlier playback thread first, so two threads never write to the track at
            // once.
            stopThread();
            started = false;
            
            if (useTimer) {
                timer = new Timer();
                // Time reports run every 20 ms from the moment play is called, before the track
                // starts. They post only forward movement, from no position yet.
                lastReportedPosition = -1.0;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BackgroundMusicPlayer.reportTime(BackgroundMusicPlayer.this);
                    }
                }, 0L, 20L);
            }
            
            // The lead-in already sounds for part of leadMillis, so only the rest is waited; for
            // example 1000 ms minus 24000 samples at 48000 Hz leaves 500 ms.
            int offsetMillis = (leadMillis - timing.leadInSamples * 1000 / sampleRate);
            success = true;
            // Set before the thread starts, because the thread's loops exit as soon as playing is
            // false.
            playing = true;
            
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BackgroundMusicPlayer.runPlaybackThread(BackgroundMusicPlayer.this, offsetMillis);
                }
            });
            playThread.start();
        }
        
        return success;
    }

    /**
     * Loader thread body. Builds count-in, accompaniment and page material from the three buffers,
     * marks prepared, then decodes the music file unless the previous decode can be kept. Each
     * stage is skipped once the thread is interrupted.
     */
    static void runLoader(BackgroundMusicPlayer instance, SampleBuffer buffer1, SampleBuffer buffer2, SampleBuffer buffer3) {
        // Cleared even if the thread is already interrupted, so no stale count-in survives a
        // config change.
        instance.playedSegments.clear();
        
        if (!instance.workerThread.isInterrupted()) {
            short[] src = buffer1.samples;
            int srcCount = buffer1.count;
            // Here writeIndex serves as the channel count and capacity as the start frame of the
            // copied span.
            int srcChannels = buffer1.writeIndex;
            int srcStart = buffer1.capacity;
            
            DetectionConfig cfg = instance.config;
            
            // bufferSizes[0] is the number of times the clip is stamped; each copy starts one
            // beatDuration after the previous one.
            int numMeasures = cfg.bufferSizes[0];
            double blockSizeFactor = ViewUtils.beatDuration(cfg, instance.sampleRate);
            Bounds bounds = instance.timing;
            int totalSamples = bounds.bodySamples + bounds.leadInSamples;
            short[] destBuffer = new short[totalSamples * srcChannels];
            
            // The clip is at most one beatDuration long and never runs past the buffer's filled
            // part.
            int copyLimit = srcCount - srcStart;
            int copySize = (int) blockSizeFactor;
            if (copySize >= copyLimit) {
                copySize = copyLimit;
            }
            
            for (int measure = 0; measure < numMeasures; measure++) {
                int srcOffset = srcStart * srcChannels;
                // For example, with lead-in 12000, beatDuration 24000.0 and 2 channels, copy 3
                // lands at (12000 + 72000) * 2 = 168000.
                int destOffset = (int) (bounds.leadInSamples + measure * blockSizeFactor) * srcChannels;
                System.arraycopy(src, srcOffset, destBuffer, destOffset, copySize * srcChannels);
            }
            
            // The count-in spans lead-in plus body samples, split into whole blocks.
            instance.splitSegments(destBuffer, totalSamples, srcChannels, instance.playedSegments);
        }
        
        if (!instance.workerThread.isInterrupted()) {
            short[] src = buffer2.samples;
            int srcCount = buffer2.count;
            int srcChannels = buffer2.writeIndex;
            int srcStart = buffer2.capacity;
            
            DetectionConfig cfg = instance.config;
            
            int numMeasures = cfg.bufferSizes[0];
            double blockSizeFactor = ViewUtils.beatDuration(cfg, instance.sampleRate);
            Bounds bounds = instance.timing;
            // The accompaniment has no lead-in; it covers only the body and loops from there.
            int totalSamples = bounds.bodySamples;
            short[] destBuffer = new short[totalSamples * srcChannels];
            
            int copyLimit = srcCount - srcStart;
            int copySize = (int) blockSizeFactor;
            if (copySize >= copyLimit) {
                copySize = copyLimit;
            }
            
            for (int measure = 0; measure < numMeasures; measure++) {
                int srcOffset = srcStart * srcChannels;
                int destOffset = (int) (measure * blockSizeFactor) * srcChannels;
                System.arraycopy(src, srcOffset, destBuffer, destOffset, copySize * srcChannels);
            }
            
            // bgSamples is what loadFile repeats end to end into paddedSegments, so a reload needs
            // this stage to have run.
            instance.bgSamples = destBuffer;
            instance.bgSampleCount = totalSamples * srcChannels;
        }
        
        if (!instance.workerThread.isInterrupted()) {
            short[] src = buffer3.samples;
            int srcCount = buffer3.count;
            int srcChannels = buffer3.writeIndex;
            int srcStart = buffer3.capacity;
            
            DetectionConfig cfg = instance.config;
            
            int numMeasures = cfg.bufferSizes[0];
            double blockSizeFactor = ViewUtils.beatDuration(cfg, instance.sampleRate);
            Bounds bounds = instance.timing;
            int totalSamples = bounds.bodySamples;
            short[] destBuffer = new short[totalSamples * srcChannels];
            
            int copyLimit = srcCount - srcStart;
            int copySize = (int) blockSizeFactor;
            if (copySize >= copyLimit) {
                copySize = copyLimit;
            }
            
            for (int measure = 0; measure < numMeasures; measure++) {
                int srcOffset = srcStart * srcChannels;
                int destOffset = (int) (measure * blockSizeFactor) * srcChannels;
                System.arraycopy(src, srcOffset, destBuffer, destOffset, copySize * srcChannels);
            }
            
            // Page blocks are rebuilt each time, as loadFile indexes them from 0 for the count-in
            // mix.
            instance.pageSegments.clear();
            instance.splitSegments(destBuffer, totalSamples, srcChannels, instance.pageSegments);
        }
        
        // Set before decoding starts, so playback can start the track while the music is still
        // loading.
        instance.prepared = true;
        
        // A null or empty output path leaves the previous music lists as they are.
        if (!instance.workerThread.isInterrupted() && 
            instance.config.outputPath != null && 
            !instance.config.outputPath.equals("")) {
            
            boolean needsReload = true;
            // "@empty" and "@buffers" are never kept; they are rebuilt on each call.
            if (!instance.config.outputPath.equals("@empty") && !instance.config.outputPath.equals("@buffers")) {
                if (instance.config.autoStop == instance.lastFromAssets &&
                    instance.config.outputPath.equals(instance.lastPath) &&
                    instance.config.minLevel == instance.lastBpm &&
                    instance.config.scaleFactor == instance.lastRate) {
                    
                    if (instance.config.outputPath.equals(instance.lastPath)) {
                        try {
                            File file = new File(instance.config.outputPath);
                            // A stamp of 0 means the file could not be stamped last time, so the
                            // date check is skipped.
                            if (instance.lastModifiedStamp == 0L || file.lastModified() == instance.lastModifiedStamp) {
                                // The previous decode is kept only if its progress got at least to
                                // one below maxProgress, meaning it ran to about the end.
                                if (instance.progressPercent + 1 >= instance.maxProgress) {
                                    needsReload = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            if (needsReload) {
                instance.decodedSegments.clear();
                instance.paddedSegments.clear();
                instance.alternateSegments.clear();
                // Cleared before decoding so playback waits for the new blocks instead of ending
                // at once.
                instance.loadFinished = false;
                
                instance.lastFromAssets = instance.config.autoStop;
                instance.lastPath = instance.config.outputPath;
                instance.lastBpm = instance.config.minLevel;
                instance.lastRate = instance.config.scaleFactor;
                
                // The stamp is taken here so the next call can tell whether the file changed on
                // disk.
                File file = new File(instance.config.outputPath);
                if (file.exists() && !file.isDirectory()) {
                    instance.lastModifiedStamp = file.lastModified();
                } else {
                    instance.lastModifiedStamp = 0L;
                }
                
                instance.loadFile(instance.config.outputPath, instance.config.autoStop);
            } else {
                // The kept decode is reported as complete.
                instance.loadFinished = true;
                Message msg = instance.handler.obtainMessage(20, new Measurement2(instance.maxProgress, instance.segmentIndex * instance.frameSize));
                instance.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Decodes the music into decodedSegments block by block, pairing each block with the
     * accompaniment in paddedSegments and mixing the page blocks into the count-in span. It runs
     * on the loader thread, and any failure sets hasError and loadFinished. Returns whether it
     * ended without an exception.
     */
    private boolean loadFile(String path, boolean fromAssets) {
        boolean success = true;
        InputStream stream = null;
        
        try {
            progressPercent = 0;
            if (showProgress) {
                Message msg = handler.obtainMessage(20, new Measurement2(0, 0L));
                handler.sendMessage(msg);
            }
            
            long fileSize = 0L;
            int reduceFactor = 1;
            // "@empty" skips decoding; the music becomes the page blocks followed by silence.
            boolean isEmpty = path.equals("@empty");
            double durationMs = 0.0;
            
            if (!isEmpty) {
                // "@buffers" reads samples built from the config's offsets and note results
                // instead of a file.
                if (config.outputPath.equals("@buffers")) {
                    audioSource = new ListSampleSource(config.startOffset, config.endOffset, config.noteResults);
                } else {
                    if (fromAssets) {
                        stream = context.getAssets().open(path);
                        fileSize = stream.available();
                    } else {
                        File file = new File(path);
                        fileSize = file.length();
                        stream = new FileInputStream(file);
                    }
                    audioSource = new StreamSampleSource(stream);
                }
                
                // The value from sampleAt(fileSize) is treated as a duration in milliseconds
                // below.
                durationMs = audioSource.sampleAt(fileSize);
                if (Config.paused || forceDownmix) {
                    int srcRate = audioSource.getSampleRate();
                    int srcChannels = audioSource.getChannels();
                    // Integer ratio of input to output samples; for example 44100 Hz stereo to
                    // 44100 Hz mono gives 1 * 2 / 1 = 2, averaging sample pairs, while 44100 to
                    // 48000 gives 0, which only copies.
                    reduceFactor = srcRate / sampleRate * srcChannels / channels;
                }
            }
            
            DetectionConfig cfg = config;
            // Stretching by scaleFactor changes the output length in the same proportion.
            durationMs /= cfg.scaleFactor;
            
            // A positive maxLevel caps the length in seconds and gives "@empty" its length; with
            // maxLevel 0, "@empty" has zero length.
            if (cfg.maxLevel > 0.0) {
                double maxDuration = cfg.maxLevel * 1000.0;
                if (isEmpty || maxDuration < durationMs) {
                    durationMs = maxDuration;
                }
            }
            
            totalSamples = (long) (durationMs * sampleRate / 1000.0);
            // One block is dropped from the rounded-down count; for example 10000 ms at 48000 Hz
            // is 480000 samples, 117 whole blocks, so 116.
            int blockCount = (int) (totalSamples / frameSize - 1L);
            totalSamples = blockCount * frameSize;
            
            // Two periods of 60 / minLevel seconds of silent tail; for example minLevel 120 at
            // 48000 Hz with 4096-sample blocks gives 48000 / 4096 = 11 blocks.
            int paddingBlocks = (int) ((long) ((60.0 / cfg.minLevel) * 2.0 * sampleRate) / frameSize);
            totalBlocks = blockCount + paddingBlocks;
            double leadMs = cfg.threshold;
            
            short[] silentSamples = new short[frameSize * channels];
            // Gain 0 marks silence; the same array is never written afterwards.
            silentSegment = new Sample2(silentSamples, 0L);
            silentSegment.gain = 0.0;
            
            // Starts on the silent array, but hasAudio is true, so the first block gets a fresh
            // array before anything is written.
            short[] currentSamples = silentSamples;
            boolean hasAudio = true;
            double totalEnergy = 0.0;
            int bgIndex = 0;
            
            // Fill the background track by looping the accompaniment samples
            for (int block = 0; block < blockCount && !workerThread.isInterrupted(); block++) {
                // A silent block's array was not stored (silentSegment went in instead), so it can
                // be reused; audible blocks need a fresh array.
                if (hasAudio) {
                    currentSamples = new short[frameSize * channels];
                }
                
                hasAudio = false;
                totalEnergy = 0.0;
                
                // Precondition: bgSamples holds at least bgSampleCount samples and bgSampleCount
                // is positive, otherwise the exception sets hasError.
                for (int s = 0; s < frameSize * channels; s++) {
                    currentSamples[s] = bgSamples[bgIndex];
                    int value = currentSamples[s];
                    
                    if (value < 0) {
                        value = -value;
                    }
                    if (value > silenceThreshold) {
                        hasAudio = true;
                    }
                    
                    totalEnergy += value;
                    bgIndex++;
                    // Wraps the accompaniment so it repeats for as long as the music lasts.
                    if (bgIndex == bgSampleCount) {
                        bgIndex = 0;
                    }
                }
                
                if (hasAudio) {
                    int average = (int) (totalEnergy / (frameSize * channels));
                    double db = 0.0;
                    if (average != 0) {
                        // Level from the mean absolute sample; for example a mean of 3277 gives 20
                        // * log10(0.1) + 100 = 80.
                        db = (int) (Math.log10(average / 32767.0) * 20.0 + 100.0);
                    }
                    Sample2 newSegment = new Sample2(currentSamples, 0L);
                    newSegment.gain = db;
                    paddedSegments.add(newSegment);
                } else {
                    paddedSegments.add(silentSegment);
                }
            }
            
            // Whole beats in the accompaniment; for example 116 blocks * 4096 = 475136 samples
            // over 24000 per beat gives 19.
            int segmentCount = (int) (paddedSegments.size() * frameSize / (60.0 / cfg.minLevel * sampleRate));
            // The same beats in blocks, for example 19 * 24000 / 4096 = 111; looping playback
            // wraps here.
            totalSegments = (int) (segmentCount * 60.0 / cfg.minLevel * sampleRate / frameSize);
            
            // The padding is added after the beat count, so the silent tail does not affect the
            // loop point.
            for (int pad = 0; pad < paddingBlocks; pad++) {
                paddedSegments.add(silentSegment);
            }
            
            // Number of leading music blocks that get the page blocks mixed in.
            int leadOffset = 0;
            double countInBeats = cfg.gainOffset;
            if (countInBeats > 0.0) {
                double beatDuration;
                beatDuration = 60.0 / cfg.minLevel;
                // bufferSizes[1] of 8 halves the beat; 16 quarters the full beat instead (not the
                // halved one).
                if (cfg.bufferSizes[1] == 8) {
                    beatDuration /= 2.0;
                }
                double leadDuration;
                leadDuration = beatDuration;
                if (cfg.bufferSizes[1] == 16) {
                    leadDuration = beatDuration / 4.0;
                }
                // For example, 4 count-in beats at minLevel 120 with 48000 Hz and 4096-sample
                // blocks gives 0.5 * 4 * 48000 / 4096 = 23 blocks.
                leadOffset = (int) (leadDuration * countInBeats * sampleRate / frameSize);
            }
            
            if (!isEmpty) {
                // Reset so the first output block gets index 0.
                segmentIndex = -1;
                if (Config.paused || forceDownmix) {
                    mixGain = 1.0;
                }
                
                // Stretching goes through soundTouch only when scaleFactor differs from 1.
                boolean timeStretch = cfg.scaleFactor != 1.0;
                ArrayList<Sample2> tempSegments = new ArrayList<Sample2>();
                float[] mixBuffer = new float[frameSize * channels];
                floatBuffer = new float[frameSize * 2 * channels];
                shortBuffer = new short[frameSize * channels];
                pendingCount = 0;
                pendingEnergy = 0.0;
                totalEnergy = 0.0;
                
                soundTouch.b();
                // Repeated until the call returns 0, before the new scale factor is set, so no
                // output from an earlier decode leaks into this one.
                while (soundTouch.b(floatBuffer, frameSize * 2) != 0) {
                }
                soundTouch.a(config.scaleFactor);
                
                short[] pendingSamples = new short[frameSize * channels];
                boolean done = false;
                int pageIndex = 0;
                int lastProgress = 0;
                int pendingIndex = 0;
                // Labelled so the block limit can exit both loops at once.
                timeLabel: while (audioSource.isOpen()) {
                    if (done || workerThread.isInterrupted()) {
                        break;
                    }
                    
                    short[] chunk = audioSource.readSamples();
                    int chunkLen = chunk.length;
                    
                    if (Config.paused || forceDownmix) {
                        // A factor of 0 or 1 copies the chunk instead of averaging it.
                        if (reduceFactor != 0 && reduceFactor != 1) {
                            // Each output sample averages reduceFactor neighbours; trailing input
                            // that does not fill a group is dropped.
                            short[] downmixed = new short[chunkLen / reduceFactor];
                            for (int i = 0; i < chunkLen / reduceFactor; i++) {
                                int sum = 0;
                                for (int j = 0; j < reduceFactor; j++) {
                                    sum += chunk[i * reduceFactor + j];
                                }
                                downmixed[i] = (short) (sum / reduceFactor);
                            }
                            chunk = downmixed;
                        } else {
                            short[] copy = new short[chunkLen];
                            System.arraycopy(chunk, 0, copy, 0, chunkLen);
                            chunk = copy;
                        }
                        chunkLen = chunk.length;
                    }
                    
                    for (int c = 0; c < chunkLen; c++) {
                        int sample = chunk[c];
                        
                        // Applies tempoRatio and then a soft curve 2a - a²/32767, odd in sign; for
                        // example 10000 with ratio 1.5 gives a = 15000, and 30000 - 6866 = 23133.
                        if (cfg.tempoRatio != 1.0) {
                            double amplified = sample * cfg.tempoRatio;
                            double doubled = amplified + amplified;
                            double squared = amplified * amplified / 32767.0;
                            sample = (short) (int) (amplified < 0.0 ? doubled + squared : doubled - squared);
                        }
                        
                        pendingSamples[pendingIndex] = (short) sample;
                        // The float copy feeds soundTouch only when stretching.
                        if (timeStretch) {
                            mixBuffer[pendingIndex] = sample / 32767.0F;
                        }
                        pendingIndex++;
                        
                        if (sample < 0) {
                            sample = -sample;
                        }
                        totalEnergy += sample;
                        
                        // Counts shorts, so a block completes after frameSize frames of all
                        // channels.
                        if (pendingIndex == frameSize * channels) {
                            int average = (int) (totalEnergy / (frameSize * channels));
                            double db = 0.0;
                            if (average != 0) {
                                db = (int) (Math.log10(average / 32767.0) * 20.0 + 100.0);
                            }
                            
                            tempSegments.clear();
                            if (timeStretch) {
                                soundTouch.a(mixBuffer, frameSize);
                                // Stretching can yield zero or several blocks per input block;
                                // fillSegments carries partial output forward.
                                fillSegments(frameSize, tempSegments, frameSize * channels, false);
                            } else {
                                // pendingSamples is stored directly, so a new array is allocated
                                // below before refilling.
                                Sample2 single = new Sample2(pendingSamples, 0L);
                                single.gain = db;
                                tempSegments.add(single);
                            }
                            
                            int numSegments = tempSegments.size();
                            for (int s = 0; s < numSegments; s++) {
                                segmentIndex++;
                                Sample2 current = tempSegments.get(s);
                                
                                // Mixes page block pageIndex into each of the first leadOffset
                                // blocks; pageSegments must hold at least leadOffset blocks.
                                if (segmentIndex < leadOffset) {
                                    Sample2 background = pageSegments.get(pageIndex);
                                    mixInto(current, background);
                                    pageIndex++;
                                }
                                
                                if (showProgress) {
                                    progressPercent = 0;
                                    if (segmentIndex > 0 && blockCount > 0) {
                                        progressPercent = (int) ((double) segmentIndex / blockCount * maxProgress);
                                    }
                                    if (progressPercent != lastProgress) {
                                        Message msg = handler.obtainMessage(20, new Measurement2(progressPercent, segmentIndex * frameSize));
                                        handler.sendMessage(msg);
                                    }
                                    lastProgress = progressPercent;
                                }
                                
                                // Stops once blockCount music blocks exist, so the decode matches
                                // the planned length exactly.
                                if (addSegment(current) == blockCount) {
                                    done = true;
                                    break timeLabel;
                                }
                            }
                            
                            // Once done, the arrays are left as they are because nothing more is
                            // read.
                            if (!done) {
                                pendingSamples = new short[frameSize * channels];
                                pendingIndex = 0;
                                totalEnergy = 0.0;
                            }
                        }
                    }
                }
                
                // A short source leaves stretched output pending; it is drained with the final
                // partial block flushed.
                if (!done && !workerThread.isInterrupted() && timeStretch) {
                    tempSegments.clear();
                    soundTouch.b();
                    fillSegments(frameSize, tempSegments, frameSize * channels, true);
                    
                    int numSegments = tempSegments.size();
                    for (int s = 0; s < numSegments; s++) {
                        segmentIndex++;
                        Sample2 current = tempSegments.get(s);
                        
                        if (segmentIndex < leadOffset) {
                            Sample2 background = pageSegments.get(pageIndex);
                            mixInto(current, background);
                            pageIndex++;
                        }
                        
                        if (showProgress) {
                            progressPercent = 0;
                            if (segmentIndex > 0 && blockCount > 0) {
                                progressPercent = (int) ((double) segmentIndex / blockCount * maxProgress);
                            }
                            if (progressPercent != lastProgress) {
                                Message msg = handler.obtainMessage(20, new Measurement2(progressPercent, frameSize * segmentIndex));
                                handler.sendMessage(msg);
                            }
                            lastProgress = progressPercent;
                        }
                        
                        if (addSegment(current) == blockCount) {
                            done = true;
                            break;
                        }
                    }
                }
                
                // The source is rewound and the stream closed only on the normal path; the catch
                // below closes the stream on failure.
                audioSource.rewind();
                if (stream != null) {
                    stream.close();
                }
                // Set before the silent tail is added, so playback may already see the end of
                // decoding.
                loadFinished = true;
                
                String statusMsg;
                if (done) {
                    statusMsg = "Check m_BackgroundMusicTotalSampleCount: " + String.valueOf(decodedSegments.size() * frameSize);
                } else {
                    statusMsg = "The length of mp3 is not expected: " + String.valueOf(decodedSegments.size() * frameSize);
                }
                statusMsg.toString();
                
                // The silent tail follows the music; addSegment pairs each padding block with the
                // accompaniment's own silent tail.
                for (int pad = 0; pad < paddingBlocks; pad++) {
                    addSegment(silentSegment);
                }
            } else {
                // The first leadOffset blocks are page blocks, and the rest up to totalBlocks are
                // silent.
                int p = 0;
                while (p < leadOffset) {
                    addSegment(pageSegments.get(p));
                    p++;
                }
                while (p < totalBlocks) {
                    addSegment(silentSegment);
                    p++;
                }
                String statusMsg = "Check m_BackgroundMusicTotalSampleCount: " + String.valueOf(decodedSegments.size() * frameSize);
                statusMsg.toString();
                loadFinished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
            loadFinished = true;
            success = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        
        // Message 10 carries the success flag; it is skipped after an interrupt because a newer
        // load replaces this one.
        if (!workerThread.isInterrupted()) {
            Message msg = handler.obtainMessage(10, new Boolean(success));
            handler.sendMessage(msg);
        }
        
        return success;
    }

    /**
     * Loads a new config and starts the loader for it. It returns false when the path has the
     * wrong extension or the file is missing, and true after starting the loader or clearing with
     * a null config.
     */
    public boolean startPlayback(DetectionConfig newConfig, SampleBuffer buffer1, SampleBuffer buffer2, SampleBuffer buffer3) {
        boolean success;
        
        // The previous loader is interrupted and joined first, so two loaders never fill the
        // shared lists at once.
        if (workerThread != null) {
            try {
                workerThread.interrupt();
                workerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        config = newConfig;
        success = false;
        
        // A null config clears timing, which makes play refuse to start, and switches back to the
        // music-only list.
        if (config == null) {
            timing = null;
            setAlternateMode(false);
            success = true;
        } else {
            boolean isEmpty = false;
            // A null or empty path skips every check; the loader then builds the count-in only.
            if (config.outputPath != null && !config.outputPath.isEmpty()) {
                if (config.outputPath.equals("@empty")) {
                    isEmpty = true;
                } else if (!config.outputPath.equals("@buffers")) {
                    String lowerPath = config.outputPath.toLowerCase();
                    // Only paths ending in "." followed by the abbreviateExtension value of "mp3"
                    // or "syn" are accepted, compared in lower case.
                    if (!lowerPath.endsWith("." + ViewUtils.abbreviateExtension("mp3")) && 
                        !lowerPath.endsWith("." + ViewUtils.abbreviateExtension("syn"))) {
                        return false;
                    }
                }
            }
            
            if (!isEmpty && config.outputPath != null && !config.outputPath.equals("@buffers")) {
                // autoStop means the path names a file at the root of the app assets.
                if (config.autoStop) {
                    boolean found = false;
                    String fileName = config.outputPath;
                    AssetManager assets = context.getAssets();
                    
                    try {
                        // A listing failure leaves found false, so the call returns false.
                        String[] fileList = assets.list("");
                        for (int i = 0; i < fileList.length; i++) {
                            if (fileList[i].equals(fileName.trim())) {
                                found = true;
                                break;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    if (!found) {
                        if (Config.verbose) {
                            String logMsg = "Assets doesn't contain " + config.outputPath;
                            logMsg.toString();
                        }
                        return false;
                    }
                } else {
                    // For disk files, only existence is checked here; read errors show up later as
                    // hasError from the loader.
                    File file = new File(config.outputPath);
                    if (!file.exists()) {
                        if (Config.verbose) {
                            String logMsg = "File " + config.outputPath + " does not exist";
                            logMsg.toString();
                        }
                        return false;
                    }
                }
            }
            
            // Built before the loader starts. prepared is cleared so playback threads wait for the
            // new loader. The music starts at its beginning here, not in the loader, so a seek
            // made once this returns is kept.
            timing = ViewUtils.buildMeasureBounds(config, sampleRate, frameSize);
            prepared = false;
            hasError = false;
            playbackPosition = 0;
            
            // The loader runs on its own thread; the three buffers are captured by reference.
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BackgroundMusicPlayer.runLoader(BackgroundMusicPlayer.this, buffer1, buffer2, buffer3);
                }
            });
            workerThread.start();
            success = true;
        }
        
        return success;
    }

    // Constructor
    public BackgroundMusicPlayer(Context context) {
        this.playedSegments = new ArrayList<Sample2>();
        this.reportProgress = false;
        this.progressMax = 100;
        this.totalSamples = 0L;
        this.decodedSegments = new ArrayList<Sample2>();
        this.paddedSegments = new ArrayList<Sample2>();
        this.alternateSegments = new ArrayList<Sample2>();
        // Non-looping playback starts on the music-only list.
        this.activeSegments = decodedSegments;
        this.alternateMode = false;
        this.mixGain = 0.4;
        this.bgSamples = null;
        this.bgSampleCount = 0;
        this.playbackPosition = 0;
        this.playing = false;
        this.audioTrack = null;
        // Default pacing until configure computes it from the format.
        this.writeIntervalMillis = 85L;
        this.handler = null;
        this.lastReportedPosition = -1.0;
        this.pageSegments = new ArrayList<Sample2>();
        this.maxProgress = 100;
        this.leadMillis = 1000;
        this.pendingCount = 0;
        this.pendingEnergy = 0.0;
        this.silenceThreshold = 5;
        this.lastPath = "";
        this.progressPercent = 0;
        this.segmentIndex = -1;
        this.workerThread = null;
        this.limitToEnd = false;
        this.endBlock = 0;
        this.forceDownmix = false;
        this.hasError = false;
        this.context = context;
        this.loadFinished = false;
    }

    /**
     * Rebuilds the track only when the format actually changes, releasing the old one first.
     */
    public void reconfigure(int newSampleRate, int newChannels, int newFrameSize) {
        if (newSampleRate != sampleRate || newChannels != channels || newFrameSize != frameSize) {
            stopAudioTrack();
            if (audioTrack != null) {
                audioTrack.release();
            }
            configure(newSampleRate, newChannels, newFrameSize);
        }
    }

    /**
     * Timer task run every 20 ms. It advances elapsedMillis by the time since the last tick and
     * posts message 19 with the position in seconds.
     */
    static void reportTime(BackgroundMusicPlayer instance) {
        synchronized (instance) {
            boolean playing = instance.started && instance.playing;
            long currentTime = System.currentTimeMillis();
            // Ticks are summed rather than measured from baseMillis, because runPlayLoop resets
            // the anchor each block.
            long elapsedDelta = currentTime - instance.lastTickMillis;
            instance.elapsedMillis += elapsedDelta;
            
            // For example 1500 ms elapsed plus an offset of 0.853 s reports 2.353 s.
            double timestamp = instance.elapsedMillis / 1000.0;
            timestamp += instance.offsetSeconds;
            instance.lastTickMillis = currentTime;
            
            if (playing) {
                // While playing, only increases are posted, so a re-anchor that lands slightly
                // earlier is not reported.
                if (timestamp > instance.lastReportedPosition) {
                    long startTimeMillis = instance.baseMillis + instance.elapsedMillis;
                    Message msg = instance.handler.obtainMessage(19, new Measurement2(playing, timestamp, startTimeMillis));
                    instance.handler.sendMessage(msg);
                    instance.lastReportedPosition = timestamp;
                }
            } else {
                // Before the start and after a stop, every tick is posted, with 0 as the
                // wall-clock time.
                Message msg = instance.handler.obtainMessage(19, new Measurement2(playing, timestamp, 0L));
                instance.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Collects stretched output from soundTouch into blocks of totalSize shorts, adding each full
     * block to segments. Partial blocks persist in shortBuffer, pendingCount and pendingEnergy
     * between calls; with isLastBlock the remainder is flushed.
     */
    private void fillSegments(int blockSize, List<Sample2> segments, int totalSize, boolean isLastBlock) {
        int availableSamples;
        
        do {
            // The returned count times the channel count is the number of floatBuffer entries
            // used; the loop repeats until it returns 0.
            availableSamples = soundTouch.b(floatBuffer, blockSize * 2);
            int samplesToRead = channels * availableSamples;
            
            for (int i = 0; i < samplesToRead; i++) {
                // Scales float output back to 16-bit; for example 0.5 becomes 16383.
                short sample = (short) (int) (floatBuffer[i] * 32767.0F);
                
                double energy;
                if (sample >= 0) {
                    energy = sample;
                } else {
                    energy = -sample;
                }
                pendingEnergy += energy;
                shortBuffer[pendingCount] = sample;
                pendingCount++;
                
                // Each full block is stored with its own array, so the buffer is replaced rather
                // than reused.
                if (pendingCount == totalSize) {
                    int average = (int) (pendingEnergy / totalSize);
                    double db = 0.0;
                    if (average != 0) {
                        db = (int) (Math.log10(average / 32767.0) * 20.0 + 100.0);
                    }
                    
                    Sample2 outSample = new Sample2(shortBuffer, 0L);
                    outSample.gain = db;
                    segments.add(outSample);
                    
                    shortBuffer = new short[totalSize];
                    pendingCount = 0;
                    pendingEnergy = 0.0;
                }
            }
        } while (availableSamples != 0);
        
        // The flushed block is zero-padded and its level is averaged over the full block size, so
        // a short tail reads quieter.
        if (isLastBlock && pendingCount > 0) {
            int average = (int) (pendingEnergy / totalSize);
            double db = 0.0;
            if (average != 0) {
                db = (int) (Math.log10(average / 32767.0) * 20.0 + 100.0);
            }
            
            Sample2 outSample = new Sample2(shortBuffer, 0L);
            outSample.gain = db;
            segments.add(outSample);
            
            shortBuffer = new short[totalSize];
            pendingCount = 0;
            pendingEnergy = 0.0;
        }
    }

    /**
     * Mixes source into target in place with a soft limit: a + b - ab/32767, adding ab/32767
     * instead when both are negative. For example 20000 with source 20000 at gain 0.4 (b = 8000)
     * gives 28000 - 4883 = 23117. source must be at least as long as target.
     */
    private void mixInto(Sample2 target, Sample2 source) {
        for (int i = 0; i < target.samples.length; i++) {
            int original = target.samples[i];
            double multiplier = source.samples[i] * mixGain;
            int value = (int) multiplier;
            
            double result = original + value;
            if (original < 0 && value < 0) {
                result += original * value / 32767.0;
            } else {
                result -= original * value / 32767.0;
            }
            
            target.samples[i] = (short) (int) result;
        }
    }

    /**
     * Cuts interleaved samples into blocks of frameSize * channelCount with a level each; a
     * trailing partial block is dropped, and an interrupt returns at once.
     */
    private void splitSegments(short[] samples, int totalSamples, int channelCount, List<Sample2> outputList) {
        short[] segment = new short[frameSize * channelCount];
        int sampleIndex = 0;
        double energy = 0.0;
        
        for (int i = 0; i < totalSamples * channelCount; i++) {
            int value = samples[i];
            segment[sampleIndex] = (short) value;
            sampleIndex++;
            
            if (value < 0) {
                value = -value;
            }
            energy += value;
            
            if (sampleIndex == segment.length) {
                int average = (int) (energy / segment.length);
                double db = 0.0;
                if (average != 0) {
                    db = (int) (Math.log10(average / 32767.0) * 20.0 + 100.0);
                }
                
                Sample2 outSample = new Sample2(segment, 0L);
                outSample.gain = db;
                outputList.add(outSample);
                
                segment = new short[frameSize * channelCount];
                sampleIndex = 0;
                energy = 0.0;
            }
            
            if (workerThread.isInterrupted()) {
                return;
            }
        }
    }

    /**
     * Appends one music block and builds its mixed partner from the accompaniment block at the
     * same index. It returns the new music block count, which loadFile compares with blockCount.
     */
    public synchronized int addSegment(Sample2 newSegment) {
        // Precondition: paddedSegments has an entry at this index, otherwise it throws; the
        // padding added in loadFile keeps both lists the same length.
        Sample2 paddingSegment = paddedSegments.get(decodedSegments.size());
        
        // Silence is detected by identity with silentSegment, so mixing with silence is skipped
        // and the other block is stored as-is.
        if (paddingSegment == silentSegment) {
            alternateSegments.add(newSegment);
        } else if (newSegment == silentSegment) {
            alternateSegments.add(paddingSegment);
        } else {
            // The music block is copied so decodedSegments keeps the unmixed samples.
            short[] combinedSamples = new short[newSegment.samples.length];
            System.arraycopy(newSegment.samples, 0, combinedSamples, 0, newSegment.samples.length);
            Sample2 combinedSegment = new Sample2(combinedSamples, newSegment.timestamp);
            
            for (int i = 0; i < paddingSegment.samples.length; i++) {
                int original = combinedSegment.samples[i];
                double multiplier = paddingSegment.samples[i] * mixGain;
                int value = (int) multiplier;
                
                double result = original + value;
                if (original < 0 && value < 0) {
                    result += original * value / 32767.0;
                } else {
                    result -= original * value / 32767.0;
                }
                
                combinedSegment.samples[i] = (short) (int) result;
            }
            
            // Levels are simply added, as a rough level of the mix.
            combinedSegment.gain = newSegment.gain + paddingSegment.gain;
            alternateSegments.add(combinedSegment);
        }
        
        decodedSegments.add(newSegment);
        return decodedSegments.size();
    }

    /**
     * Block to play at index. Locked with addSegment and setAlternateMode, so a list switch or
     * append is never seen half done.
     */
    public synchronized Sample2 getSegment(int index) {
        // Looping plays the accompaniment only, without a bounds check; runPlayLoop keeps the
        // index below totalSegments.
        if (looping) {
            return paddedSegments.get(index);
        }
        if (index >= 0 && index < activeSegments.size()) {
            return activeSegments.get(index);
        }
        // Out-of-range indexes give silence, so playback ahead of the loader stays fed.
        return silentSegment;
    }

    /**
     * Chooses whether playback reads music alone or music mixed with the accompaniment; it takes
     * effect on the next block fetched.
     */
    public synchronized boolean setAlternateMode(boolean newMode) {
        alternateMode = newMode;
        activeSegments = newMode ? alternateSegments : decodedSegments;
        return newMode;
    }

    /**
     * Shuts everything down in order: loader, playback thread, track, timer, then soundTouch.
     * configure must have run before this, since soundTouch is used without a null check.
     */
    public void release() {
        if (workerThread != null) {
            try {
                workerThread.interrupt();
                workerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        stopThread();
        stopAudioTrack();
        
        if (audioTrack != null) {
            audioTrack.release();
        }
        if (timer != null) {
            timer.cancel();
        }
        soundTouch.a();
    }

    /**
     * Clears playing and joins the playback thread, which exits within about one block interval;
     * if the thread is not alive, playing is left as it is.
     */
    public void stopThread() {
        Thread thread;
        if (playThread != null && (thread = playThread).isAlive()) {
            try {
                playing = false;
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops without joining. A running loop rewinds to the start on exit through seekRequested;
     * otherwise the position resets here.
     */
    public void stopPlayback() {
        if (playing) {
            seekRequested = true;
        } else {
            playbackPosition = 0;
            seekRequested = false;
        }
        playing = false;
    }
}
