/*
 * Receives SoundPool load-complete callbacks for a HomeworkPracticeView; the second argument is
 * the sample id and the third is the load status.
 */
package com.zennolia.xsrmservice.practice;

import android.media.SoundPool;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    final HomeworkPracticeView practiceView;

    SoundLoadListener(HomeworkPracticeView view) {
        practiceView = view;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int i, int i2) {
        if (i2 == 0) {
            // sample loaded successfully; nothing further to do
        }
    }
}
