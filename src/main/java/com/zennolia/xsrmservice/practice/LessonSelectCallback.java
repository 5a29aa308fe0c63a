/*
 * Download callback for one accompaniment entry in ScorePlayView3's list. setProgress drives that
 * entry's progress ring, and onStatusMessage treats the download as done: it makes this entry the
 * selected accompaniment, lays the notes out again when the lesson item has t_ch, and shows a
 * success icon. onDownloadFailed shows a failure icon instead. Both outcomes set soundLoaded.
 */
package com.zennolia.xsrmservice.practice;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.view.XSCircleProgressBar;

class LessonSelectCallback implements DownloadTask.DownloadCallback {
    final XSCircleProgressBar progressBar;
    final int index;
    final ImageView icon;
    final ScorePlayView3 owner;

    LessonSelectCallback(ScorePlayView3 sv, XSCircleProgressBar bar, int idx, ImageView icn) {
        this.owner = sv;
        this.progressBar = bar;
        this.index = idx;
        this.icon = icn;
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public void onStatusMessage(String suffix, String data, String url) {
        final int num;
        ScorePlayView3 target = this.owner;
        // The entry's index becomes bgIndex before the buttons are relabelled, so the loop below
        // marks this entry as the one in use.
        target.bgIndex = num = this.index;
        if (target.lessonItems.get(num).t_ch != null) {
            this.owner.scoreView2.getSoloPiece().applyAccompaniment(this.owner.bgIndex);
            target = this.owner;
            target.scoreView2.setUseNonUniformTempo(target.isTempoChanged());
            this.owner.scoreView2.layoutNotes();
        }
        this.progressBar.setVisibility(View.GONE);
        this.icon.setImageResource(R.mipmap.xuanze_icon_chenggong);
        this.icon.setVisibility(View.VISIBLE);

        // Every button is reset on each success, so only one reads "in use" and all the others
        // read "select".
        int btnCount = this.owner.banzouButtons.size();
        for (int index = 0; index < btnCount; ++index) {
            Button btn = this.owner.banzouButtons.get(index);
            int selBtnBg;
            if (index == this.owner.bgIndex) {
                btn.setText("使用中");
                btn.setTextColor(Color.parseColor("#6086FF"));
                selBtnBg = R.drawable.xs_banz_selected_border;
            } else {
                btn.setText("选择");
                btn.setTextColor(Color.WHITE);
                selBtnBg = R.drawable.xs_roundcorner_select;
            }
            btn.setBackgroundResource(selBtnBg);
        }
        this.owner.soundLoaded = true;
        this.owner.updateTitle();
    }

    @Override
    public void onDownloadFailed(String suffix, String data, String url) {
        this.progressBar.setVisibility(View.GONE);
        this.icon.setImageResource(R.mipmap.xuanze_icon_shibai);
        this.icon.setVisibility(View.VISIBLE);
        // soundLoaded is set on failure too, so a failed download still ends the loading state.
        this.owner.soundLoaded = true;
    }

    @Override
    public void setProgress(int progress) {
        this.progressBar.setProgress(progress);
    }
}
