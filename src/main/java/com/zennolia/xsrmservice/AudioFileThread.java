/*
 * Plays a .wav or .mp3 file back as short arrays of totalSamples/2 samples each, handing each full
 * array to the SegmentListener or to resultHandler as message 0. Before the wav loop,
 * progressHandler gets message 1 with a start timestamp. After the last chunk, the end goes out as
 * onEnd or as message 2 carrying the last chunk. With a segment list, chunks take their timestamps
 * from the segments in order and are paced at 5 ms. Without one, they are paced at roughly real
 * time.
 */
package com.zennolia.xsrmservice;

import android.os.Handler;

import com.zennolia.xsrmservice.recording.WavFileReader;
import com.zennolia.xsrmservice.route.Sample2;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Replays a .wav or .mp3 file as fixed-size chunks delivered like live input. setSegments must be
 * called with a positive totalSamples before start: with 0, the chunk array is empty, the first
 * sample store throws, the exception is printed and the end is sent.
 */
public class AudioFileThread extends Thread {
    private File directory;
    private String fileName;
    public boolean forwardToListener = false;
    private Handler resultHandler = null;
    private Handler progressHandler = null;
    private int totalSamples = 0;
    private List<AudioChunk> segments = null;
    /**
     * Starts at -1 because emitChunk pre-increments it, so the first chunk maps to segment 0.
     */
    private int segmentIndex = -1;
    public AudioFileThread(File dir, String filename){
        this.directory = dir;
        this.fileName = filename;
    }

    public void setProgressHandler(Handler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setListener(SegmentListener listener) {
        this.listener = listener;
    }

    private SegmentListener listener;

    public void setResultHandler(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    private int sleepMillis = 2;
    private void updateSleepInterval(int fs) {
        // The sleep equals one chunk's duration in ms: totalSamples 9600 at 48000 Hz gives
        // 4800*1000/48000 = 100. Only the segment-less path uses it.
        sleepMillis = totalSamples/2*1000/fs;
        if(sleepMillis < 2) sleepMillis = 2;
    }
    /**
     * The last chunk emitted, passed with the end notification; it stays null if the file yielded
     * no full chunk.
     */
    private Sample2 lastChunk = null;
    private void emitChunk(short[] samples) throws InterruptedException {
        if (segments == null) {
            Sample2 chunk = new Sample2(samples);
            if (forwardToListener) {
                listener.onStart(chunk);
            } else {
                resultHandler.sendMessage(resultHandler.obtainMessage(0, chunk));
            }
            lastChunk = chunk;
            Thread.sleep(sleepMillis);
        } else {
            // Once the segments run out, further chunks are dropped while reading continues to the
            // end of the file.
            if (++segmentIndex < segments.size()) {
                AudioChunk segment = segments.get(segmentIndex);
                // The chunk carries the matching segment's timestamp.
                Sample2 chunk = new Sample2(samples, 0 + segment.timestamp);
                if (forwardToListener) {
                    listener.onStart(chunk);
                } else {
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, chunk));
                }
                if (Config.notifyChunks && progressHandler != null)
                    progressHandler.sendMessage(progressHandler.obtainMessage(7, chunk));
                lastChunk = chunk;
                Thread.sleep(5);
            }
        }
    }

    /**
     * Number of leading samples dropped from a .wav file; the .mp3 path ignores it.
     */
    int skipSamples = 0;

    @Override
    public void run() {
        super.run();
        try {
            int chunkLength = totalSamples/2;
            short[] samples = new short[chunkLength];

            if(fileName.endsWith(".wav")) {
                WavFileReader wr = new WavFileReader(directory.getAbsolutePath() + "/" + fileName);
                if (wr.isValid()) {
                    updateSleepInterval((int)wr.getSampleRate());
                    int max = wr.getSampleCount();

                    short[] raw = wr.getSamples();
                    int j = 0;
                    // Progress message 1 carries the start time: the first segment's timestamp
                    // when segments exist, otherwise the current wall-clock time.
                    if (progressHandler != null) {
                        long timestamp = System.currentTimeMillis();
                        if (segments != null && segments.size() != 0) {
                            AudioChunk segment = segments.get(0);
                            timestamp = 0 + segment.timestamp;
                        }
                        progressHandler.sendMessage(progressHandler.obtainMessage(1, new Long(timestamp)));
                    }
                    // Samples fill the array until it holds chunkLength; it is then emitted and
                    // replaced, and a final partial array is never emitted. For example, 10000
                    // samples with chunkLength 4800 give two chunks and drop 400.
                    for (int i = 0; i < max; ++i) {
                        if (i >= skipSamples) {
                            samples[j++] = raw[i];
                            if (j == chunkLength) {
                                emitChunk(samples);
                                samples = new short[chunkLength];
                                j = 0;
                            }
                        }
                    }
                }
            } else if (fileName.endsWith(".mp3")) {
                File file = new File(directory, fileName);
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    Bitstream stream = new Bitstream(inputStream);
                    Decoder decoder = new Decoder(null);
                    Header header = stream.readFrame();
                    // Pacing is taken from the first frame's sample rate only.
                    updateSleepInterval(header.frequency());
                    int j = 0;
                    while (header != null) {
                        Obuffer tempOutput = decoder.decodeFrame(header, stream);
                        if (tempOutput instanceof SampleBuffer) {
                            short[] buf = ((SampleBuffer) tempOutput).getBuffer();
                            // only the first half of the decoded buffer is used
                            for (int i = 0; i < buf.length/2; ++i) {
                                samples[j++] = buf[i];
                                if (j == chunkLength) {
                                    emitChunk(samples);
                                    samples = new short[chunkLength];
                                    j = 0;
                                }
                            }
                        }
                        // Each frame is closed before the next is read, and a null header from
                        // readFrame ends the loop.
                        stream.closeFrame();
                        header = stream.readFrame();
                    }
                    stream.close();
                } finally {
                    inputStream.close();
                }
            }
            // Also reached for an invalid wav or a name ending in neither .wav nor .mp3; those
            // cases send the end with a null chunk.
            if (forwardToListener) {
                if(listener != null) {
                    listener.onEnd(lastChunk);
                }
            } else if (resultHandler != null)
                resultHandler.sendMessage(resultHandler.obtainMessage(2, lastChunk));
        } catch (InterruptedException e) {
            // stopRecorder interrupts on purpose and has already stopped the processor; an end
            // sent here would reach a later session (code 2 -> 23 -> stopPlayback).
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure, such as an unreadable file, still sends the end, carrying the
            // last chunk emitted before it.
            e.printStackTrace();
            if (forwardToListener) {
                if (listener != null) listener.onEnd(lastChunk);
            } else if (resultHandler != null)
                resultHandler.sendMessage(resultHandler.obtainMessage(2, lastChunk));
        }
    }

    /**
     * totalSamples sets the chunk length (half of it) and the pacing; a non-null segments list
     * switches emitChunk to timestamped mode.
     */
    public void setSegments(int totalSamples, List<AudioChunk> segments) {
        this.totalSamples = totalSamples;
        this.segments = segments;
    }
}
