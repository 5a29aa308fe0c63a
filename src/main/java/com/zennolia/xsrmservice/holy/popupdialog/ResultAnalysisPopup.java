package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

/**
 * Has no logic or listener of its own; all content comes from the result_analysis_poup layout.
 */
public class ResultAnalysisPopup extends BasePopupWindow {



    public ResultAnalysisPopup(Context context) {
        super(context);

    }



    @Override
    public View g() {
        return a(R.layout.result_analysis_poup);
    }







}
