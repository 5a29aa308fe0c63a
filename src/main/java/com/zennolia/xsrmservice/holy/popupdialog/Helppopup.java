/*
 * Offers three choices, each a row with an image taken from imgResId. Clicking a row calls the
 * matching HelpListener method and then dismisses, so one popup leads to at most one callback.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * 帮助弹窗
 */
public class Helppopup extends BasePopupWindow {
    RelativeLayout rlHelp, rlYd, rlExplan;
    ImageView imgHelp, imgYd, imgYfsy;

    public Helppopup(Context context, final Helppopup.HelpListener listener, int[] imgResId) {
        super(context);
        setContentView(onCreateContentView());

        rlHelp = findViewById(R.id.rl_help);
        rlYd = findViewById(R.id.rl_yd);
        rlExplan = findViewById(R.id.rl_explan);

        imgHelp = findViewById(R.id.img_help);
        imgYd = findViewById(R.id.img_yd);
        imgYfsy = findViewById(R.id.img_yfsy);

        // imgResId needs at least three entries, used in the order img_help, img_yd, img_yfsy; a
        // shorter array throws here during construction.
        imgHelp.setImageResource(imgResId[0]);
        imgYd.setImageResource(imgResId[1]);
        imgYfsy.setImageResource(imgResId[2]);

        rlHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHelpClick();
                dismiss();
            }
        });

        rlYd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGuideClick();
                dismiss();
            }
        });

        rlExplan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onExplanationClick();
                dismiss();
            }
        });
    }

    /**
     * One method per row; the row's method runs before the popup closes.
     */
    public interface HelpListener {
        void onHelpClick();
        void onGuideClick();
        void onExplanationClick();
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.help_popup_layout);
    }
}
