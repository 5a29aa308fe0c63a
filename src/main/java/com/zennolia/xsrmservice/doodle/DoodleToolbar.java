/*
 * Small floating doodle toolbar: setupToolbar inflates a compact tool box, pins it to the
 * bottom-right of this layout and wires each tool button. Paint opens a pen dialog placed above
 * the tapped button, where penViews and colorViews are rebuilt and highlighted from doodleLayout's
 * current pen and color. Clear, undo and redo call doodleLayout and then refreshToolState; save
 * and open use the inherited dialogs, and quit works through the callback's toolbar. selectColor
 * keeps the three color arrays in step by index and maps view position 2 to stored color 9 and
 * back.
 */
package com.zennolia.xsrmservice.doodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.route.ViewUtils;

public class DoodleToolbar extends DoodleNoteLayout {
    /*设置画笔颜色的图片*/
    int[] colorViewIds = {R.id.ivColorRed, R.id.ivColorOrange, R.id.ivColorYellow, R.id.ivColorGreen,
            R.id.ivColorBlue, R.id.ivColorCyan, R.id.ivColorMagenta, R.id.ivColorGrey,
            R.id.ivColorBlack};
    /**
     * Parallel to colorViewIds: entry i is the image shown for color view i while it is not
     * selected.
     */
    int[] colorImages = {R.drawable.xs_pen_color_red, R.drawable.xs_pen_color_orange, R.drawable.xs_pen_color_white,
            R.drawable.xs_pen_color_green,
            R.drawable.xs_pen_color_blue, R.drawable.xs_pen_color_cyan, R.drawable.xs_pen_color_magenta,
            R.drawable.xs_pen_color_grey,
            R.drawable.xs_pen_color_black};
    /**
     * Also parallel to colorViewIds: entry i is the image shown while color view i is selected.
     */
    int[] selectedColorImages = {R.drawable.xs_pen_color_red_selected, R.drawable.xs_pen_color_orange_selected, R.drawable.xs_pen_color_white_selected,
            R.drawable.xs_pen_color_green_selected,
            R.drawable.xs_pen_color_blue_selected, R.drawable.xs_pen_color_cyan_selected, R.drawable.xs_pen_color_magenta_selected,
            R.drawable.xs_pen_color_grey_selected,
            R.drawable.xs_pen_color_black_selected};
    /**
     * Used only by the quit button, which expects it to be a DoodleCallbackAdapter; any other
     * implementation throws ClassCastException there.
     */
    private DoodleCallbacks.DoodleCallback listener;

    public DoodleToolbar(Activity parentRef, String fileName, DoodleCallbacks.DoodleCallback listener) {
        super(parentRef, fileName, null);
        this.attachActivity(parentRef);//绑定页面
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected void setupToolbar() {
        Context context = this.getParentRef();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent; the layout params built next decide its size and its place in
        // this layout.
        toolsBox = layoutInflater.inflate(R.layout.view_doodle_tools_small_box, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keeps the box 50 px off the bottom and right edges of this layout.
        layoutParams.bottomMargin = 50;
        layoutParams.rightMargin = 50;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.ll_doodle_tools_body);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.ll_doodle_tools_body);
        addView(toolsBox, layoutParams);


        paintToolLayout = toolsBox.findViewById(R.id.ll_doodle_paint_tool);
        clearToolLayout = toolsBox.findViewById(R.id.ll_doodle_clear_tool);
        cancelToolLayout = toolsBox.findViewById(R.id.ll_doodle_cancel_tool);
        recoverToolLayout = toolsBox.findViewById(R.id.ll_doodle_recover_tool);
        saveToolLayout =  toolsBox.findViewById(R.id.ll_doodle_save_tool);

        paintToolLayout.setOnClickListener(new View.OnClickListener() { //笔迹点击事件

            @Override
            public void onClick(View v) {

                Activity parentRef = getParentRef();
                // With no activity attached no dialog can be built, so the click does nothing.
                if (null == parentRef) {
                    return;
                }

                /*点击后弹出选择画笔样式的窗口*/
                int[] location = new int[2];  //按钮在屏幕上的位置
                // Button position in screen pixels, used below to place the dialog just above it.
                v.getLocationOnScreen(location);
                AlertDialog dialog = new AlertDialog.Builder(parentRef).create();
                dialog.setCanceledOnTouchOutside(true);
                // Shown before the content is replaced, since AlertDialog installs its own layout
                // when first shown and would overwrite a view set earlier.
                dialog.show();
                /*以下内容是初始化弹出窗口的样式和布局*/
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.view_dialog_select_small_pen);//选择笔迹颜色的对话框
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Dim flag with zero amount: the area behind the dialog stays visually unchanged.
                attributes.dimAmount = 0;
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                RelativeLayout penBody = (RelativeLayout) window.findViewById(R.id.rl_dialog_select_pen_body);
                // UNSPECIFIED specs let the pen panel report its natural size, which becomes the
                // window size.
                penBody.measure(widthSpec, heightSpec);
                int measuredWidth = penBody.getMeasuredWidth();
                int measuredHeight = penBody.getMeasuredHeight();
                attributes.width = measuredWidth;
                attributes.height = measuredHeight;
                int onePx = ViewUtils.dpToPx(getParentRef(), 1);
                // Centers the dialog on the button's left edge, shifted right by 20 dp, and puts
                // its bottom at the button's top; e.g. button at (400, 900), panel 300 x 200, 1 dp
                // = 2 px gives x = 400 - 150 + 40 = 290 and y = 900 - 200 = 700.
                int dialogX = location[0] - measuredWidth / 2 + onePx * 20;
                int dialogY = location[1] - measuredHeight;
                attributes.x = dialogX;
                attributes.y = dialogY;
                // LEFT|TOP makes attributes.x and y offsets from the screen's top-left corner,
                // matching getLocationOnScreen.
                window.setGravity(Gravity.LEFT | Gravity.TOP);
                window.setAttributes(attributes);
                // The dialog inflates new views on each click, so the old view lists are emptied
                // to keep list positions equal to the id array positions.
                penViews.clear();
                colorViews.clear();
                // One listener serves every pen and color view in this dialog.
                ToolClickListener toolClickListener = new ToolClickListener(DoodleToolbar.this);

                int index;
                for (index = 0; index < penIds.length; ++index) {
                    ImageView penView = (ImageView) window.findViewById(penIds[index]);
                    penView.setOnClickListener(toolClickListener);
                    penViews.add(penView);

                }

                for (index = 0; index < colorViewIds.length; ++index) {
                    ImageView colorView = (ImageView) window.findViewById(colorViewIds[index]);
                    colorView.setOnClickListener(toolClickListener);
                    colorViews.add(colorView);
                }

                int doodleColor = doodleLayout.getDoodleColor();
                // Stored color 9 is shown at view position 2, every other value at its own
                // position; e.g. 9 highlights the third view and 4 the fifth. A value outside 0 to
                // 8 and not 9 makes get throw IndexOutOfBoundsException.
                index = (doodleColor) == 9 ? 2 : doodleColor;//画笔颜色

                DoodleToolbar toolbar = DoodleToolbar.this;
                View selectedColor = toolbar.colorViews.get(index);
                toolbar.selectColor(((ImageView) selectedColor));
                int penIndex = doodleLayout.getDoodlePen();
                // The stored pen number is used directly as a position in penViews, so it must be
                // below penIds.length.
                ImageView selectedPen = (ImageView) penViews.get(penIndex);
                toolbar.selectPen(selectedPen);
                View closeButton = penBody.findViewById(R.id.img_close_dialog);
                // The close image gets a listener bound to this dialog instance, so each new
                // dialog closes itself.
                closeButton.setOnClickListener(new DialogDismissListener(DoodleToolbar.this, dialog));
            }

        });

