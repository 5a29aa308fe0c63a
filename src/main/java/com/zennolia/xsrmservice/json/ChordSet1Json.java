/*
 * Mirrors ChordSetJson under short names, without its mno field; ints start at -1, durations and f
 * at 0, nn at null and ch empty.
 */
package com.zennolia.xsrmservice.json;

/**
 * 和弦集JSON类（使用缩写字段名）
 * 字段与ChordSetJson一一对应
 */
public class ChordSet1Json {

    /**
     * 系统ID
     */
    public int sy = -1;

    /**
     * 小节号
     */
    public int m = -1;

    /**
     * Starts at -1, like the sg field in ChordSetJson.
     */
    public int sg = -1;

    /**
     * 元素X坐标
     */
    public int x = -1;

    /**
     * 元素Y坐标
     */
    public int y = -1;

    /**
     * 小节线X坐标
     */
    public int bx = -1;

    /**
     * 音符名称
     */
    public String nn = null;

    /**
     * 音符时值
     */
    public double nd = 0;

    /**
     * 乐谱时值
     */
    public double sd = 0;

    /**
     * 和弦标记
     */
    public String ch = "";

    /**
     * 标志位
     */
    public int f = 0;
}
