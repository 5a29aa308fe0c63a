/*
 * Routes each click to the owning NoteLearningRangeAIView's onPopupDismiss, passing the clicked
 * view along.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class PopupDismissClickListener
        implements View.OnClickListener
{
    final NoteLearningRangeAIView mUl;

    PopupDismissClickListener(NoteLearningRangeAIView ul)
    {
        mUl = ul;
    }

    @Override
    public void onClick(View v)
    {
        mUl.onPopupDismiss(v);
    }

}
