/*
 * Shows a new maximum score with a star image and a tip, plus retry and report buttons. Both
 * buttons are routed through onClick, which reports 0 or 1 to the ChoiceListener and then
 * dismisses.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * 破纪录结果弹窗
 */
public class BreakMaxScorePopup extends BasePopupWindow implements View.OnClickListener {
    TextView numView, tipView, toReportView, againView;
    ImageView topImage;
    ChoiceListener listener;


    public BreakMaxScorePopup(Context context, int starNum, int newMaxScroe, String tipStr,ChoiceListener listener) {
        super(context);
        setContentView(onCreateContentView());
        this.listener = listener;
        this.topImage = findViewById(R.id.img_top);
        this.numView = findViewById(R.id.num);
        this.tipView = findViewById(R.id.tip);
        this.againView = findViewById(R.id.again);
        this.toReportView=findViewById(R.id.to_report);

        // The score and tip are always set. The image is set only for starNum 1, 2 or 3; any other
        // value keeps the layout's own image.
        this.numView.setText(String.valueOf(newMaxScroe));
        this.tipView.setText(tipStr);

        switch (starNum){
            case 1:
                topImage.setImageResource(R.mipmap.sdk_zgf_yi);
                break;
            case 2:
                topImage.setImageResource(R.mipmap.sdk_zgf_er);
                break;
            case 3:
                topImage.setImageResource(R.mipmap.sdk_zgf_san);
                break;
        }

        this.againView.setOnClickListener(this);
        this.toReportView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the two registered buttons reach here. The listener is told first and the popup
        // closes afterwards, and the listener must be non-null because it is called without a
        // check.
        if(view.getId()==R.id.again){
            listener.onChoice(0);
        }else if(view.getId()==R.id.to_report){
            listener.onChoice(1);
        }
        dismiss();
    }



    public interface ChoiceListener {
        //再来1次 0，前往报告 1
        void onChoice(int index);
    }


    public View onCreateContentView() {
        return createPopupById(R.layout.break_maxscore_evaluation_popup);
    }
}
