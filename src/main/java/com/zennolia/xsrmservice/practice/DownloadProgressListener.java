/*
 * Receives callbacks from a DownloadTask started for one row of a ReviewScreen list. Progress
 * moves that row's ring. onStatusMessage is handled as completion: the row becomes the page's
 * bgIndex, is reapplied to the score when its item has t_ch, gets a success icon, and every load
 * button is relabelled. A failure shows an error icon and leaves bgIndex alone. Both outcomes set
 * soundLoaded back to true, so another row can be clicked.
 */
package com.zennolia.xsrmservice.practice;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.view.XSCircleProgressBar;

class DownloadProgressListener implements DownloadTask.DownloadCallback {
    private final ReviewScreen page;
    private final XSCircleProgressBar progressBar;
    private final int position;
    private final ImageView icon;

    DownloadProgressListener(ReviewScreen page, XSCircleProgressBar progressBar, int position, ImageView icon) {
        this.page = page;
        this.progressBar = progressBar;
        this.position = position;
        this.icon = icon;
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onStatusMessage(String filePath, String savePath, String message) {
        page.bgIndex = position;
        // The score is only re-laid out when the chosen item has t_ch; otherwise only the icon and
        // buttons change.
        if (page.lessonItems.get(position).t_ch != null) {
            // The accompaniment and the tempo flag are both applied before layoutNotes, so the
            // layout sees both.
            page.scoreView2.getSoloPiece().applyAccompaniment(page.bgIndex);
            page.scoreView2.setUseNonUniformTempo(page.isTempoChanged());
            page.scoreView2.layoutNotes();
        }

        progressBar.setVisibility(View.GONE);
        icon.setImageResource(R.mipmap.xuanze_icon_chenggong);
        icon.setVisibility(View.VISIBLE);

        // Exactly the button at bgIndex shows the in-use label and selected border, for example
        // button 2 of 4 when bgIndex is 2; every other button gets the plain select label.
        final int N = page.loadButtons.size();
        for (int i = 0; i < N; i++) {
            Button button = page.loadButtons.get(i);
            if (i == page.bgIndex) {
                button.setText("使用中");
                button.setTextColor(Color.parseColor("#6086FF"));
                button.setBackgroundResource(R.drawable.xs_banz_selected_border);
            } else {
                button.setText("选择");
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.xs_roundcorner_select);
            }
        }
        // This is set after the UI update and re-enables clicks in DownloadClickListener2.
        page.soundLoaded = true;
        page.updateTitle();
    }

    @Override
    public void onDownloadFailed(String filePath, String savePath, String message) {
        progressBar.setVisibility(View.GONE);
        icon.setImageResource(R.mipmap.xuanze_icon_shibai);
        icon.setVisibility(View.VISIBLE);
        // bgIndex is not touched here, so the previously active track stays in use.
        page.soundLoaded = true;
    }
}
