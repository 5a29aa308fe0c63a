/*
 * Exposes a native MP3 encoder through static JNI methods; the Java class keeps no fields of its
 * own.
 */
package com.zennolia.xsrmservice;

/**
 * 功能描述：MP3编码(JNI形式)
 */
public class JNIMp3Encode {
    static {
        // Runs once when the class is first initialized; a missing library raises
        // UnsatisfiedLinkError.
        System.loadLibrary("mp3lame");
    }

    /** 模块初始化 */
    public static native void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate);
    /** 编码 */
    public static native byte[] encode(short[] btsBuffer, int nchanel);
    /** 压缩结束 */
    public static native byte[] flush();
    /** 释放编码器 */
    public static native void destroy();
}
