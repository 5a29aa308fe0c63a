package com.zennolia.xsrmservice.recording;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 44-byte header of a 16-bit PCM .wav file.
 */
public class WavHeader {

    /**
     * totalBytes is the whole file length with this header, byteRate the bytes per second.
     */
    public static void write(OutputStream out, int dataBytes, int totalBytes, int sampleRate, int channels,
                             int byteRate) throws IOException {
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        writeInt(out, totalBytes - 8);
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, channels);
        writeInt(out, sampleRate);
        writeInt(out, byteRate);
        writeShort(out, channels * 2);
        writeShort(out, 16);
        out.write(new byte[]{'d', 'a', 't', 'a'});
        writeInt(out, dataBytes);
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8)});
    }
}
