/*
 * Range of start and end bars and beats; the constructor sets both beats to 0, as Java would
 * anyway, and h to 3.
 */
package com.zennolia.xsrmservice.json;

/**
 * 片段范围JSON类
 * 用于表示乐谱中的片段范围信息
 */
public class PhraseRange {

    /**
     * 开始小节
     */
    public int sm;

    /**
     * 结束小节
     */
    public int em;

    /**
     * 开始拍
     */
    public int sb;

    /**
     * 结束拍
     */
    public int eb;

    public int h;

    public PhraseRange() {
        this.sb = 0;
        this.eb = 0;
        this.h = 3;
    }
}
