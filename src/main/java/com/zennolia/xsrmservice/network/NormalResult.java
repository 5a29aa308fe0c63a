/*
 * Base response holder; mime is a third string alongside message, and ValidateResult extends it.
 */
package com.zennolia.xsrmservice.network;

public class NormalResult {
    /**
     *    网络请求返回的代码
     */
    public int code;
    /**
     *   网络请求返回的消息
     */
    public String message;
    public String mime;
}
