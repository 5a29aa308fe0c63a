/*
 * Click handler that closes the review screen's query dialog, then shows a hint saying the save
 * was dropped and another name may be used.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class DiscardSaveClickListener2 implements View.OnClickListener {
    final ReviewScreen owner;

    DiscardSaveClickListener2(ReviewScreen screen) {
        this.owner = screen;
    }

    @Override
    public void onClick(View view) {
        this.owner.dismissQueryDialog();
        this.owner.showHint("放弃保存", "保存已放弃，可使用其他名字来保存当前笔记", 2);
    }
}
