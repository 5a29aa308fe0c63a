/*
 * Fetches a piece's data files in two steps and reports each step as a status to a weakly held
 * result delegate. init records the book and piece ids and sets the recognition modes.
 * startJsonDownload then starts the json download and registers this object as the score listener.
 * When the json arrives, onStatusMessage parses and submits it, then either starts the mp3
 * download or, if the mp3 is already on disk, reports ready. The mp3 arriving later also reports
 * ready. Most view and listener callbacks are empty; a few forward messages, progress, failures
 * and results to the delegate.
 */
package com.zennolia.xsrmservice.practice;

import android.content.res.Configuration;

import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Sample2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 管理歌曲的下载
 */

public class DownloadPresenter implements XSRMPracticeViewInterface, PracticeListener, DownloadTask.DownloadCallback {
    /**
     * Held weakly. Until setResultDelegate, and once the delegate is collected, statuses and
     * results are dropped without notice.
     */
    private WeakReference<XSRMPracticeResultDelegate> resultDelegate = new WeakReference<>(null);

    /**
     * Both ids are set by init and stay 0 before it is called. They go into every download task
     * and stamp every posted status.
     */
    private int bookId, pieceId;
    /**
     * Holds the piece parsed from the downloaded json, after it has been submitted to the service.
     */
    private PieceData practiceData;

    @Override
    public void onStatusMessage(String identifier, String fullPath, String extension) {
        // identifier must not be null, because equals is called on it.
        if (identifier.equals("json")) {
            // json 数据已下载
            postStatus(XSServiceEnums.PracticeStatusType.XS_PS_DOWNLOADED, "数据文件已下载", "Json file has been downloaded", 100);
            practiceData = new PieceData();
            practiceData.parseJson(fullPath);
            XSRMService.submitPiece(practiceData);
            // With book 3 and piece 12 this is "<dataDir>/voice/3/12.mp3". The mp3 task below uses
            // the same ids, type and subfolder.
            String voicePath = String.format("%s/voice/%d/%d.%s", XSRMService.getDataDir(), bookId, pieceId, "mp3");
            if (!new File(voicePath).exists()) {
                // 下载音频文件
                postStatus(XSServiceEnums.PracticeStatusType.XS_PS_DOWNLOADING, "开始下载音频文件", "Start downloading mp3 file", 0);
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.resourceId = bookId;
                downloadTask.fileId = pieceId;
                downloadTask.fileType = "mp3";
                downloadTask.subFolder = "voice";
                downloadTask.setCallback(this);
                downloadTask.execute();
                // Returning here holds back the ready statuses until this task calls back with the
                // "mp3" identifier.
                return;
            }
        } else if (!identifier.equals("mp3")) return;
        reportReady();
    }
    /**
     * init must run first, since the task copies bookId and pieceId when it is built. The
     * downloading status is posted before the task starts.
     */
    public void startJsonDownload() {
        // These are static fields, so every later user of Config sees these values too.
        Config.baseUrl = "http://www.musicdata.example";
        Config.dataPath = "resources/kaoji";

        // 下载 json 数据
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_DOWNLOADING, "开始下载数据文件", "Start downloading json file", 0);
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.resourceId = bookId;
        downloadTask.fileId = pieceId;
        downloadTask.fileType = "json";
        downloadTask.subFolder = "voice";
        downloadTask.sequential = true;
        downloadTask.setCallback(this);
        downloadTask.execute();

