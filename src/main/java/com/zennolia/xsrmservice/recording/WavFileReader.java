package com.zennolia.xsrmservice.recording;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a 16-bit PCM .wav file whole; of several channels only the first is kept.
 */
public class WavFileReader {
    private boolean valid = false;
    private int sampleRate = 0;
    private short[] samples = new short[0];

    public WavFileReader(String path) {
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(path)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) return;
            readInt(in);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) return;
            int channels = 1, bits = 0;
            while (true) {
                in.readFully(id);
                int size = readInt(in);
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    int format = readShort(in);
                    channels = readShort(in);
                    sampleRate = readInt(in);
                    readInt(in);
                    readShort(in);
                    bits = readShort(in);
                    in.skipBytes(size - 16);
                    if (format != 1 || bits != 16 || channels < 1) return;
                } else if (chunk.equals("data")) {
                    if (bits != 16) return;
                    int frames = size / (2 * channels);
                    samples = new short[frames];
                    for (int i = 0; i < frames; i++) {
                        samples[i] = (short) readShort(in);
                        in.skipBytes(2 * (channels - 1));
                    }
                    valid = true;
                    return;
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } catch (IOException e) {
            valid = false;
        }
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShort(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    public boolean isValid() {
        return valid;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleCount() {
        return samples.length;
    }

    public short[] getSamples() {
        return samples;
    }
}
