/*
 * Displays four analysis values, each both as progress on its ScorePregress bar and as a number in
 * its label, with a close button that dismisses the popup. All setup happens in the constructor,
 * and nothing changes the values once they are shown.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.hview.ScorePregress;
import razerdp.basepopup.BasePopupWindow;

/**
 * 分析结果弹窗
 */
public class AnaResultPopup extends BasePopupWindow {
    ScorePregress progressYz,progressJz,progressLxx,progressWzd;
    TextView yzNum,jzNum,lxxNum,wzdNum;
    ImageView closeView;

    public AnaResultPopup(Context context, int yzNum, int jzNum, int lxxNum, int wzdNum) {
        super(context);
        // The content view goes in before any findViewById, because those lookups search it.
        setContentView(onCreateContentView());
        this.progressYz = findViewById(R.id.progress_yz);
        this.progressJz = findViewById(R.id.progress_jz);
        this.progressLxx = findViewById(R.id.progress_lxx);
        this.progressWzd = findViewById(R.id.progress_wzd);
        this.yzNum = findViewById(R.id.yz_num);
        this.jzNum = findViewById(R.id.jz_num);
        this.lxxNum = findViewById(R.id.lxx_num);
        this.wzdNum = findViewById(R.id.wzd_num);
        // The same int drives each bar and its matching label, so bar and number show one value.
        // For example, yzNum 80 sets progressYz to 80 and the yz_num label to 80.
        this.progressYz.setProgress(yzNum);
        this.progressJz.setProgress(jzNum);
        this.progressLxx.setProgress(lxxNum);
        this.progressWzd.setProgress(wzdNum);

        this.yzNum.setText(String.valueOf(yzNum));
        this.jzNum.setText(String.valueOf(jzNum));
        this.lxxNum.setText(String.valueOf(lxxNum));
        this.wzdNum.setText(String.valueOf(wzdNum));


        // The close button only dismisses and reports nothing to a caller.
        closeView = findViewById(R.id.close);

        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    public View onCreateContentView() {
        return createPopupById(R.layout.ana_result_popup);
    }
}
