/*
 * Holds a system id and doubles t and b, all at Java defaults.
 */
package com.zennolia.xsrmservice.json;

/**
 * 系统添加JSON类
 */
public class SysAdd {

    /**
     * 系统ID
     */
    public int sys;

    public double t;

    public double b;
}
