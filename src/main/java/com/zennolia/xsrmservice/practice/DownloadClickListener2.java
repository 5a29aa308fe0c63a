/*
 * Click handler for one row of a ReviewScreen list that starts downloading that row's track,
 * swapping the row's status icon for a progress ring. It reads and writes the page's shared
 * soundLoaded flag, bgIndex and downloadTask, and hands progress and outcome to a
 * DownloadProgressListener bound to the same row.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;
import android.widget.ImageView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.view.XSCircleProgressBar;

class DownloadClickListener2 implements View.OnClickListener {
    private final ReviewScreen page;
    private final int position;
    private final View itemView;

    DownloadClickListener2(ReviewScreen page, int position, View itemView) {
        this.page = page;
        this.position = position;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View view) {
        ReviewScreen page = this.page;
        int position = this.position;
        View itemView = this.itemView;
        // Ignores clicks while another load is in flight (soundLoaded false), on the row already
        // in use, or when the position is -1.
        if (page.soundLoaded && position != page.bgIndex && position != -1) {
            BZ barInfo = page.lessonItems.get(position);

            final ImageView icon = itemView.findViewById(R.id.ivState);
            icon.setVisibility(View.GONE);
            final XSCircleProgressBar progressBar = itemView.findViewById(R.id.pbDownloading);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            // Cleared before the task starts so further clicks are ignored; the progress listener
            // sets it back to true on success or on failure.
            page.soundLoaded = false;
            page.downloadTask = new DownloadTask();
            page.downloadTask.resourceId = page.bookId;
            page.downloadTask.fileId = page.pieceId;
            page.downloadTask.pageCount = page.phraseCount;
            // The row's BZ fields a and s become the name suffix and file type, while book, piece
            // and phrase count come from the page.
            page.downloadTask.nameSuffix = barInfo.a;
            page.downloadTask.fileType = barInfo.s;
            page.downloadTask.setCallback(new DownloadProgressListener(page, progressBar, position, icon));
            page.downloadTask.execute();
        }
    }
}
