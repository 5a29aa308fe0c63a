/*
 * Handles a tap on the right-hand icon of one SelectHandModePopup row. It applies hand index 0 to
 * that row through the owning popup, then rebinds every row.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.widget.model.HandModeItem;

/**选择 右手 */
class RightHandClickListener implements View.OnClickListener{
    final SelectHandModePopup.HandModeAdapter adapter;
    final BaseViewHolder holder;
    final HandModeItem item;


    RightHandClickListener(SelectHandModePopup.HandModeAdapter handModeAdapter, BaseViewHolder holder, HandModeItem item){
        this.adapter = handModeAdapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Index 0 also picks the first Record of the row's list in applyHandMode. dismiss() has
        // already run by the time the notify below executes.
        adapter.getPopup().applyHandMode(holder.getPosition(), 0, item.title);
        adapter.notifyDataSetChanged();
    }
}
