package com.zennolia.xsrmservice.doodle;

/**
 * 主线程帮助类：用于为上层提供主线程，在主线程中执行相关操作
 */
public interface MainThreadPoster {

}
