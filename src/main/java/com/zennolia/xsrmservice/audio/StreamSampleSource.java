/*
 * Decodes MPEG audio frame by frame with JLayer's Bitstream and Decoder. The constructor reads the
 * first frame header. Each readSamples call decodes the frame under the current header and then
 * reads the next header. isOpen turns false once the bitstream yields no further header, and the
 * header also drives the rate, channel and duration answers.
 */
package com.zennolia.xsrmservice.audio;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class StreamSampleSource implements SampleSource {
    protected Bitstream decoder;
    protected Decoder frameReader;
    protected Header header;

    public StreamSampleSource(InputStream is) throws BitstreamException {
        decoder = new Bitstream(is);
        frameReader = new Decoder();
        header = decoder.readFrame();

        // A header whose framesize is 0 makes the constructor throw.
        if (header.framesize == 0) {
            throw new BitstreamException(261, null);
        }
    }

    @Override
    public float sampleAt(long byteOffset) {
        // JLayer's Header.total_ms estimates the total play time in ms for a stream of the given
        // byte length, using the current header's frame data.
        return header.total_ms((int)byteOffset);
    }

    @Override
    public boolean isOpen() {
        return header != null;
    }

    @Override
    public void rewind() throws BitstreamException {
        // Closes the bitstream; the decoder and the current header keep their state.
        decoder.close();
    }

    @Override
    public int getSampleRate() {
        return header.frequency();
    }

    @Override
    public int getChannels() {
        int mode = header.mode();
        // In JLayer, mode 3 is single channel and gives 1, while stereo, joint stereo and dual
        // channel (modes 0 to 2) give 2.
        return mode == 3?1:(mode == 1 || mode == 0 || mode == 2 ?2:1);
    }

    @Override
    public short[] readSamples() throws BitstreamException, DecoderException {
        // Returns null when the frame is not a SampleBuffer. Otherwise only the first len samples
        // are copied. The decoder still advances and the header is re-read either way.
        Object frame = frameReader.decodeFrame(header, decoder);
        // Stays null when the decoder's output is not a SampleBuffer.
        short[] data = null;
        if (frame instanceof SampleBuffer) {
            short[] r = ((SampleBuffer) frame).getBuffer();
            int len = ((SampleBuffer) frame).getBufferLength();
            data = new short[len];
            System.arraycopy(r, 0, data, 0, len);
        }
        decoder.closeFrame();
        // Reading the next header here is what lets isOpen report the end of the stream.
        header = decoder.readFrame();

        return data;
    }
}
