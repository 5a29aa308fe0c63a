/*
 * Shows a two-row popup for switching between a standard view (mode 1) and a second view (mode 2),
 * with an arrow pointing toward its anchor. Tapping a row updates both icons, reports the mode to
 * the ModeChangeListener and dismisses the popup. updateModeImages sets the same icons without a
 * tap. onPopupLayout runs on layout and places, rotates or hides the arrow based on the gravity
 * the library computes from the parent and content rectangles.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * 谱例：  标准视图  演奏视图 切换Popup
 */
public class NoteAIViewStandOrDiffPopup extends BasePopupWindow {

    /**
     * These are the tappable rows. Each row's click listener sets the icons, reports the mode and
     * dismisses.
     */
    RelativeLayout standLayout;
    RelativeLayout diffLayout;

    /**
     * The two icons mark the current mode. arrowImage is moved and rotated only in onPopupLayout.
     */
    ImageView standImage;
    ImageView diffImage;
    ImageView arrowImage;


    /**
     * Receives 1 when the standard row is tapped and 2 when the other row is tapped.
     */
    public static interface ModeChangeListener{
        void onModeChanged(int mode);
    }




    /**
     * The listener is captured by both row click handlers and is never null-checked, so passing
     * null makes the first tap throw.
     */
    public NoteAIViewStandOrDiffPopup(Context context, ModeChangeListener modeChangeListener) {
        super(context);
        setContentView(g());

        standLayout = findViewById(R.id.rl_stand);
        diffLayout = findViewById(R.id.rl_diff);

        standImage = findViewById(R.id.img_stand);
        diffImage = findViewById(R.id.img_diff);
        arrowImage = findViewById(R.id.iv_arrow);

        TextView standText = findViewById(R.id.t_stand);
        TextView diffText = findViewById(R.id.t_diff);


        // The icons are switched before the listener runs and dismiss() is called, so both icons already
        // show the new mode.
        standLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               standImage.setImageResource(R.mipmap.lx_icon_biaozhun_sel);
               diffImage.setImageResource(R.mipmap.lx_icon_yange_nor);
                modeChangeListener.onModeChanged(1);
                dismiss();
            }
        });

        diffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_nor);
                diffImage.setImageResource(R.mipmap.lx_icon_yange);
                modeChangeListener.onModeChanged(2);
                dismiss();

            }
        });





    }

    /**
     * Uses the same icon pairs as the row clicks. Any mode other than 1 or 2 leaves both icons as
     * they were.
     */
    public void updateModeImages(int mode){
        switch (mode){
            case 1:
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_sel);
                diffImage.setImageResource(R.mipmap.lx_icon_yange_nor);
                break;
            case 2:
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_nor);
                diffImage.setImageResource(R.mipmap.lx_icon_yange);
                break;
        }
    }

    /**
     * Inflates change_stand_diff_popup. The constructor passes the result to setContentView before
     * any findViewById call, which those lookups depend on.
     */
    public View g() {
        return createPopupById(R.layout.change_stand_diff_popup);
    }




    /**
     * Works in two passes: the vertical part of the gravity first, then the horizontal part. A
     * LEFT or RIGHT result overwrites the arrow translation and rotation that TOP or BOTTOM just
     * set.
     */
    @Override
    public void onPopupLayout(Rect parentRect, Rect contentRect) {

        int gravity = computeGravity(parentRect, contentRect);

        boolean showHorizontalCenter = false;

        // CENTER_VERTICAL does not move the arrow. It only records that a following
        // CENTER_HORIZONTAL should hide it.
        int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (vGravity) {
            case Gravity.CENTER_VERTICAL:
                showHorizontalCenter = true;
                break;

            case Gravity.TOP:
                //下面有个箭头
                arrowImage.setVisibility(View.VISIBLE);
                // Centres the arrow horizontally. For example, a parent width of 300 and an arrow
                // width of 20 give (300 - 20) >> 1 = 140.
                int dx = (parentRect.width() - arrowImage.getWidth()) >> 1;
                arrowImage.setTranslationX(dx);
                // Pushes the arrow to the bottom edge with no rotation.
                int dy1 = parentRect.height() - arrowImage.getHeight();
                arrowImage.setTranslationY(dy1);
                arrowImage.setRotation(0);

                break;
            case Gravity.BOTTOM:
                // BOTTOM puts the arrow at the top edge, centred the same way and turned 180
                // degrees.
                arrowImage.setVisibility(View.VISIBLE);
                int dx1 = (parentRect.width() - arrowImage.getWidth()) >> 1;
                arrowImage.setTranslationX(dx1);
                arrowImage.setTranslationY(0);
                arrowImage.setRotation(180);
                break;
            default:
                break;
        }

        int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (hGravity) {
            // When both axes are centred the arrow becomes INVISIBLE, which keeps its space.
            // Otherwise it stays visible wherever the vertical pass placed it.
            case Gravity.CENTER_HORIZONTAL:
                if (showHorizontalCenter) {
                    arrowImage.setVisibility(View.INVISIBLE);
                } else {
                    arrowImage.setVisibility(View.VISIBLE);
                }
                break;

            // LEFT puts the arrow at the right edge, vertically centred and turned 270 degrees.
            // RIGHT mirrors this at the left edge with 90 degrees.
            case Gravity.LEFT:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setTranslationX(parentRect.width() - arrowImage.getWidth());
                int dy = (parentRect.height() - arrowImage.getHeight())>>1;
                arrowImage.setTranslationY(dy);
                arrowImage.setRotation(270);
                break;
            case Gravity.RIGHT:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setTranslationX(0);
                int dy1 = (parentRect.height() - arrowImage.getHeight())>>1;
                arrowImage.setTranslationY(dy1);
                arrowImage.setRotation(90);
                break;
            // If neither switch matches, the arrow keeps the visibility and position left by the
            // previous layout.
            default:
                break;
        }
    }






}