        clearToolLayout.setOnClickListener(new OnClickListener() { //清空点击事件

            @Override
            public void onClick(View v) {
                doodleLayout.clearDoodle();
                // Called after every clear, undo and redo so the tool buttons follow the doodle's
                // new history.
                refreshToolState();
            }
        });

        cancelToolLayout.setOnClickListener(new OnClickListener() { //撤销点击事件

            @Override
            public void onClick(View v) {
                doodleLayout.undo();
                refreshToolState();
            }
        });

        recoverToolLayout.setOnClickListener(new OnClickListener() { //恢复点击事件

            @Override
            public void onClick(View v) {
                doodleLayout.redo();
                refreshToolState();
            }
        });

        saveToolLayout.setOnClickListener(new OnClickListener() { //保存点击事件

            @Override
            public void onClick(View v) {

                showSaveDialog();
            }
        });

        View openTool = toolsBox.findViewById(R.id.ll_doodle_open_tool);
        //读取
        openTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadNotesDialog();
            }
        });

        LinearLayout quitTool = toolsBox.findViewById(R.id.ll_doodle_quit_tool);
        quitTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the static annotation flag shared by all DoodleNoteLayout instances, not
                // just this one.
                DoodleNoteLayout.annoting = !annoting;
                ((DoodleCallbackAdapter) listener).toolbar.removeMovingView();
                // The callback's toolbar, not this instance, gets its tools button hidden and its
                // tool box shown.
                DoodleNoteLayout noteLayout = ((DoodleCallbackAdapter) listener).toolbar;
                noteLayout.showToolsButton.setVisibility(View.GONE);
                noteLayout.toolsBox.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void selectColor(View view) {
        // Relies on colorViews being filled in colorViewIds order, so index i also picks entries
        // of colorImages and selectedColorImages.
        int colorSize = colorViews.size();
        for (int i = 0; i < colorSize; ++i) {
            ImageView colorView = colorViews.get(i);
            // Compared by identity, so only a view from colorViews can be selected; any other view
            // resets every color to unselected.
            if (colorView != view) {
                colorView.setImageResource(colorImages[i]);
            } else {
                colorView.setImageResource(selectedColorImages[i]);
                String mes = "tag ** i = " + i;
                if (2 == i) {
                    // Reverse of the mapping in the paint dialog: position 2 is stored as color 9,
                    // so a reopened dialog highlights the same view.
                    doodleLayout.setColorIndex(9);
                } else {
                    doodleLayout.setColorIndex(i);
                }
            }
        }

    }
}
