/*
 * Shows a tip text under one of three top images, plus two buttons, then passes the pressed button
 * to a ChoiceListener and closes itself. The constructor loads the layout through g() first, then
 * looks up its views and picks the image from type. onClick is the single handler for both
 * buttons.
 */
package com.zennolia.xsrmservice.holy.popupdialog.homework;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

public class HomeworkCompletePopup extends BasePopupWindow implements View.OnClickListener {
    TextView tipText,leftButton,rightButton;
    ImageView topImage;
    /**
     * Called from onClick with no null check, so it must be non-null whenever either button can be
     * clicked.
     */
    ChoiceListener listener;
    public HomeworkCompletePopup(Context context,int type,String tip,String rightButtonText,ChoiceListener listener) {
        super(context);
        setContentView(g());
        this.listener = listener;
        topImage = findViewById(R.id.img_top);
        tipText = findViewById(R.id.tip);
        leftButton = findViewById(R.id.left);
        rightButton = findViewById(R.id.right);
        rightButton.setText(rightButtonText);
        // Only types 1, 2 and 3 are handled; any other type leaves the image and the tip text as
        // the layout defines them, and the tip argument is not shown.
        switch (type) {
            case 1:
                topImage.setImageResource(R.mipmap.sdk_pc_yi);
                tipText.setText(tip);
                break;
            case 2:
                topImage.setImageResource(R.mipmap.sdk_pc_er);
                tipText.setText(tip);
                break;
            case 3:
                topImage.setImageResource(R.mipmap.sdk_pc_san);
                tipText.setText(tip);
                break;
        }
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public View g() {
        return createPopupById(R.layout.homework_complete_popup);
    }

    @Override
    public void onClick(View v) {
        // The left button reports 0 and the right button reports 1. dismiss() runs after any click,
        // whichever branch matched.
        if(v.getId()==R.id.left){
            listener.onChoice(0);
        }else if(v.getId()==R.id.right){
            listener.onChoice(1);
        }
        dismiss();
    }
    public interface ChoiceListener{
        void onChoice(int choice);
    }
}
