/*
 * Field initializers set every int except flags to -1, both durations to 0, note_name to null and
 * chord to an empty string.
 */
package com.zennolia.xsrmservice.json;

/**
 * 和弦集JSON类（使用蛇形命名法）
 */
public class ChordSetJson {

    /**
     * 系统ID
     */
    public int system = -1;

    /**
     * 小节号
     */
    public int measure = -1;

    public int sg = -1;

    /**
     * 元素X坐标
     */
    public int element_x = -1;

    /**
     * 元素Y坐标
     */
    public int element_y = -1;

    /**
     * 小节线X坐标
     */
    public int bar_line_x = -1;

    /**
     * 音符名称
     */
    public String note_name = null;

    /**
     * 音符时值
     */
    public double note_dur = 0;

    /**
     * 乐谱时值
     */
    public double score_dur = 0;

    /**
     * 和弦标记
     */
    public String chord = "";

    /**
     * 标志位
     */
    public int flags = 0;

    /**
     * Only in this class; ChordSet1Json has no matching short field.
     */
    public int mno = -1;
}
