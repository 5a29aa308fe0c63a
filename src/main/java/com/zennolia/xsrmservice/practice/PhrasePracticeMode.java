/*
 * A phrase-practice variant of PhrasePracticeView that turns on useMetronome, useSpecialMode and
 * leftLocked, and reports PHRASE_PRACTICE_20AUG with its matching name string as its play mode.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.XSServiceEnums;

public class PhrasePracticeMode extends PhrasePracticeView {



    public PhrasePracticeMode(Activity activity) {
        super(activity);
        this.useMetronome=true;
        this.useSpecialMode=true;
        this.leftLocked=true;
    }



    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.PHRASE_PRACTICE_20AUG;
    }
    @Override
    protected String getPlayModeName(){
        return  "PhrasePractice20Aug";
    }

}
