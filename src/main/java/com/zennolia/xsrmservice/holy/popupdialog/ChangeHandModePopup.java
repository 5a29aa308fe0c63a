/*
 * Lets the user pick one of three hand modes from a popup whose arrow image onPopupLayout places
 * on the edge chosen by the computed gravity. Clicking a row highlights that row's icon from
 * modeIcons and resets the other two to fixed normal icons. It then passes mode 1, 2 or 3 to the
 * listener as a KeyboardScreen and dismisses. updateIcons paints the same highlight for a given
 * mode without notifying anyone or closing, so a caller can bring the popup in line with a mode
 * set elsewhere.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.practice.KeyboardScreen;

/**
 * 切换乐句指法模式
 */
public class ChangeHandModePopup extends BasePopupWindow {
    RelativeLayout ysLayout,zsLayout,ssLayout;
    ImageView ysImage,zsImage,ssImage,arrowImage;
    /**
     * Highlighted icons indexed by mode minus one: index 0 for mode 1, 1 for mode 2, 2 for mode 3.
     */
    int[]modeIcons;


    @Override
    public void onPopupLayout(Rect bounds,Rect anchorBounds) {
        // The gravity comes from the base class, computed from the popup and anchor bounds. Only
        // its vertical and horizontal masked parts are read below.
        final int gravity = computeGravity(bounds, anchorBounds);
        // the arrow is hidden when the popup is centred on both axes
        boolean showArrow = ( gravity & Gravity.VERTICAL_GRAVITY_MASK ) != Gravity.CENTER_VERTICAL;
        // Vertical pass. TOP puts the arrow on the popup's bottom edge, centred and unrotated;
        // BOTTOM puts it on the top edge, turned 180 degrees. For example, a popup 300 wide and an
        // arrow 40 wide give translationX (300-40)>>1 = 130.
        switch( gravity & Gravity.VERTICAL_GRAVITY_MASK ){
            case Gravity.TOP:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setTranslationX((bounds.width()-arrowImage.getWidth())>>1);
                arrowImage.setTranslationY(bounds.height()-arrowImage.getHeight());
                arrowImage.setRotation(0);
                break;
            case Gravity.CENTER_VERTICAL:
                // Leaves position and visibility alone; the horizontal pass then decides whether
                // the arrow shows.
                break;
            case Gravity.BOTTOM:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setTranslationX((bounds.width()-arrowImage.getWidth())>>1);
                arrowImage.setTranslationY(0);
                arrowImage.setRotation(180);
                break;
        }
        // Horizontal pass, run second, so for LEFT or RIGHT its translations and rotation replace
        // whatever the vertical pass set. LEFT places the arrow on the right edge turned 270
        // degrees, RIGHT on the left edge turned 90, both centred vertically.
        switch( gravity & Gravity.HORIZONTAL_GRAVITY_MASK ) {
            case Gravity.CENTER_HORIZONTAL:
                arrowImage.setVisibility(showArrow?View.VISIBLE:View.INVISIBLE) ;
                break;
            case Gravity.LEFT:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setTranslationX(bounds.width()-arrowImage.getWidth());
                arrowImage.setTranslationY((bounds.height()-arrowImage.getHeight())>>1);
                arrowImage.setRotation(270);
                break;
            case Gravity.RIGHT:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setTranslationX(0);
                arrowImage.setTranslationY((bounds.height()-arrowImage.getHeight())>>1);
                arrowImage.setRotation(90);
                break;
        }

    }

    /**
     * 切换乐句指法listener
     * */
    public interface HandModeListener{
    }

    /**
     * Mode 1, 2 or 3 highlights that mode's icon and resets the other two; any other value changes
     * nothing.
     */
    public void updateIcons(int handMode2){
        switch (handMode2){
            case 1:
                ysImage.setImageResource(modeIcons[0]);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                break;
            case 2:
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(modeIcons[1]);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                break;
            case 3:
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(modeIcons[2]);
                break;
            default:
                break;
        }
    }

    /**
     * modeIcons needs at least three entries. listener must be a KeyboardScreen, because every
     * click casts it to one.
     */
    public ChangeHandModePopup(Context context,int[]modeIcons, final HandModeListener listener) {
        super(context);
        // The content view goes in before the lookups so findViewById can reach the layout's
        // views.
        setContentView(onCreateContentView());
        this.modeIcons=modeIcons;
        this.ysLayout=findViewById(R.id.rl_ys);
        this.zsLayout=findViewById(R.id.rl_zs);
        this.ssLayout=findViewById(R.id.rl_ss);

        this.ysImage=findViewById(R.id.img_ys);
        this.zsImage=findViewById(R.id.img_zs);
        this.ssImage=findViewById(R.id.img_ss);

        this.arrowImage=findViewById(R.id.iv_arrow);
        // Only the third icon is set here, so the popup opens with mode 3 highlighted until
        // updateIcons or a click changes it; the other two rows keep their layout images.
        this.ssImage.setImageResource(modeIcons[2]);

        // Each row click repeats the matching updateIcons case, then reports its mode number and
        // closes the popup.
        this.ysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ysImage.setImageResource(modeIcons[0]);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                ((KeyboardScreen) listener).setHandMode2(1);
                dismiss();
            }
        });

        this.zsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(modeIcons[1]);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                ((KeyboardScreen) listener).setHandMode2(2);
                dismiss();
            }
        });

        this.ssLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(modeIcons[2]);
                ((KeyboardScreen) listener).setHandMode2(3);
                dismiss();
            }
        });
    }


    /**
     * Inflates the hand-mode layout; the constructor calls this once.
     */
    public View onCreateContentView() {
        return createPopupById(R.layout.change_hand_mode_popup);
    }
}
