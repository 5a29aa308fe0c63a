/*
 * Click handler for declining a save: it closes the owner's query dialog, then shows a hint dialog
 * saying the save was dropped and another name can be used.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class DiscardSaveClickListener implements View.OnClickListener
{
    final ScorePlayView3 owner;
    DiscardSaveClickListener(ScorePlayView3 t)
    {
        owner = t;
    }

    @Override
    public void onClick(View view)
    {
        this.owner.dismissQueryDialog();
        this.owner.showHintDialog("放弃保存", "保存已放弃，可使用其他名字来保存当前笔记", 2);
    }


}