        // Registering as score listener lets onPracticeResult and onMessage receive service
        // events; onDestroy undoes it.
        XSRMService.setScoreListener(this);
        XSRMService.runUpdateCheck();
    }

    @Override
    public void setDescription(String description) {
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_MESSAGE, description, "", 0);

    }

    /**
     * Each call builds a new status stamped with the current ids. When no delegate is set, or it
     * has been collected, nothing is sent.
     */
    private void postStatus(XSServiceEnums.PracticeStatusType type, String message, String debugMessage, int value) {
        XSRMPracticeResultDelegate delegate = resultDelegate.get();
        if (delegate != null) {
            XSPracticeStatus status = new XSPracticeStatus();
            status.type = type;
            status.message = message;
            status.debugMessage = debugMessage;
            status.book_id = bookId;
            status.piece_id = pieceId;
            status.value = value;
            delegate.onPracticeStatus(status);
        }
    }

    @Override
    public void onPair(int musicTrack, int trackHand) {

    }

    /**
     * 选择识别模式并记录要下载的曲目
     */
    public void init(int practiceMode, int bookId, int pieceId) {
        // The ids are stored before recognition modes are set so later downloads and statuses use
        // them.
        this.bookId = bookId;
        this.pieceId = pieceId;
        // practiceMode must be a valid PracticeMode ordinal. An out-of-range value throws
        // ArrayIndexOutOfBoundsException here, before the recognition modes are set.
        XSServiceEnums.PracticeMode mode = XSServiceEnums.PracticeMode.values()[practiceMode];
        XSRMService.setRecognitionModes(practiceMode, 11);
    }

    @Override
    public void setNextAction(String actionText) {

    }

    @Override
    public void onIndexTime(int pitch, long time) {

    }

    @Override
    public void exitPractice() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {

    }

    @Override
    public void onPosition(long time) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onCode(int progress) {

    }

    @Override
    public void onTick(long time) {

    }

    @Override
    public void onDuration(long time) {

    }

    @Override
    public void onMessage(String msg) {
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_MESSAGE, msg, "", 0);
    }

    @Override
    public void confirmMessage(String msg) {

    }

    @Override
    public void onDownloadFailed(String identifier, String fullPath, String extension) {
        // The failing file's identifier travels in the debug message slot, so the delegate can
        // tell the json failure from the mp3 failure.
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_ERROR, "数据下载失败", identifier, 0);
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onPracticeResult(XSRMPracticeResult practiceResult) {
        XSRMPracticeResultDelegate delegate = resultDelegate.get();
        if (delegate != null) {
            delegate.onPracticeResult(practiceResult);
        }
    }

    @Override
    public void onAudioData(short[] audio_buffer, double average_gain) {

    }

    @Override
    public void setProgress(int piecePercent) {
        // The percentage becomes the status value, so the delegate receives progress from 0 to 100
        // under the downloading type.
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_DOWNLOADING, "下载进度", "Start downloading mp3 file", piecePercent);
    }

    /**
     * Two statuses are posted in order, downloaded and then data ready, so the delegate sees the
     * file finish before the ready signal.
     */
    private void reportReady() {
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_DOWNLOADED, "音频文件已下载", "Mp3 file exists", 100);
        postStatus(XSServiceEnums.PracticeStatusType.XS_PS_DATA_READY, "数据准备完毕", "All data files are ready", 0);
    }

    @Override
    public void onDestroy() {
        XSRMService.removeScoreListener(this);
    }

    @Override
    public void setResultDelegate(XSRMPracticeResultDelegate delegate) {
        // Replaces the previous reference, so a delegate set earlier is no longer notified.
        this.resultDelegate = new WeakReference<>(delegate);
    }

    @Override
    public void onSession(SessionData result) {

    }

    @Override
    public void onResultDetail(XSRMPracticeResult practiceResult, List<BeatEvent> unitStates, List<NoteCache> noteStates) {

    }

    @Override
    public void onOutput(short[] audioBuffer, double otherParam) {

    }

    @Override
    public void onNoteChanged(NoteCache note, boolean accurate) {

    }

    @Override
    public void onLog(String statusString) {

    }

    @Override
    public void onRemaining(long time) {

    }

    @Override
    public void onTimeout(long time) {

    }

    @Override
    public void onPhraseTime(int beats, long time) {

    }

    @Override
    public void onSeek(long time) {

    }

    @Override
    public void onDetection(boolean alwaysFalse, double recognizedPitch, long otherParam) {

    }

    @Override
    public void onSampleLevel(Sample2 score, double totalScore) {

    }

    @Override
    public void onLoadComplete(boolean isListening) {

    }
}
