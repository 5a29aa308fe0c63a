/*
 * Headless practice view that fetches a piece's json file to learn its hand mode. getHandMode sets
 * loadStep to 1 and starts a version check. A "ver" status either deletes the lesson files and
 * restarts the download check, or calls onNetworkReady to fetch the json. A "json" status parses
 * the file and reports the hand mode with error 0, or with error 1 and hand mode 3 when parsing
 * fails. onDownloadFailed reports error 2 with hand mode 3. Results reach the delegate on the UI
 * thread, and only while loadStep is 1.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSServiceEnums;

public class PracticeService extends PracticeView implements DownloadTask.DownloadCallback {
    /**
     * 0 until getHandMode sets it to 1; only at 1 are results delivered.
     */
    protected int loadStep = 0;

    public void setLessonIds(int book, int pice) {
        this.bookId = book;
        this.pieceId = pice;
        // The phrase count is fixed at 1 whenever lesson ids are set.
        this.phraseCount = 1;
    }

    public PracticeService(Activity activity) {
        super(activity);
    }

    @Override
    protected void deliverResult() {
        // Nothing is delivered without a delegate or a parent activity; otherwise the callback
        // runs on the UI thread.
        if (this.resultDelegate != null) {
            Activity activity = this.getParentRef();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultDelegate.onPracticeResult(currentResult);
                    }
                });
            }
        }
    }

    @Override
    protected void onNetworkReady() {
        // Starts a silent download of the piece's json file, reporting back to this object.
        this.verChecking = true;
        DownloadTask task = new DownloadTask();
        this.downloadTask = task;
        task.resourceId = this.bookId;
        task.fileId = this.pieceId;
        task.fileType = "json";
        task.silent = true;
        task.setCallback(this);
        task.execute();
    }

    @Override
    public void onStatusMessage(String suffix, String data, String url) {
        if (suffix.equals("ver")) {
            // The server's version text is trimmed and wrapped, so data "5\n" becomes "\"v\" : 5".
            final String server = String.format("\"v\" : %s", data.trim());
            // When hasVersionLine rejects this line, the listed lesson files are deleted and a
            // fresh download check starts.
            if (!this.hasVersionLine(server, 3)) {
                this.deleteLessonFiles(this.lessonFileNames);
                this.startDownloadCheck();
            } else {
                this.onNetworkReady();
            }
        } else if (suffix.equals("json")) {
            this.verChecking = false;
            String resPath = this.getLessonFolder() + "/" + String.format("%d.json",
                    this.pieceId);
            com.zennolia.xsrmservice.route.PieceData jscore = new com.zennolia.xsrmservice.route.PieceData();
            boolean success = jscore.loadFile(resPath);
            // Hand mode 3 is the default reported with error 1 when the file cannot be parsed.
            int handMode = 3;
            int error = 0;
            if (success) {
                handMode = jscore.handMode;
            } else {
                error = 1;
            }
            if (this.loadStep == 1) {
                this.startNewResult();

                XSRMPracticeResult result = this.currentResult;
                result.error = error;
                result.hand_mode = handMode;
                this.deliverResult();
            }
        }
    }

    @Override
    public void onDownloadFailed(String suffix, String data, String url) {
        if (this.loadStep == 1) {
            this.startNewResult();

            XSRMPracticeResult result = this.currentResult;
            result.error = 2;
            result.hand_mode = 3;
            this.deliverResult();
        }
    }

    @Override
    protected String getCheckVerionSuffix() {
        return "json";
    }

    /**
     * The only file checked is the json, so the version check and the download both cover just
     * that file.
     */
    public void getHandMode() {
        this.lessonFileNames.clear();
        this.lessonFileNames.add("json");
        this.loadStep = 1;
        this.startVersionCheck();
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.PRACTICE_SERVICE;
    }

    @Override
    protected String getPlayModeName() {
        return "PracticeService";
    }
}
