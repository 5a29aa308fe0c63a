/*
 * Shows a completion message with two buttons, one to try again and one to open the report, and
 * forwards the choice. Each button passes its own action code to ThreeCompleteListener and then
 * dismisses the popup. setContainerBackground lets the caller restyle the rl_con container after
 * construction.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

///**  评价完成弹窗（3个） */
public class ThreeCompleteFDPopup extends BasePopupWindow {

    TextView tipView;

    TextView againView;
    TextView reportView;
    RelativeLayout container;

    public static interface ThreeCompleteListener{
        void onOptionSelected(int action); //0,再来一次  1.查看报告
    }


    /**
     * context is cast to Activity, so any other kind of context throws ClassCastException here.
     */
    public ThreeCompleteFDPopup(Context context, String tip, ThreeCompleteListener threeCompleteListener) {
        super(context);
        setContentView(g());
        Activity activity = (Activity) context;
        tipView = findViewById(R.id.tip );
        againView = findViewById(R.id.again);
        container = findViewById(R.id.rl_con);
        reportView = findViewById(R.id.to_report);

        // The tip is shown as given. The listener is not null-checked, so a null listener makes
        // either button throw before dismiss().
        tipView.setText(tip);

        // In both buttons the listener runs before dismiss().
        againView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                threeCompleteListener.onOptionSelected(0);
                dismiss();
            }
        });

        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // to report
                threeCompleteListener.onOptionSelected(1);
                dismiss();

            }
        });
    }

    public View g() {
        return createPopupById(R.layout.three_complete_layout);
    }



    /**
     * Replaces the background of the rl_con container. It works any time after construction,
     * because the container is looked up in the constructor.
     */
    public void setContainerBackground(Drawable drawable){
        container.setBackground(drawable);
    }

}
