/*
 * Shows the practice tip after a delay, as a timer task. The `run` method fires on the timer
 * thread and posts the UI work to the activity's UI thread. There, if `scoreView` exists, it calls
 * `onProgress(2)` on the system at the item's `startIndex`. It also makes `tipGif` visible unless
 * tips are disabled.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.route.LinkState;

import java.util.TimerTask;

class DelayedShowTask extends TimerTask {
	
	final PracticeScreen3 page;
	final LinkState item;
	
	DelayedShowTask(PracticeScreen3 page, LinkState item) {
	    this.page = page;
	    this.item = item;
	}
	
	@Override
	public void run() {
	    Activity activity = this.page.getParentRef();
	    // A null activity means the page is detached, so nothing is posted and the task is a
	    // no-op.
	    if (activity != null) {
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (DelayedShowTask.this.page.scoreView != null) {
	                    LinkState link = DelayedShowTask.this.item;
	                    DelayedShowTask.this.page.scoreView.systemViews.get(link.startIndex).onProgress(2);
	                }
	
	                if (!DelayedShowTask.this.page.tipDisabled) {
	                    // 0 is View.VISIBLE.
	                    DelayedShowTask.this.page.tipGif.setVisibility(0);
	                }
	
	            }
	        });
	    }
	}


}
