/*
 * A score-play practice screen for mode SCORE_PLAY_SVG_20AUG that turns on the metronome, special
 * mode, left lock, tempo-text sync and singing. Its download may run in two stages:
 * startDownloadCheck can first fetch a single sc mp3. A later status message for that mp3 starts
 * the usual sound download, and every other message goes to the base class.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.route.PieceData;

public class ScorePlaySvg20AugPractice extends PracticeScreen {
    @Override
    protected void computeScoreWidth() {
        super.computeScoreWidth();

        // The progress bar (tempoPad) takes 80% of the width the base class computed, e.g. 270
        // becomes 216, which leaves the buttons more room.
        this.layoutMetrics.tempoPad *= 0.8;
    }

    @Override
    protected double minWidthRatio() {
        return 10.5;
    }

    public ScorePlaySvg20AugPractice(Activity activity) {
        super(activity);

        this.useMetronome = true;
        this.useSpecialMode = true;
        this.leftLocked = true;
        this.syncTempoText = true;
        this.singEnabled = true;
    }

    @Override
    public void onPieceLoaded(PieceData pieceData) {
        super.onPieceLoaded(pieceData);

        // Controls are repainted once the base class has taken in the loaded piece.
        this.repaintControls();
    }

    @Override
    public void onStatusMessage(String event, String dp, String msg) {
        // This download asks for one file per phrase, using the base sound-name suffix and file
        // type.
        if (event.equals("mp3") && msg.equals("sc")) {
            downloadTask = new DownloadTask();
            downloadTask.resourceId = this.bookId;
            downloadTask.fileId = this.pieceId;
            downloadTask.nameSuffix = getSoundFileNameAppend();
            downloadTask.fileType = getSoundFileSuffix();
            downloadTask.pageCount = this.phraseCount;
            downloadTask.setCallback(this);
            downloadTask.execute();
        } else {
            super.onStatusMessage(event, dp, msg);
        }
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.SCORE_PLAY_SVG_20AUG;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlaySvg20Aug";
    }

    @Override
    public void startDownloadCheck() {
        // The single sc mp3 is fetched only when singing is enabled and the sing background index
        // is not -1; otherwise the base check runs.
        if (this.singEnabled && getSingBgIndex() != -1) {
            downloadTask = new DownloadTask();
            downloadTask.resourceId = this.bookId;
            downloadTask.fileId = this.pieceId;
            downloadTask.nameSuffix = "sc";
            downloadTask.fileType = "mp3";
            downloadTask.pageCount = 1;
            downloadTask.setCallback(this);
            downloadTask.execute();
        } else {
            super.startDownloadCheck();
        }
    }
}
