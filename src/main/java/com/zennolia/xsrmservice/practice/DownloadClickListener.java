/*
 * Starts downloading one lesson item's sound when its row is tapped, but only while the page's
 * soundLoaded flag is set, the row is not the current background item and the position is not -1.
 * It swaps the row's state icon for a progress bar reset to zero, clears soundLoaded, and hands
 * the item's fields and the page's ids to a DownloadTask. The task is stored on the page, and its
 * LessonSelectCallback receives the bar, the position and the icon.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;
import android.widget.ImageView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.view.XSCircleProgressBar;

import java.text.SimpleDateFormat;

class DownloadClickListener implements View.OnClickListener
{
    final ScorePlayView3 page;
    final int position;
    final View itemView;

    @Override
    public void onClick(View view)
    {
        ScorePlayView3 page = this.page;
        int position = this.position;
        View itemView = this.itemView;

        SimpleDateFormat dateFormat = ScorePlayView3.dateFormat;
        if(page.soundLoaded && position != page.bgIndex && position != -1)
        {
            BZ bar = page.lessonItems.get(position);
            ImageView imageView = (ImageView)itemView.findViewById(R.id.ivState);
            // 8 is View.GONE and 0 below is View.VISIBLE, so the icon and the progress bar trade
            // places.
            imageView.setVisibility(8);
            XSCircleProgressBar progressBar = (com.zennolia.xsrmservice.view.XSCircleProgressBar)itemView.findViewById(R.id.pbDownloading);
            progressBar.setProgress(0);
            progressBar.setVisibility(0);
            // Cleared before the task starts, so further taps on any row are ignored until
            // something sets it again.
            page.soundLoaded = false;
            DownloadTask task = new DownloadTask();
            page.downloadTask = task;
            task.resourceId = page.bookId;
            task.fileId = page.pieceId;
            task.nameSuffix = bar.a;
            task.fileType = bar.s;
            task.pageCount = page.phraseCount;
            task.setCallback(new LessonSelectCallback(page,progressBar,position,imageView));
           task.execute();
        }

    }

    DownloadClickListener(final ScorePlayView3 page,final int position, final View itemView) {
        this.page  = page;
        this.position= position;
        this.itemView = itemView;
    }

}
