/*
 * Records mono 16-bit microphone audio at 48000 Hz on its own thread. Each read block goes to a
 * SegmentListener or, as message 0, to resultHandler, and to progressHandler as message 7 when
 * Config.notifyChunks is set. The loop runs from start until requestStop; the recorder is then
 * stopped and released, so one instance records once. A dry run only starts, stops and releases
 * the recorder.
 */
package com.zennolia.xsrmservice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.zennolia.xsrmservice.route.Sample2;

public class AudioRecorderThread extends Thread {

    /**
     * Bytes, computed once when the class loads, for the same rate and format the constructor
     * uses.
     */
    public static int minBufferSize = AudioRecord.getMinBufferSize(
            48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private Handler resultHandler = null;
    public AudioRecorderThread() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                48000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize);
    }

    /**
     * Starts true so start() may launch the thread. start clears it as it launches the thread,
     * so a requestStop made before run reaches its loop still ends it, and requestStop sets it
     * again to end the loop. It is volatile so the loop sees that write.
     */
    private volatile boolean stopped = true;

    public void requestStop() {
        stopped = true;
    }

    @Override
    public void start() {
        if (stopped) {
            stopped = false;
            super.start();
        }
    }

    private AudioRecord recorder;
    private short[] buffer = null;

    private long startTime = 0;

    private boolean dryRun = false;

    public void setProgressHandler(Handler progressHandler) {
        this.progressHandler = progressHandler;
    }
    private Handler progressHandler = null;

    @Override
    public void run() {
        super.run();

        recorder.startRecording();

        if(!dryRun) {
            startTime = System.currentTimeMillis();
            // Unless dryRun is set, progressHandler must be set before start; it gets message 1
            // with the wall-clock start time.
            progressHandler.sendMessage(progressHandler.obtainMessage(1, new Long(startTime)));

            // minBufferSize is in bytes and each sample takes two, so the buffer holds exactly one
            // minimum buffer.
            int bufferCount = minBufferSize/2;
            buffer = new short[bufferCount];
            while (!stopped) {
                int length = recorder.read(buffer, 0, bufferCount);
                // Negative results are AudioRecord error codes and are skipped. A copy sized to
                // the count read is sent because the next read reuses the buffer.
                if (length >= 0) {
                    short[] chunk = new short[length];
                    System.arraycopy(buffer, 0, chunk, 0, length);
                    Sample2 sample = new Sample2(chunk);

                    if(useListener) {
                        listener.onStart(sample);
                    } else {
                        resultHandler.sendMessage(
                                resultHandler.obtainMessage(0, sample));
                    }

                    if(Config.notifyChunks) {
                        if (progressHandler != null)
                            progressHandler.sendMessage(
                                    progressHandler.obtainMessage(7, sample));
                    }
                }
            }
        }
        recorder.stop();
        recorder.release();
    }

    public void setDryRun(boolean val) {
        dryRun = val;
    }

    /**
     * False when the AudioRecord failed to initialise with these parameters; run calls
     * startRecording regardless.
     */
    public boolean isReady() {
        return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED;
    }

    private SegmentListener listener;
    public boolean useListener = false;

    public void setListener(SegmentListener listener) {
        this.listener = listener;
    }
    public void setResultHandler(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }
}
