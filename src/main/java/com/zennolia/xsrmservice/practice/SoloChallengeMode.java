package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.XSServiceEnums;

/**
 * Solo challenge mode: enables the useMetronome and useSpecialMode flags
 * and provides the SOLO_CHALLENGE_20AUG mode descriptor.
 */
public class SoloChallengeMode extends SoloChallengePage {


    public SoloChallengeMode(Activity activity) {
        super(activity);
        // These flags are set after the parent constructor returns, so that constructor still sees
        // their default values.
        this.useMetronome=true;
        this.useSpecialMode=true;
    }
    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.SOLO_CHALLENGE_20AUG;
    }

    @Override
    protected String getPlayModeName(){
        return "SoloChallenge20Aug";
    }
}
