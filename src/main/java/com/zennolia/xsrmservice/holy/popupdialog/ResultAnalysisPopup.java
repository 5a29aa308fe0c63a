/*
 * Only inflates result_analysis_poup as the popup's content. It keeps no views and adds no
 * listeners, so everything it shows comes from that layout.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

public class ResultAnalysisPopup extends BasePopupWindow {



    public ResultAnalysisPopup(Context context) {
        super(context);
        setContentView(g());

    }



    public View g() {
        return createPopupById(R.layout.result_analysis_poup);
    }







}
