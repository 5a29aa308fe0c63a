/*
 * Practice screen built on KeyboardScreen. It creates a PhraseRangeView board, picks the target
 * audio track when a piece loads, and keeps practice records whose entries are the notes that have
 * a side at a start position. selectTargetSound runs before the parent's piece handling, so
 * soundBarIndex is set for the sound file name and suffix getters and for hasTempoTrack. Board
 * action 2 loads audio and then calls the onRangeSelected hook, and buildSoloRangeRecord turns a
 * beat range into the second record. The screen also lists saved XSRM_ test case files, stops
 * recognition on pause and reruns the action click on resume.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.holy.popupdialog.TipPopup;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Summary;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.tuning.TuningCalibrator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PracticeScreen2 extends KeyboardScreen {
    protected List<LinkState> rangeNotes;

    protected TipPopup tipPopup;

    /** 图标资源 */
    protected int iconResId = R.mipmap.sdk_icon_fda;

    protected TuningCalibrator recognizer;
    protected WeakCallbackHandler drawingHandler;


    @Override
    protected void onPlaybackStopped() {
        // The error toast appears only when playback stops while the microphone is not in use.
        if (!XSRMService.isUsingMic()) {
               showToast("意外错误");


        }
    }


    @Override
    public void onDestroy() {
        // The engine listener is removed before the bitmaps and the player are released, so the
        // teardown steps that follow run without score callbacks into this screen.
        XSRMService.removeScoreListener(engineEvents);
        if (scoreView != null) {
            scoreView.releaseBitmaps();
        }
        resultDelegate = null;
        player.release();
    }



    public PracticeScreen2(Activity activity) {
        super(activity);
        XSRMService.setAutoReplay(true);
        recognizer = new TuningCalibrator();
        recognizer.load(getContext());
        // The file list is replaced rather than extended: the lesson needs a json file plus mp3
        // and svg, with those extensions passed through ViewUtils.abbreviateExtension.
        lessonFileNames.clear();
        lessonFileNames.add("json");
        lessonFileNames.add(ViewUtils.abbreviateExtension("mp3"));
        lessonFileNames.add(ViewUtils.abbreviateExtension("svg"));
        drawingHandler = new WeakCallbackHandler(this);
    }

    @Override
    protected ScoreView createBoard(Activity activity, RelativeLayout parentLayout,  int screenWidth, int screenHeight, int paddingTop) {
        // Sets the static ScoreView2.defaultWidth to a fortieth of the screen width, truncated;
        // for example, 1000 px gives 25. Being static, it applies to every ScoreView2 created
        // afterwards.
        ScoreView2.defaultWidth = (int) (layoutMetrics.screenWidth / 40.0);
        PhraseRangeView board = new PhraseRangeView(activity, parentLayout,

                screenWidth, screenHeight, paddingTop);
        board.setNeedsCreateLabel(needsLabel());
        board.setBoardClickable(isBoardClickable());
        board.setDrawingHandler(drawingHandler);
        return board;
    }

    /**
     * The target track is chosen before the parent's onPieceLoaded runs, so soundBarIndex and any
     * applied accompaniment are already set by then.
     */
    @Override
    public void onPieceLoaded(PieceData loadedData) {
        // 选择目标音频
        selectTargetSound(loadedData);

        // 调用父类逻辑
        super.onPieceLoaded(loadedData);

    }

    /**
     * 显示模式选择提示
     */
    protected void showHandModeTip(String text, int displayMode, int duration) {
        // Returns without showing anything once the parent activity is gone.
        Activity parent = getParentRef();
        if (parent == null) return;

        SelectHandModeTipPopup tipPopup = new SelectHandModeTipPopup(
                parent, displayMode, text, duration);
        tipPopup.setPopupGravity(Gravity.CENTER)
                .setOutSideTouchable(false)
                .setPopupAnimationStyle(0)
                .showPopupWindow();
    }


    @Override
    public void onBoardAction(int touchIndex) {
        // When the board can select for this index, action 2 loads the audio track and fires
        // onRangeSelected. When it cannot, the same action calls checkVersion instead. Other
        // indexes do nothing.
        if (scoreView.canSelectSystem(touchIndex)) {
            if (touchIndex == 2) {
                loadAudioTrack();
                onRangeSelected();
            }
        } else if (touchIndex == 2) {
            checkVersion();
        }
    }

    /**
     * 选择目标音频（a 为空且 s 为 mp3 的一项）
     * 如果该项有 t_ch，则应用它并设置非均匀速度
     */
    protected void selectTargetSound(PieceData data) {
        barInfos = data.accompaniments;
        int count = barInfos.size();

        // 找到 a 为空且为 mp3 格式的一项
        for (int i = 0; i < count; i++) {
            BZ info = data.accompaniments.get(i);
            // The first accompaniment with an empty a and an s of mp3 wins. If nothing matches,
            // soundBarIndex keeps its earlier value, and the check below treats -1 as no track.
            if (info.a.equals("") && info.s.equals("mp3")) {
                soundBarIndex = i;
                break;
            }
        }

        // Only a track with a t_ch value is applied to the piece. Non-uniform tempo is then
        // switched on, since hasTempoTrack tests the same condition and is true here.
        if (soundBarIndex != -1 && barInfos.get(soundBarIndex).t_ch != null) {
            data.applyAccompaniment(soundBarIndex);
            scoreView.setUseNonUniformTempo(hasTempoTrack());
        }
    }

    protected void showTip(String text, int duration) {
        Activity activity = getParentRef();
        if (activity == null) return;

        // The new popup is kept in tipPopup, replacing any earlier reference.
        tipPopup = new TipPopup(activity, duration,
                getResources().getDrawable(R.drawable.r_000000_r90_90), text);
        tipPopup.setOutSideTouchable(false);
        tipPopup.setPopupAnimationStyle(0);
        tipPopup.setPopupGravity(Gravity.CENTER);
        tipPopup.showPopupWindow();
    }

    protected void showDelayedTip(String text) {
        showTip(text, 2500);
    }

    /**
     * 用例选择后处理
     *
     * @param path 用例文件名
     */
    protected void onTestCaseChosen(String path) {
        // 默认不做处理
    }

    protected void setSelectionMode(int mode) {
    }

    protected void setSubMode(int mode) {
        this.practiceMode = mode;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.drawable.xs_ai_bg;
    }


    @Override
    protected boolean getBuildBasicOnly() {
        return false;
    }


    @Override
    protected int getIndicatorColorResId() {
        return R.drawable.xs_indicator_bar_for_ai;
    }


    @Override
    protected int getMtvDownloadingTextColor() {
        return Color.BLACK;
    }


    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_ai_bg;
    }

    /**
     * 返回目标音频文件名的附加部分
     */
    @Override
    protected String getSoundFileNameAppend() {
        // Reads the entry at soundBarIndex, so a track is expected to have been selected. A null
        // entry falls back to an empty name part.
        BZ barInfo = barInfos.get(soundBarIndex);
        return barInfo != null ? barInfo.a : "";
    }

    /**
     * 返回目标音频的文件后缀
     */
    @Override
    protected String getSoundFileSuffix() {
        BZ barInfo = barInfos.get(soundBarIndex);
        // A null entry falls back to the mp3 suffix, the same format that selectTargetSound
        // searches for.
        return barInfo != null ? barInfo.s : "mp3";
    }

    /**
     * 获取用例文件名中须包含的关键字
     */
    protected String getTestCaseStem() {
        // An empty stem makes the picker filter match every XSRM_ .xml file, because contains("")
        // is always true.
        return "";
    }

    protected String getTestCaseStemForLoad() {
        // Picker loading goes through this method, so a subclass can use a different stem for
        // loading than getTestCaseStem.
        return getTestCaseStem();
    }

    @Override
    protected void refreshRange(int selIndex) {
        // Fills the record's entries with the notes that have a side at its start position. Notes
        // come from the record's summary items, or from all notes when there is no summary. endPos
        // becomes the first entry's startIndex and depth the last one's; with no entries, both
        // keep their old values.
        Record rv = records.get(selIndex);

        List<LinkState> lms;
        if (rv.summary != null) {
            lms = rv.summary.items;
        } else {
            lms = notes;
        }

        // Clearing first keeps repeated refreshes from piling up duplicate entries.
        rv.entries.clear();
        int nLms = lms.size();
        for (int i = 0; i < nLms; i++) {
            LinkState lm = lms.get(i);
            if (lm.hasSide(rv.startPos)) {
                rv.entries.add(lm);
            }
        }

        if (rv.entries.size() == 0) {
            return;
        }

        if (rv.entries != null && rv.entries.size() > 0) {
            rv.endPos = rv.entries.get(0).startIndex;
            rv.depth = rv.entries.get(rv.entries.size() - 1).startIndex;
        }
    }

    @Override
    protected void onPlaybackPrepared() {
        XSRMService.stopRecognize(false);
    }

    @Override
    protected void showTestCasePicker(View anchor) {
        Activity activity = getParentRef();
        if (activity == null) return;

        // The directory is created if it is missing; mkdir creates only the last path level.
        File dir = new File(FileCleaner.getDirPath());
        if (!dir.exists()) {
            dir.mkdir();
        }

        final String stem = getTestCaseStemForLoad();
        String[] files = dir.list(new FilenameFilter() {
            File tempFile;

            @Override
            public boolean accept(File searchDirectory, String fileName) {
                tempFile = new File(searchDirectory.getAbsolutePath() + "/" + fileName);
                // Keeps regular files whose names start with XSRM_, contain the stem and end in
                // .xml. For example, XSRM_a.xml passes with an empty stem, but a directory with
                // that name does not.
                return fileName.startsWith("XSRM_") && fileName.contains(stem) &&
                        fileName.endsWith(".xml") && !tempFile.isDirectory();
            }
        });

        // dir.list returns null when the directory cannot be listed, so both null and an empty
        // result lead to the toast.
        if (files == null || files.length == 0) {
            showToast("没有找到对应曲目及选择范围的测试用例");
            return;
        }

        // Sorting by name gives the dialog a fixed order, since the order from list() is
        // unspecified.
        Arrays.sort(files);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("选择用例")
                .setItems(files, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int index) {
                        // The click index maps straight into the sorted array shown by setItems.
                        String selectedFile = files[index];
                        onTestCaseChosen(selectedFile);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }


    @Override
    protected void onActionClick(View view) {
        super.onActionClick(view);

    }

    @Override
    protected void onIndexChanged(int viewIndex) {
    }

    @Override
    public void onPause() {
        // Nothing is stopped while the screen is inactive, which matches onResume, where work is
        // also done only while active.
        if (active) {
            XSRMService.stopRecognize(false);
            XSRMService.stopSession();
        }
    }

    @Override
    public void onResume() {
        if (active) {
            // onActionClick is called here with a null view, so any override must accept a missing
            // view.
            onActionClick(null);
            refreshState();
        }
    }

    // 以当前选中的拍区间生成第二条练习记录
    protected void buildSoloRangeRecord() {
        // Copies notes from the board's start beat index to its end beat index, both inclusive,
        // into a new summary; for example, beats 2 to 4 give three notes. fillCount comes from the
        // solo piece's hand mode and spanCount from the first note's startIndex.
        PracticeScoreView board = scoreView;
        int startBeatIndex = board.getStartBeatIndex();
        int endBeatIndex = board.getEndBeatIndex();
        Summary summary = new Summary();
        summary.items = new ArrayList<>();
        summary.fillCount = board.getSoloPiece().handMode;
        notes.size();
        // Because both bounds are inclusive, an end below the start adds no notes and leaves
        // spanCount unset.
        for (; startBeatIndex <= endBeatIndex; startBeatIndex++) {
            LinkState note = notes.get(startBeatIndex);
            summary.items.add(note);
        }
        if (summary.items.size() > 0) {
            LinkState first = summary.items.get(0);
            List<LinkState> items = summary.items;
            LinkState last = items.get(items.size() - 1);
            summary.spanCount = first.startIndex;
            int lastStartIndex = last.startIndex;
        }
        // The new record gets kind 1 and the current start position. Its entries are filtered with
        // hasSide in the same way refreshRange does.
        Record record = new Record();
        record.summary = summary;
        record.kind = 1;
        record.startPos = currentStartPos;
        record.entries.clear();
        int count = summary.items.size();
        for (int i = 0; i < count; i++) {
            LinkState note = summary.items.get(i);
            if (note.hasSide(record.startPos)) {
                record.entries.add(note);
            }
        }
        if (record.entries.size() > 0) {
            record.endPos = record.entries.get(0).startIndex;
            List<LinkState> entries = record.entries;
            record.depth = entries.get(entries.size() - 1).startIndex;
        }
        // With one existing record, this one is appended as the second. With two or more, it
        // replaces the record at index 1. With none, it becomes the only record.
        if (records.size() < 2) {
            records.add(record);
        } else {
            records.set(1, record);
        }
    }

    protected void onRangeSelected() {
    }

    protected boolean hasTempoTrack() {
        // Reports a tempo track only when the selected accompaniment has a t_ch value.
        BZ barInfo = barInfos.get(soundBarIndex);
        return barInfo != null && barInfo.t_ch != null;
    }

}
