/*
 * Callback interface for practice results, status and actions; playVideo and showPopup do nothing
 * by default.
 */
package com.zennolia.xsrmservice;

public interface XSRMPracticeResultDelegate {
    void onPracticeResult(XSRMPracticeResult result);
    void onPracticeStatus(XSPracticeStatus status);
    boolean onPracticeAction(int actionFlag);
    default void playVideo(int videoId) {};
    default void showPopup(int popupId) {};

}
