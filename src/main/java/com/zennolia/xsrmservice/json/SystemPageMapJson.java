/*
 * Holds a system id, a page, and top and bottom positions, plus six short-named fields. The
 * constructor sets system, page, s and p to -1, and every double starts at 0.
 */
package com.zennolia.xsrmservice.json;

/**
 * 系统页面映射JSON类
 * 用于表示系统和页面之间的映射关系及位置信息
 */
public class SystemPageMapJson {

    /**
     * 系统ID
     */
    public int system;

    /**
     * 页面ID
     */
    public int page;

    /**
     * 顶部位置
     */
    public double top;

    /**
     * 底部位置
     */
    public double bottom;

    public int s;

    public int p;

    public double t;

    public double y;

    public double b;

    public double h;

    public SystemPageMapJson() {
        this.system = -1;
        this.page = -1;
        this.s = -1;
        this.p = -1;
    }
}
