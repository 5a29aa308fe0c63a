/*
 * Contract for a practice view: Android lifecycle callbacks, configuration changes, back presses,
 * title and message setters, and the delegate that receives results.
 */
package com.zennolia.xsrmservice;

import android.content.res.Configuration;

public interface XSRMPracticeViewInterface {
    void exitPractice();
    void onPause();
    void onResume();
    void onDestroy();
    void onConfigurationChanged(Configuration newConfig);
    void setResultDelegate(XSRMPracticeResultDelegate resultDelegate);
    void confirmMessage(String message);
    void setTitle(String title);
    void setNextAction(String title);
    void onBackPressed();
}
