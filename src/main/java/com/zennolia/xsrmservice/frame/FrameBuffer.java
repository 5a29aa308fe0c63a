package com.zennolia.xsrmservice.frame;

/**
 * Mutable frame holding one byte per cell of a width by height grid.
 */
public class FrameBuffer {

    /** Frame width in pixels */
    public int width;
    /** Frame height in pixels */
    public int height;
    /** Raw pixel data, one byte per pixel */
    public byte[] pixels;

    /** @param w width in pixels @param h height in pixels */
    public FrameBuffer(int w, int h) {
        width = w;
        height = h;
        // For example, 4 by 3 gives 12 bytes; reassigning the public width or height later does
        // not resize pixels.
        pixels = new byte[w * h];
    }
}
