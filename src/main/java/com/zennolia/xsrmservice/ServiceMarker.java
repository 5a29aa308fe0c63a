package com.zennolia.xsrmservice;

/**
 * 功能描述：标记接口(无任何方法定义)
 */
public interface ServiceMarker {
}
