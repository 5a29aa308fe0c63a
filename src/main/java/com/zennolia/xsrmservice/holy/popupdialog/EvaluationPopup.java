/*
 * Shows the score of a finished attempt, a best-score line, a star image chosen by starNum and a
 * tip, with retry and report buttons. Both buttons go through onClick, which reports 0 for retry
 * or 1 for report to the listener and then dismisses.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

public class EvaluationPopup extends BasePopupWindow implements View.OnClickListener {
    TextView numView, niceNumView, tipView, toReportView, againView;
    ImageView topImage;
    EvaluationListener listener;

    public interface EvaluationListener {
        //再来1次 0，前往报告 1
        void onResult(int index);
    }

    public EvaluationPopup(Context context, int starNum, int score, int maxScroe, String tipStr, EvaluationListener listener) {
        super(context);
        setContentView(onCreateContentView());
        this.listener = listener;
        this.topImage = findViewById(R.id.img_top);
        this.numView = findViewById(R.id.num);
        this.tipView = findViewById(R.id.tip);
        this.niceNumView = findViewById(R.id.nice_num);
        this.againView = findViewById(R.id.again);
        this.toReportView = findViewById(R.id.to_report);

        this.numView.setText(String.valueOf(score));
        // The best score shown is the larger of score and maxScroe, so a new record appears at
        // once. Score 92 with maxScroe 88 shows 92; score 70 with maxScroe 88 shows 88; equal
        // values show maxScroe.
        StringBuilder stringBuilder = new StringBuilder("最佳成绩");
        if (score > maxScroe) {
            stringBuilder.append(score);
        } else {
            stringBuilder.append(maxScroe);
        }
        stringBuilder.append("分");
        this.niceNumView.setText(stringBuilder.toString());

        // Only starNum 1 to 3 set the image and the tip text; any other value leaves both as the
        // layout defines them.
        switch (starNum) {
            case 1:
                topImage.setImageResource(R.mipmap.sdk_pc_yi);
                this.tipView.setText(tipStr);
                break;
            case 2:
                topImage.setImageResource(R.mipmap.sdk_pc_er);
                this.tipView.setText(tipStr);
                break;
            case 3:
                topImage.setImageResource(R.mipmap.sdk_pc_san);
                this.tipView.setText(tipStr);
                break;
        }

        this.againView.setOnClickListener(this);
        this.toReportView.setOnClickListener(this);
    }


    public View onCreateContentView() {
        return createPopupById(R.layout.evaluation_popup);
    }

    @Override
    public void onClick(View view) {
        // Only these two buttons register this listener, so one branch runs, and the popup is
        // dismissed in either case.
        if (view.getId() == R.id.again) {
            listener.onResult(0);
        } else if (view.getId() == R.id.to_report) {
            listener.onResult(1);
        }
        dismiss();
    }
}
