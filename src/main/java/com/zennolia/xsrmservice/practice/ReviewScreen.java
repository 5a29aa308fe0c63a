/*
 * Runs a landscape accompaniment-practice screen with a second "note" mode in which the user draws
 * over the score, saves the drawings as named .dle files and loads them again. layoutControls
 * builds the bottom playback row, the progress bar, the score frame and the score view, then calls
 * onScoreViewReady. onScoreViewReady wires the view's DoodleLayout to the shared DoodleManager and
 * to this screen, and builds the note-mode controls hidden in scoreViews. toggleScoreMode swaps
 * between the two control sets. refreshButtons copies the doodle layer's undo, redo and stroke
 * state into button states and the unsavedChanges flag that onBackButton checks. onPieceLoaded
 * picks the starting accompaniment from the name the user last used, stored in per-user
 * preferences.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.doodle.DoodleLayout;
import com.zennolia.xsrmservice.doodle.DoodleManager;
import com.zennolia.xsrmservice.doodle.DoodleManagerImpl;
import com.zennolia.xsrmservice.doodle.DoodleStroke;
import com.zennolia.xsrmservice.doodle.StrokeListener;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.view.RoundCornerImageView;
import com.zennolia.xsrmservice.view.XSCircleProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The screen is its own StrokeListener and DoodleListener. onScoreViewReady registers it with the
 * doodle layout, so layer changes come back through onDoodleChanged.
 */
public class ReviewScreen extends PracticePanel implements StrokeListener, DoodleLayout.DoodleListener {

    /**
     * Built in the constructor with a back reference to this screen, and handed to each
     * DoodlePracticeView that createScoreView builds.
     */
    protected WeakCallbackHandler drawingHandler;

    TextView backButton2;
    ImageView turnButton;

    TextView leftUpButton;
    TextView leftDownButton;
    TextView rightUpButton;
    TextView rightDownButton;

    /**
     * Previews the current pen colour and width. updatePenView reads both indices back from
     * scoreView2 and redraws it. Tapping it opens the pen dialog placed just above it.
     */
    PenPreviewView penView;

    ImageView resetButton;
    ImageView nextButton;
    ImageView keepButton;
    ImageView openButton;

    ImageView volumeButton;
    TextView chooseAccompanimentButton;

    TextView switchModeButton;

    /**
     * True only while the note-mode controls are on screen. Only toggleScoreMode changes it, in
     * both directions.
     */
    boolean scoreMode = false;

    /**
     * Obtained from DoodleManager.getInstance in the constructor. onScoreViewReady sets it as the
     * doodle layout's action listener and casts it to DoodleManagerImpl. onDestroy calls the
     * static DoodleManager.release.
     */
    DoodleManager doodleController;
    /**
     * Holds only 0 or 1. refreshButtons sets it to 1 whenever the doodle layout can undo.
     * onBackButton shows the save prompt unless it is 0.
     */
    private int unsavedChanges = 0;

    /**
     * Cleared and refilled each time showPenDialog opens. The list index is the pen or colour
     * index that selectPenWidth and selectColor write into the doodle layout.
     */
    List<ImageView> penWidthViews = new ArrayList<>();
    List<ImageView> colorViews = new ArrayList<>();

    /**
     * Swaps the inherited file-name list for four entries: plain "json" plus the mp3, svg and syn
     * extensions passed through ViewUtils.abbreviateExtension. The drawing handler and doodle
     * controller are set up here so they exist before layoutControls creates the score view and
     * onScoreViewReady wires them in.
     */
    public ReviewScreen(Activity parent) {
        super(parent);
        lessonFileNames.clear();
        lessonFileNames.add("json");
        lessonFileNames.add(ViewUtils.abbreviateExtension("mp3"));
        lessonFileNames.add(ViewUtils.abbreviateExtension("svg"));
        lessonFileNames.add(ViewUtils.abbreviateExtension("syn"));
        drawingHandler = new WeakCallbackHandler(this);
        doodleController = DoodleManager.getInstance(this);
    }

    /**
     * Left empty, so this screen shows nothing when the base class asks for a low-memory hint.
     */
    @Override
    protected void showLowMemoryHint() {

    }

    /**
     * Shows a borderless message dialog that closes itself after the given number of seconds. The
     * dialog is shown first so that its window exists. Its content is then replaced with the
     * custom layout, and the window is sized to the layout's natural measured size. For example,
     * seconds = 3 posts the dismiss 3000 ms later. The user can also close it early by tapping
     * outside.
     */
    void showHint(String hint, String detail, final int seconds) {
        Activity activity = getParentRef();
        if (activity == null) return;
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); // 这里的0，建议改成自己的屏幕宽度
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); // 这里的0，可以根据实际需要改成自己的屏幕高度
        Window window = d.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_strong_hint);
        TextView tvMessage = window.findViewById(R.id.xs_tvMessage);
        tvMessage.setText(hint);
        TextView tvMessageDetails = window.findViewById(R.id.tvMessageDetails);
        tvMessageDetails.setText(detail);
        LinearLayout layoutTop = window.findViewById(R.id.layoutTop);
        // Measuring with UNSPECIFIED specs on both axes gives the layout's wrap-content size. The
        // window attributes below are set to exactly that width and height, so the transparent
        // window fits the card.
        layoutTop.measure(w, h);
        int width = layoutTop.getMeasuredWidth();
        int height = layoutTop.getMeasuredHeight();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = width;
        attributes.height = height;
        window.setAttributes(attributes);
        // new Handler() binds to the looper of the calling thread, so showHint must be called on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                d.dismiss();
            }
        }, seconds*1000);
    }

    /**
     * Writes the current doodles to the given path. The result picks the hint: success stays for 1
     * second, failure for 3. refreshButtons runs afterwards so the reset, save, undo and redo
     * buttons and unsavedChanges match the layer after the save.
     */
    void saveDoodle(String savedFileName) {
        String strHint, strDetail; int seconds;
        if (scoreView2.saveDoodles(savedFileName)) {
            seconds = 1;
            strHint = "保存成功";
            strDetail = "该曲目讲解笔记已成功保存，可点击“打开”按钮加载";
        } else {
            seconds = 3;
            strHint = "保存失败";
            strDetail = "无法保存该曲目的讲解笔记";
        }
        showHint(strHint, strDetail, seconds);
        refreshButtons();
    }

    /**
     * Month-and-day pattern used by openNotesClick to label each saved note with its file's
     * last-modified date. It is static, so all instances share the one formatter.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("M月d日", Locale.US);
    /**
     * Maps doodle-layer state onto the note-mode buttons, using setViewOff for the normal, usable
     * look and setViewDisabled for the greyed look. Any strokes at all enable reset and save.
     * Strokes on the current page enable turnButton, which undoClick drives. canRedo enables
     * nextButton, which redoClick drives. canUndo sets unsavedChanges. The buttons are created in
     * onScoreViewReady, so this must not run before that.
     */
    final void refreshButtons() {
        DoodleLayout layout = scoreView2.getDoodleLayout();
        if (layout.hasStrokes()) {
            setViewOff(resetButton);
            setViewOff(keepButton);
        } else {
            setViewDisabled(resetButton);
            setViewDisabled(keepButton);
        }
        if (layout.hasStrokesOnPage()) setViewOff(turnButton);
        else setViewDisabled(turnButton);
        if (layout.canRedo()) setViewOff(nextButton);
        else setViewDisabled(nextButton);
        unsavedChanges = layout.canUndo() ? 1 : 0;
    }
    /**
     * Dialog view ids in thin, medium and wide order. Position 0 to 2 is the pen index that
     * selectPenWidth stores.
     */
    int[] penWidthIds = new int[] {R.id.ivPenThin, R.id.ivPenMid, R.id.ivPenWide};
    /**
     * The order here sets colour index 0 to 8. colorDrawables and selectedColorDrawables must keep
     * the same order and length, because selectColor reads all three with the same index.
     */
    int[] colorIds = new int[] {
            R.id.ivColorRed, R.id.ivColorOrange, R.id.ivColorYellow,
            R.id.ivColorGreen, R.id.ivColorBlue, R.id.ivColorCyan,
            R.id.ivColorMagenta, R.id.ivColorGrey, R.id.ivColorBlack
    };
    int[] colorDrawables = new int[] {
            R.drawable.xs_pen_color_red,
            R.drawable.xs_pen_color_orange,
            R.drawable.xs_pen_color_yellow,
            R.drawable.xs_pen_color_green,
            R.drawable.xs_pen_color_blue,
            R.drawable.xs_pen_color_cyan,
            R.drawable.xs_pen_color_magenta,
            R.drawable.xs_pen_color_grey,
            R.drawable.xs_pen_color_black,
    };
    int[] selectedColorDrawables = new int[] {
            R.drawable.xs_pen_color_red_selected,
            R.drawable.xs_pen_color_orange_selected,
            R.drawable.xs_pen_color_yellow_selected,
            R.drawable.xs_pen_color_green_selected,
            R.drawable.xs_pen_color_blue_selected,
            R.drawable.xs_pen_color_cyan_selected,
            R.drawable.xs_pen_color_magenta_selected,
            R.drawable.xs_pen_color_grey_selected,
            R.drawable.xs_pen_color_black_selected,
    };

    /**
     * Takes the indices back from scoreView2 rather than from the caller, so the preview shows
     * whatever the layout holds after a change. invalidate forces the redraw.
     */
    private void updatePenView() {
        penView.setPenColorIndex(scoreView2.getDoodleColor());
        penView.setPenWidthIndex(scoreView2.getDoodlePen());
        penView.invalidate();
    }

    /**
     * Walks every colour swatch. Each swatch that is not the target gets its normal image. The
     * target gets its selected image, and its position becomes the layout's colour index. For
     * example, tapping the fifth swatch (blue) gives i = 4 and calls setColorIndex(4). If target
     * is not in colorViews, no swatch is highlighted and the layout is left unchanged.
     */
    final void selectColor(View target) {
        int length = colorViews.size();
        for (int i = 0; i < length; ++i) {
            ImageView iv = colorViews.get(i);
            if (iv != target) iv.setImageResource(colorDrawables[i]);
            else {
                iv.setImageResource(selectedColorDrawables[i]);
                scoreView2.doodleLayout.setColorIndex(i);
                updatePenView();
            }
        }
    }

    /**
     * Same pass as selectColor, but it marks the chosen width with a border background instead of
     * swapping the image. The position (0 thin, 1 medium, 2 wide) goes to setPenIndex.
     */
    final void selectPenWidth(View target) {
        int length = penWidthViews.size();
        for (int i = 0; i < length; ++i) {
            ImageView iv = penWidthViews.get(i);
            if (iv != target) iv.setBackgroundResource(R.drawable.xs_pen_border);
            else {
                iv.setBackgroundResource(R.drawable.xs_pen_selected_border);
                scoreView2.doodleLayout.setPenIndex(i);
                updatePenView();
            }
        }
    }

    /**
     * Opens the pen picker as a popup above penView. x centres the dialog on the button: with
     * leftMargin 940, button width 80 and dialog width 400, x = 940 + 40 − 200 = 780. y puts the
     * dialog's bottom 5 scaled pixels above the button's top. LEFT|TOP gravity makes x and y
     * offsets from the top-left corner. FLAG_DIM_BEHIND with dimAmount 0 leaves the screen behind
     * undimmed.
     */
    static void showPenDialog(ReviewScreen scr, View view) {
        Activity activity = scr.getParentRef();
        if (activity == null) return;
        // The cast holds because onScoreViewReady adds penView to the RelativeLayout container
        // with RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scr.penView.getLayoutParams();
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Window window = d.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_select_pen);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.0f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        RelativeLayout layoutTop = window.findViewById(R.id.layoutTop);
        layoutTop.measure(w, h);
        int width = layoutTop.getMeasuredWidth();
        int height = layoutTop.getMeasuredHeight();
        attributes.width = width;
        attributes.height = height;
        attributes.x = (int) (layoutParams.leftMargin + layoutParams.width / 2.0 - width / 2.0);
        attributes.y = (int) (layoutParams.topMargin - 5 * scr.layoutMetrics.verticalRatio - height);
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        window.setAttributes(attributes);

        // The lists are rebuilt for every new dialog, so earlier dialogs' views drop out. Every
        // swatch and width button shares one KeyClickListener.
        scr.penWidthViews.clear();
        scr.colorViews.clear();

        View.OnClickListener listener = new KeyClickListener(scr);
        for (int i = 0; i < scr.penWidthIds.length; ++i) {
            int id = scr.penWidthIds[i];
            ImageView imageView = window.findViewById(id);
            imageView.setOnClickListener(listener);
            scr.penWidthViews.add(imageView);
        }
        for (int i = 0; i < scr.colorIds.length; ++i) {
            int id = scr.colorIds[i];
            ImageView imageView = window.findViewById(id);
            imageView.setOnClickListener(listener);
            scr.colorViews.add(imageView);
        }
        // Highlights the current colour and width. Calling selectColor and selectPenWidth also
        // writes the same indices back to the layout. getDoodleColor must lie in 0..8 and
        // getDoodlePen in 0..2, or get throws.
        int colorIndex = scr.scoreView2.getDoodleColor();
        scr.selectColor(scr.colorViews.get(colorIndex));
        int penIndex = scr.scoreView2.getDoodlePen();
        scr.selectPenWidth(scr.penWidthViews.get(penIndex));
    }

    /**
     * Sets the title to the base title, a dash, and the current accompaniment entry's n value. It
     * does nothing when bgIndex is −1 or past the end of lessonItems.
     */
    final void updateTitle() {
        if (bgIndex >= 0 && bgIndex < lessonItems.size()) {
            BZ bz = lessonItems.get(bgIndex);
            titleText.setText(title + " — " + bz.n);
        }
    }

    /**
     * Undoes one step. The button flashes as pressed if strokes remain on the page, otherwise it
     * turns disabled. refreshButtons then recomputes every button, this one included, from the
     * same hasStrokesOnPage test, so both paths end in the same state.
     */
    static void undoClick(ReviewScreen out, View view) {
        out.scoreView2.doodleLayout.undo();
        if (out.scoreView2.getDoodleLayout().hasStrokesOnPage())
            out.flashViewPressed(view);
        else out.setViewDisabled(view);
        out.refreshButtons();
    }

    /**
     * Redoes one step and flashes the button while more redo is left, otherwise disables it.
     * refreshButtons then brings the other buttons and unsavedChanges in line.
     */
    static void redoClick(ReviewScreen out, View view) {
        out.scoreView2.doodleLayout.redo();
        if (out.scoreView2.getDoodleLayout().canRedo())
            out.flashViewPressed(view);
        else out.setViewDisabled(view);
        out.refreshButtons();
    }

    /**
     * Lists the current user's saved notes in the lesson folder and shows them in a picker. The
     * name of each note is its file name with the user's stem cut from the front and ".dle" from
     * the end. With stem "s_" and file "s_intro.dle", the name is "intro". This assumes
     * DleFileFilter passes only names that start with the stem and end in ".dle"; otherwise
     * substring cuts the wrong part or throws. The array is walked from its last entry to its
     * first.
     */
    static void openNotesClick(ReviewScreen out, View view) {
        out.flashViewPressed(view);
        final Activity activity = out.getParentRef();
        if (activity == null) return;

        String lessonFile = out.getFileStemByCurrentUser();
        DleFileFilter filter = new DleFileFilter(out, lessonFile);
        ArrayList<String> al = new ArrayList<>();
        File fileObj = new File(out.getLessonFolder());
        String[] namelist = fileObj.list(filter);
        for (int i = namelist.length - 1; i >= 0; --i) {
            String fileName = namelist[i];
            int extStart = fileName.length()-".dle".length();
            final String parsedName = fileName.substring(lessonFile.length(), extStart);
            // A file named only the stem plus ".dle" yields an empty name and is left out of the
            // picker.
            if (!parsedName.isEmpty()) al.add(parsedName);
        }
        // With no named notes, the user gets a 3-second hint and no picker is opened.
        if (al.size() == 0) {
            String strHint = "打开笔记";
            String strDetail = "当前用户尚未保存过讲解笔记";
            out.showHint(strHint, strDetail, 3);
            return;
        }
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Window window = d.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_load_notes);
        WindowManager.LayoutParams attributes = window.getAttributes();
        final LinearLayout layoutTop = window.findViewById(R.id.layoutTop);
        layoutTop.measure(w, h);
        final int width = layoutTop.getMeasuredWidth();
        final int height = layoutTop.getMeasuredHeight();
        attributes.width = width;
        attributes.height = height;
        // Clearing these flags lets the dialog window take focus and input-method use, now that
        // its content was swapped in after show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setAttributes(attributes);

        Button btnClose = window.findViewById(R.id.xs_btnClose);
        btnClose.setOnClickListener(new DialogDismissListener(out, d));

        LinearLayout layoutItems = window.findViewById(R.id.layoutItems);
        // One listener serves every row. viewNames is cleared first, then maps each row's select
        // button to the full .dle path of that row's note.
        View.OnClickListener listener = new OpenNoteClickListener(out, d);
        out.viewNames.clear();
        int c = al.size();
        for (int i = 0; i < c; ++i) {
            String name = al.get(i);
            View itemView = View.inflate(activity, R.layout.item_load_notes, null);
            TextView tvName = itemView.findViewById(R.id.tvName);
            tvName.setText(name);
            String fullPath = out.buildLessonFilePath(name, "dle");
            File dleFile = new File(fullPath);
            // The date shown is the file's last-modified time, formatted with df, so a note shows
            // the day it was last saved.
            Date updated = new Date(dleFile.lastModified());
            String strDate = df.format(updated);
            TextView tvDate = itemView.findViewById(R.id.tvDate);
            tvDate.setText(strDate);
            Button button = itemView.findViewById(R.id.btnSelect);
            button.setOnClickListener(listener);
            out.viewNames.put(button, fullPath);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 12 vertical-scaled pixels above and below each row. With verticalRatio 2 that is 24
            // px on each side.
            linearParams.setMargins(0, (int) (12 * out.layoutMetrics.verticalRatio), 0, (int) (12 * out.layoutMetrics.verticalRatio));
            layoutItems.addView(itemView, linearParams);
        }
    }

    /**
     * Trims the typed name, so "  intro " is saved as "intro". A blank name gets a 3-second hint
     * and saves nothing. If a file with that name already exists, a query dialog offers discard or
     * overwrite, and only the overwrite listener gets the path. Otherwise saveDoodle writes the
     * file directly.
     */
    static void saveWithName(ReviewScreen scr, String name) {
        name = name.trim();
        if (name.isEmpty()) {
            String strHint = "无效名字";
            String strDetail = "未输入名字，请输入有效名字后再保存";
            scr.showHint(strHint, strDetail, 3);
            return;
        }
        String fullPath = scr.buildLessonFilePath(name, "dle");
        if (new File(fullPath).exists()) {
            scr.showQueryDialog("同名笔记已存在， 是否覆盖该笔记？", true,
                    "放弃", new DiscardSaveClickListener2(scr),
                    "覆盖", new ActionClickListener2(scr, fullPath));
        } else scr.saveDoodle(fullPath);
    }

    /**
     * Opens the name-entry dialog. The left button closes it. The right button hands the EditText
     * and the dialog to SaveNameClickListener. The back-button save prompt also calls this.
     */
    static void saveNotesClick(ReviewScreen scr, View view) {
        scr.flashViewPressed(view);
        Activity activity = scr.getParentRef();
        if (activity == null) return;
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Window window = d.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_save_notes);
        WindowManager.LayoutParams attributes = window.getAttributes();
        final LinearLayout layoutTop = window.findViewById(R.id.layoutTop);
        layoutTop.measure(w, h);
        final int width = layoutTop.getMeasuredWidth();
        final int height = layoutTop.getMeasuredHeight();
        attributes.width = width;
        attributes.height = height;
        // Clearing FLAG_ALT_FOCUSABLE_IM and FLAG_NOT_FOCUSABLE lets the name EditText take focus
        // and bring up the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setAttributes(attributes);

        Button btnLeft = window.findViewById(R.id.xs_btnLeft);
        Button btnRight = window.findViewById(R.id.xs_btnRight);
        btnLeft.setOnClickListener(new DismissDialogClickListener(scr, d));
        EditText editText = window.findViewById(R.id.etDoodleName);
        btnRight.setOnClickListener(new SaveNameClickListener(scr, editText, d));
    }

    /**
     * Called by the doodle layout after a change, so the buttons and unsavedChanges follow each
     * stroke, undo or clear.
     */
    @Override
    public void onDoodleChanged() {
        refreshButtons();
    }

    /**
     * Shows a two-button confirm dialog and keeps it in queryDialog, so listeners built elsewhere,
     * such as in onBackButton, can dismiss it through that field. Each call replaces the previous
     * reference. Unlike the other dialogs, it is not measured or resized.
     */
    protected void showConfirmDialog(String title, String content, View.OnClickListener listener1, String button1,
                                     View.OnClickListener listener2, String button2) {
        Activity activity = getParentRef();
        if (activity == null) return;
        queryDialog = new AlertDialog.Builder(activity).create();
        AlertDialog d = queryDialog;
        d.show();
        Window window = d.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_save_doodle);
        TextView tvTitle = (TextView) window.findViewById(R.id.xs_tv_save_title);
        tvTitle.setText(title);
        TextView tvContent = (TextView) window.findViewById(R.id.xs_tv_save_content);
        tvContent.setText(content);
        Button btnLeft = (Button) window.findViewById(R.id.xs_btn_left);
        btnLeft.setText(button1);
        btnLeft.setOnClickListener(listener1);
        Button btnRight = (Button) window.findViewById(R.id.xs_btn_right);
        btnRight.setText(button2);
        btnRight.setOnClickListener(listener2);
    }

    /**
     * After the base finish dialog, the play button is set back to its play image, so it shows the
     * play icon once practice ends.
     */
    @Override
    protected void showFinishDialog() {
        super.showFinishDialog();
        playButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.s_play_focus));
    }

    /**
     * Returns the current accompaniment's a value, or "" when that entry is null. bgIndex must be
     * a valid index, since get runs before the null check.
     */
    @Override
    protected String getSoundFileNameAppend() {
        BZ zb = lessonItems.get(bgIndex);
        String appendTo = "";
        if (zb != null) {
            appendTo = zb.a;
        }
        return appendTo;
    }

    /**
     * Falls back to "mp3" only when the current entry is null. Otherwise it returns the entry's s
     * value as it is.
     */
    @Override
    protected String getSoundFileSuffix() {
        BZ zb = lessonItems.get(bgIndex);
        String soundFileSuffix = "mp3";
        if (zb != null) {
            soundFileSuffix = zb.s;
        }
        return soundFileSuffix;
    }

    /**
     * True only when the current entry exists and its t_ch is non-null. onPieceLoaded uses the
     * same test to decide whether to apply the accompaniment and turn on non-uniform tempo.
     */
    @Override
    protected boolean isTempoChanged() {
        BZ zb = lessonItems.get(bgIndex);
        return zb != null && zb.t_ch != null;
    }

    /**
     * Returning false makes repaintControls build the full row, with the metronome, tempo, volume
     * and count controls visible.
     */
    @Override
    protected boolean getBuildBasicOnly() {
        return false;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlaySvgTvNewView";
    }

    /**
     * Opens the play-count dialog. It is refused with a toast while practice runs. The count
     * starts at totalPlayCount, minus and plus keep it within 1..100, and OK applies it through
     * setTotalPlayCount. For example, pressing minus at 1 leaves 1, and pressing plus at 100
     * leaves 100. The skin's button styles are used when present, with built-in images otherwise.
     */
    @Override
    protected void showRepeatDialog(View view) {
        if (isPracticing()) {
            showToast("停止播放后方可调整遍数");
            return;
        }
        Activity activity = getParentRef();
        if (activity == null) return ;
        flashViewPressed(view);
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
        Window window = d.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_set_play_count_teacher);
        final ImageView countMinusImg = (ImageView) window.findViewById(R.id.btnReduce);
        if (skin != null && skin.buttonStyle != null) {
            setViewState(countMinusImg, skin.buttonStyle);
        } else {
            registerViewStates(countMinusImg, R.mipmap.sdk_icon_subtract_nor,
                    R.mipmap.moshi_btn_subtract_sel, 0);
        }
        final ImageView countAddImg = (ImageView) window.findViewById(R.id.btnPlus);
        if (skin != null && skin.plusButtonStyle != null) {
            setViewState(countAddImg, skin.plusButtonStyle);
        } else {
            registerViewStates(countAddImg, R.mipmap.sdk_icon_plus_nor,
                    R.mipmap.moshi_btn_plus_sel, 0);
        }
        Button btnCancel = (Button) window.findViewById(R.id.xs_btnCancel);
        final Button btnOk = (Button) window.findViewById(R.id.xs_btnOk);
        Drawable confirmBkgd = activity.getDrawable(notifyBackgroundRes);
        btnOk.setBackground(confirmBkgd);
        final TextView countText = (TextView) window.findViewById(R.id.xs_tvCount);
        if (skin != null) {
            countText.setBackgroundResource(skin.tempoBackgroundRes);
        }
        countText.setText(String.valueOf(totalPlayCount));
        TextView sdkVersionText = (TextView) window.findViewById(R.id.xs_tvSDKVer);
        sdkVersionText.setText(XSRMService.getVersion());
        // Both count buttons are registered in viewStateMap above. Removing them on dismiss keeps
        // the map from holding views of a closed dialog, however the dialog was closed.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewStateMap.remove(countMinusImg);
                viewStateMap.remove(countAddImg);
            }
        });

        countMinusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                String text = countText.getText().toString();
                // The text is always written by these listeners or from totalPlayCount, so it
                // stays a plain integer that Integer.valueOf can parse.
                int count = Integer.valueOf(text);
                if (count > 1) {
                    count -= 1;
                }
                countText.setText(String.valueOf(count));
            }
        });

        countAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                String text = countText.getText().toString();
                int count = Integer.valueOf(text);
                if (count < 100) {
                    count += 1;
                }
                countText.setText(String.valueOf(count));
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                viewStateMap.remove(countMinusImg);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                viewStateMap.remove(countAddImg);
                String text = countText.getText().toString();
                int count = Integer.valueOf(text);
                setTotalPlayCount(count);
            }
        });
    }

    /**
     * Acts only when ms == 2. If scoreView2 accepts it, the lesson sound is loaded. If not,
     * checkVersion runs instead. Every other value does nothing in either branch.
     */
    @Override
    public void accept2(int ms) {
        if (scoreView2.canSelectSystem(ms)) {
            if (ms == 2) loadLessonSound();
        } else if (ms == 2) {
            checkVersion();
        }
    }

    /**
     * After the base starts practice, the title is refreshed so it names the accompaniment in use.
     */
    @Override
    public void startPractice() {
        super.startPractice();
        buildLessonFilePath("", "dle");
        updateTitle();
    }

    /**
     * Teardown in order: stop receiving score events, stop orientation tracking, free the score
     * view's bitmaps, drop the result delegate, release the player, then release the shared doodle
     * manager.
     */
    @Override
    public void onDestroy() {
        XSRMService.removeScoreListener(this);
        if (orientationListener != null) orientationListener.disable();
        ScoreView activeSv = scoreView2;
        if (activeSv != null) {
            activeSv.releaseBitmaps();
        }
        resultDelegate = null;
        player.release();
        DoodleManager.release();
    }

    /**
     * Single strokes need no handling here. Button state follows the layer through
     * onDoodleChanged.
     */
    @Override
    public void onStroke(DoodleStroke stroke) {

    }

    /**
     * Switches between playback and note mode. Leaving hides all views in scoreViews and restores
     * the base controls, the accompaniment button and the normal score border. Entering is refused
     * silently unless keepAwake is set, and with a toast while practice runs. It then hides the
     * playback controls, shows the note views, syncs the buttons and pen preview, and shows the
     * doodle layer with the note-mode border. setDoodleMode gets true on leaving and false on
     * entering.
     */
    static void toggleScoreMode(ReviewScreen scr, View view) {
        if (scr.scoreMode) {
            // leave note mode
            Activity activity = scr.getParentRef();
            if (activity == null) return;

            int c = scr.scoreViews.size();
            for (int i = 0; i < c; ++i) {
                scr.scoreViews.get(i).setVisibility(View.GONE);
            }
            scr.callSuperShowControls();
            scr.updateRepeatVisibility();

            scr.scoreView2.doodleLayout.setVisibility(View.GONE);
            scr.scoreView2.setDoodleMode(true);
            // The border comes from getScoreBoarderColorResId, the same drawable layoutControls
            // first gave anchorView. A null drawable leaves the current background in place.
            Drawable board = ContextCompat.getDrawable(activity, scr.getScoreBoarderColorResId());
            if (board != null) scr.anchorView.setBackground(board);
            scr.switchModeButton.setText("进入讲解模式");
            scr.scoreMode = false;
        } else {
            // enter note mode
            if (!scr.keepAwake) return;
            if (scr.isPracticing()) {
                scr.showToast("停止播放后方可进入笔记模式");
                return;
            }
            Activity activity = scr.getParentRef();
            if (activity == null) return;
            scr.flashViewPressed(view);
            scr.hideControls();

            int c = scr.scoreViews.size();
            for (int i = 0; i < c; ++i) {
                scr.scoreViews.get(i).setVisibility(View.VISIBLE);
            }
            // refreshButtons and updatePenView run before the layer is shown, so the buttons open
            // in states that match any doodles already loaded.
            scr.refreshButtons();
            scr.updatePenView();

            scr.scoreView2.setDoodleMode(false);
            scr.scoreView2.showDoodleLayer();
            scr.anchorView.setBackgroundResource(R.drawable.xs_teach_note_score_border);
            scr.switchModeButton.setText("返回伴奏模式");
            scr.scoreMode = true;
        }
    }

    // Calls the inherited implementation, bypassing any override
    private void callSuperShowControls() {
        // toggleScoreMode is static and cannot write super.showControls() itself, so it reaches
        // the base version through this helper.
        super.showControls();
    }

    /**
     * With nothing to undo, the base back handling runs. Otherwise the user picks between leaving
     * without saving, which zeroes unsavedChanges, exits and closes the prompt, and saving, which
     * opens the name dialog and closes the prompt. The save path does not exit, so the user leaves
     * with a second back press.
     */
    @Override
    protected void onBackButton(View view) {
        if (unsavedChanges == 0) super.onBackButton(view);
        else showConfirmDialog("保存提醒",
                "您有未保存的内容，是否要保存？",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unsavedChanges = 0;
                        exitPractice();
                        queryDialog.dismiss();
                    }
                },
                "不保存退出",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveNotesClick(ReviewScreen.this, v);
                        queryDialog.dismiss();
                    }
                },
                "保存");
    }

    /**
     * Before the base back handling, the doodles are saved to the lesson path built with an empty
     * name. The save result is ignored, so the base step runs even when the save fails.
     */
    @Override
    public void onBackPressed() {
        String fullPath = buildLessonFilePath("", "dle");
        scoreView2.saveDoodles(fullPath);
        super.onBackPressed();
    }

    @Override
    protected int getIndicatorColorResId() {
        return R.drawable.xs_indicator_bar;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.drawable.xs_teach_play_bg1;
    }

    /**
     * layoutControls uses it for anchorView's first border, and toggleScoreMode puts it back when
     * note mode ends.
     */
    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_teach_play_score_border;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.SCORE_PLAY;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's place in the row. With a single accompaniment
     * the button is hidden; with two or more it is shown. It needs chooseAccompanimentButton,
     * which layoutControls creates.
     */
    protected void updateRepeatVisibility() {
        chooseAccompanimentButton.setVisibility(lessonItems.size() > 1
                ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Takes the piece's accompaniments and picks the starting one. It reads the per-user
     * "<user>_data" preferences for the last-used name under "last_bz_n" and takes the first entry
     * whose n equals it. With no match, no stored name or no activity, it falls back to
     * getDefaultBgIndex. If the chosen entry has a t_ch, the piece is switched to that
     * accompaniment and non-uniform tempo is set before the base load runs.
     */
    @Override
    public void onPieceLoaded(PieceData lesson) {
        lessonItems = lesson.accompaniments;
        updateRepeatVisibility();
        Activity activity = getParentRef();
        String previousBg = null;
        if (activity != null) {
            SharedPreferences sp = activity.getSharedPreferences(
                    XSRMService.getUserName()+"_data", Activity.MODE_PRIVATE);
            previousBg = sp.getString("last_bz_n", null);
        }
        int _bgIndex = -1;
        if (previousBg != null) {
            int c = lesson.accompaniments.size();
            for (int i = 0; i < c; ++i) {
                if (lesson.accompaniments.get(i).n.equals(previousBg)) {
                    _bgIndex = i;
                    break;
                }
            }
        }
        if (_bgIndex == -1) {
            _bgIndex = getDefaultBgIndex();
        }
        bgIndex = _bgIndex;
        if (bgIndex != -1 && lessonItems.get(bgIndex).t_ch != null) {
            lesson.applyAccompaniment(bgIndex);
            scoreView2.setUseNonUniformTempo(isTempoChanged());
        }
        super.onPieceLoaded(lesson);
    }

    /**
     * Resets playback first, then returns the score view to its starting scroll position.
     */
    protected void resetView() {
        resetPlayback();
        scoreView2.resetScroll();
    }

    /**
     * Rebuilds the controls with getBuildBasicOnly(), which is false here, so the full row is laid
     * out.
     */
    @Override
    protected void repaintControls() {
        layoutControls(getBuildBasicOnly());
    }

    /**
     * defaultWidth is static and is set before the view is built, to a tenth of the screen width:
     * 1920 gives 192. The new view gets this screen's drawingHandler.
     */
    @Override
    protected ScoreView createScoreView(Activity activity, RelativeLayout layout, int bookId, int pieceId,
                                        int indicatorStyle) {
        ScoreView2.defaultWidth = (int) (layoutMetrics.screenWidth / 10.0);
        DoodlePracticeView scoreView = new DoodlePracticeView(activity, layout, bookId, pieceId, indicatorStyle);
        scoreView.setDrawingHandler(drawingHandler);
        return scoreView;
    }

    /**
     * 300 base pixels times horizontalRatio: ratio 2 gives 600. layoutControls later sets
     * progressWidth again from its own ratio.
     */
    @Override
    protected void computeScoreWidth() {
        layoutMetrics.progressWidth = 300 * layoutMetrics.horizontalRatio;
    }

    /**
     * Scales against two reference sizes: 1920 wide for baseScale, and 960×540 for the horizontal
     * and vertical ratios, each times the DPI scale. For a 1920×1080 screen at DPI scale 1:
     * baseScale 1, horizontalRatio 2, verticalRatio 2, minRatio 2. screenWidth and screenHeight
     * are floating point here, so the divisions keep fractions.
     */
    @Override
    protected void computeScreenMetrics() {
        double ratio0 = getDpiScale();
        layoutMetrics.baseScale = layoutMetrics.screenWidth / 1920;
        layoutMetrics.horizontalRatio = layoutMetrics.screenWidth / 960 * ratio0;
        layoutMetrics.verticalRatio = layoutMetrics.screenHeight / 540 * ratio0;
        layoutMetrics.minRatio = layoutMetrics.horizontalRatio < layoutMetrics.verticalRatio ? layoutMetrics.horizontalRatio: layoutMetrics.verticalRatio;
    }

    /**
     * Builds everything below the score for playback mode: 50 random background stars, the bottom
     * control row, the mode switch on the right, the hidden title, the progress bar with its count
     * label, the score frame (anchorView), and the inset layout that holds scoreView2. It then
     * calls onScoreViewReady for the note-mode controls. Every view goes into container. Most
     * playback controls join popupViews. With scaleOnly set, several controls are still laid out
     * but made invisible.
     */
    @Override
    protected void layoutControls(boolean scaleOnly) {
        Activity activity = getParentRef();
        if (activity == null) return;
        RelativeLayout relativeLayout = container;
        RelativeLayout.LayoutParams relativeParams;

        ArrayList<ImageView> starViews = new ArrayList<>();
        float[] alphaList = new float[] {1.0f, 0.8f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f};
        int[] sizeList = new int[] {16, 12, 8, 6, 4, 1};
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        for (int i = 0; i < 50; ++i) {
            ImageView imageView = new ImageView(activity);
            // nextInt(2) is 0 or 1, and % 3 leaves it unchanged, so each star gets the star icon
            // when it rolls 0 and the circle drawable when it rolls 1.
            imageView.setImageResource(random.nextInt(2) % 3 == 0 ? R.mipmap.icon_star : R.drawable.xs_circle_star);
            // nextInt(6) gives index 0..5 into alphaList, and % 7 changes nothing; nextInt(5)
            // likewise gives index 0..4 into sizeList, so star sizes range from 16 down to 4
            // scaled units.
            imageView.setAlpha(alphaList[random.nextInt(6) % 7]);
            int size = (int) (sizeList[random.nextInt(5) % 6] * layoutMetrics.minRatio);
            relativeParams = new RelativeLayout.LayoutParams(size, size);
            // Random left in 0..screenWidth−2 times horizontalRatio, and random top in the upper
            // half of the screen times verticalRatio. A ratio above 1 can push stars past the
            // screen edge. The modulo terms leave both values unchanged.
            relativeParams.leftMargin = (int) (random.nextInt((int) (layoutMetrics.screenWidth - 1)) % (layoutMetrics.screenWidth + 1) * layoutMetrics.horizontalRatio);
            relativeParams.topMargin = (int) (random.nextInt((int) (layoutMetrics.screenHeight / 2)) % (layoutMetrics.screenHeight / 2 + 1) * layoutMetrics.verticalRatio);
            relativeLayout.addView(imageView, relativeParams);
            starViews.add(imageView);
        }

        int screenWidth = (int) layoutMetrics.screenWidth;
        int screenHeight = (int) layoutMetrics.screenHeight;

        double ratioV, ratioH, ratioT;
        double oldVRatio = layoutMetrics.verticalRatio;
        // Layout from here on uses one uniform ratio: screenWidth/1902 below 1920 px wide, else
        // 1.0. A 1280-wide screen gives about 0.673. This replaces horizontalRatio and minRatio
        // but not verticalRatio, and oldVRatio keeps that vertical value for the vertical offsets
        // further down.
        ratioH = ratioV = ratioT = layoutMetrics.screenWidth < 1920 ? layoutMetrics.screenWidth / 1902.0 : 1.0;
        layoutMetrics.horizontalRatio = ratioH;
        layoutMetrics.minRatio = ratioV;

        // With ratio 1 on a 1080-high screen: buttonSize 80, buttonTop 1080 − 133.3 = 946.7, and
        // sideMargin 130. The button row's top therefore sits 5/3 of a button above the bottom
        // edge.
        layoutMetrics.buttonSize = 80 * ratioT;
        layoutMetrics.buttonTop = screenHeight - 5 * layoutMetrics.buttonSize / 3;
        layoutMetrics.sideMargin = 130 * ratioH;
        // outer margin of the button row
        layoutMetrics.edgeMargin = 40 * ratioH;
        // the spacing between buttons
        layoutMetrics.buttonSpacing = 104 * ratioH;
        // text size
        layoutMetrics.textSize = 0.45 * layoutMetrics.buttonSize;
        // width of the progress bar
        layoutMetrics.progressWidth = 300 * layoutMetrics.horizontalRatio;
        // height of the count label: 40 to its text's 28, as in the base's metrics
        double labelHeight = layoutMetrics.labelHeight = 40 * ratioT;

        double buttonTop = layoutMetrics.buttonTop;

        // The back button is 2.25 buttons wide at the left edge margin and goes through
        // onBackButton, so unsaved doodles are offered a save first.
        backButton2 = new TextView(activity);
        TextView textView = backButton2;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.textSize);
        textView.setTextColor(0xffffffff);
        textView.setText("返回");
        textView.setGravity(Gravity.CENTER);
        registerViewStates(textView, R.mipmap.banzou_btn_back_nor, R.mipmap.banzou_btn_back_sel, 0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackButton(view);
            }
        });
        relativeParams = new RelativeLayout.LayoutParams(
                (int) (layoutMetrics.buttonSize * 2.25), (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) layoutMetrics.edgeMargin;
        relativeParams.topMargin = (int) layoutMetrics.buttonTop;
        relativeLayout.addView(textView, relativeParams);
        popupViews.add(textView);

        // Each playback-row icon starts at playLeft and moves right by buttonSpacing. The tempo
        // pair below is the exception.
        double playLeft = 280 * ratioH;
        double leftMargin = playLeft;

        playButton = new ImageView(activity);
        ImageView imageView = playButton;
        registerViewStates(imageView, R.mipmap.banzou_btn_start_nor, R.mipmap.banzou_btn_zanting_nor, 0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPopupDismiss(view);
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageView, relativeParams);
        popupViews.add(imageView);
        leftMargin += layoutMetrics.buttonSpacing;

        againButton = new ImageView(activity);
        ImageView imageView2 = againButton;
        registerViewStates(imageView2, R.mipmap.banzou_btn_again_nor, R.mipmap.banzou_btn_again_sel, 0);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartPractice(view);
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageView2, relativeParams);
        popupViews.add(imageView2);
        leftMargin += layoutMetrics.buttonSpacing;

        recordIcon = new ImageView(activity);
        ImageView imageButton = recordIcon;
        registerViewStates(imageButton, R.mipmap.banzou_btn_metronome_nor, R.mipmap.banzou_btn_metronome_sel, 0);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMetronome2();
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageButton, relativeParams);
        // In scaleOnly mode the metronome icon keeps its place but is hidden and left out of
        // popupViews.
        if (scaleOnly) {
            recordIcon.setVisibility(View.INVISIBLE);
        } else {
            popupViews.add(imageButton);
        }
        leftMargin += layoutMetrics.buttonSpacing;

        secondaryIcon = new ImageView(activity);
        ImageView imageView3 = secondaryIcon;
        registerViewStates(imageView3, R.mipmap.banzou_btn_bianshu_nor, R.mipmap.banzou_btn_bianshu_sel, 0);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepeatDialog(view);
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageView3, relativeParams);
        if (scaleOnly) {
            secondaryIcon.setVisibility(View.INVISIBLE);
        }
        popupViews.add(imageView3);
        leftMargin += layoutMetrics.buttonSpacing;

        tempoValueText = new TextView(activity);
        textView = tempoValueText;
        textView.setText("56");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.textSize);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.xs_teach_change_tempo_bg);

        // The tempo label is 260 scaled pixels wide, and leftMargin is not advanced after it.
        // subtractButton therefore sits on the label's left end, and plusButton 180 further right.
        // At ratio 1 the plus button spans 180..260, so both buttons sit inside the label with the
        // number between them.
        relativeParams = new RelativeLayout.LayoutParams((int) (260 * ratioH), (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(textView, relativeParams);
        if (scaleOnly) {
            tempoValueText.setVisibility(View.INVISIBLE);
        } else {
            popupViews.add(tempoValueText);
        }

        subtractButton = new ImageView(activity);
        imageView = subtractButton;
        registerViewStates(imageView, R.mipmap.banzou_btn_subtract_nor, R.mipmap.banzou_btn_subtract_sel, 0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecreaseClick(view);
            }
        });
        imageView.setLongClickable(true);
        // A long press starts one repeating tempo decrease while practice is stopped. longPressing
        // prevents a second repeat from starting. Returning true consumes the long press, so no
        // ordinary click follows when the finger lifts.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isPracticing()) return false;
                if (!longPressing) {
                    longPressing = true;
                    setViewOn(v);
                    repeatDecreaseTempo();
                }
                return true;
            }
        });
        // Returning false lets the view go on detecting clicks and long clicks. ACTION_UP or
        // ACTION_CANCEL only clears longPressing so the repeat started by onLongClick can stop.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPracticing()) return false;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // stop repeating
                    longPressing = false;
                    setViewOff(v);
                }
                return false;
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageView, relativeParams);
        if (scaleOnly) {
            subtractButton.setVisibility(View.INVISIBLE);
        } else {
            popupViews.add(imageView);
        }
        leftMargin += 180 * ratioH;

        plusButton = new ImageView(activity);
        imageView = plusButton;
        registerViewStates(imageView, R.mipmap.banzou_btn_plus_nor, R.mipmap.banzou_btn_plus_sel, 0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncreaseClick(view);
            }
        });
        imageView.setLongClickable(true);
        // Same scheme as the minus button: the long press starts repeatIncreaseTempo once, and the
        // touch listener below ends it on ACTION_UP or ACTION_CANCEL.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isPracticing()) return false;
                if (!longPressing) {
                    longPressing = true;
                    setViewOn(v);
                    repeatIncreaseTempo();
                }
                return true;
            }
        });
        // Returns false so the view still sees the gesture for its click and long-click handling.
        // Lifting or cancelling only clears longPressing and restores the normal look.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPracticing()) return false;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // stop repeating
                    longPressing = false;
                    setViewOff(v);
                }
                return false;
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageView, relativeParams);
        if (scaleOnly) {
            plusButton.setVisibility(View.INVISIBLE);
        } else {
            popupViews.add(imageView);
        }
        leftMargin += layoutMetrics.buttonSpacing;

        // Opens the volume popup above this button, centred with the same x and y formulas as the
        // pen dialog. It shows the music stream's volume as a 0..100 seek bar and a raw step
        // count. VolumeKeyListener handles key presses while the popup is open. The seek bar and
        // the minus and plus buttons each get their own listener with the label to update.
        volumeButton = new ImageView(activity);
        imageView = volumeButton;
        registerViewStates(imageView, R.mipmap.banzou_btn_yinliang_nor, R.mipmap.banzou_btn_yinliang_sel, 0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                Activity activity = getParentRef();
                if (activity == null) return;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) volumeButton.getLayoutParams();
                final AlertDialog d = new AlertDialog.Builder(activity).create();
                d.setCanceledOnTouchOutside(true);
                d.show();
                d.setOnKeyListener(new VolumeKeyListener(ReviewScreen.this));
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                Window window = d.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.xs_dialog_change_volume_svg);
                WindowManager.LayoutParams attributes = window.getAttributes();//获取Window的参数控制类
                ImageView btnReduceVolume = window.findViewById(R.id.btn_reduce_volume);
                ImageView btnPlusVolume = window.findViewById(R.id.btn_plus_volume);
                TextView tvAdjustVolume = window.findViewById(R.id.xs_tv_Count_volume);
                attributes.dimAmount = 0.0f;//设置背景变暗程度，值为（0-1）
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);//使上一行的设置生效
                RelativeLayout layoutTop = window.findViewById(R.id.layoutTop);
                layoutTop.measure(w, h);
                int width = layoutTop.getMeasuredWidth();
                int height = layoutTop.getMeasuredHeight();
                attributes.width = width;
                attributes.height = height;
                attributes.x = (int) (layoutParams.leftMargin + layoutParams.width / 2.0 - width / 2.0);
                attributes.y = (int) (layoutParams.topMargin - 5 * layoutMetrics.verticalRatio - height);
                window.setGravity(Gravity.LEFT | Gravity.TOP);
                // Clearing FLAG_NOT_FOCUSABLE lets the popup window take focus, so key events
                // reach the key listener set on it.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.setAttributes(attributes);

                final SeekBar seekbar = window.findViewById(R.id.sbVolume);
                AudioManager audoManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                int max = audoManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                int current = audoManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The position is the current step as a percentage of the maximum, truncated. With
                // 7 of 15 steps: 7 / 15 × 100 = 46.67, so the bar shows 46 while the label shows
                // 7.
                int progress = (int) ((double) current / max * 100);
                seekbar.setProgress(progress);
                tvAdjustVolume.setText(current + "");
                seekbar.setOnSeekBarChangeListener(new VolumeSeekBarListener(ReviewScreen.this, tvAdjustVolume));
                btnReduceVolume.setOnClickListener(new VolumeDownClickListener(ReviewScreen.this,
                        activity, seekbar, tvAdjustVolume));

                btnPlusVolume.setOnClickListener(new VolumeUpClickListener(ReviewScreen.this,
                        activity, seekbar, tvAdjustVolume));
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(imageView, relativeParams);
        if (scaleOnly) {
            volumeButton.setVisibility(View.INVISIBLE);
        } else {
            popupViews.add(imageView);
        }
        leftMargin += layoutMetrics.buttonSpacing;

        // The accompaniment picker is refused while practice runs. Each row shows the entry's n
        // value, a downloaded mark when its sound file exists at buildSoundFileName, and a hidden
        // zero progress ring. The row for bgIndex shows the in-use style. Each select button gets
        // a DownloadClickListener2 holding its index and row view. loadButtons is cleared and
        // refilled in the same order as lessonItems.
        chooseAccompanimentButton = new TextView(activity);
        textView = chooseAccompanimentButton;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.textSize);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        textView.setText("选择伴奏");
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        registerViewStates(textView, R.mipmap.banzou_btn_more_nor, R.mipmap.banzou_btn_more_sel, 0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPracticing()) {
                    showToast("停止播放后方可加载更多伴奏");
                    return;
                }
                flashViewPressed(view);
                final Activity activity = getParentRef();
                if (activity == null) return;
                final AlertDialog d = new AlertDialog.Builder(activity).create();
                d.setCanceledOnTouchOutside(true);
                d.show();
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                Window window = d.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.xs_dialog_load_banzou);
                WindowManager.LayoutParams attributes = window.getAttributes();
                final LinearLayout layoutTop = window.findViewById(R.id.layoutTop);
                layoutTop.measure(w, h);
                final int width = layoutTop.getMeasuredWidth();
                final int height = layoutTop.getMeasuredHeight();
                attributes.width = width;
                attributes.height = height;
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setAttributes(attributes);

                Button btnClose = window.findViewById(R.id.xs_btnClose);
                btnClose.setOnClickListener(new ClearButtonsClickListener(ReviewScreen.this, d));

                LinearLayout layoutItems = window.findViewById(R.id.layoutItems);
                loadButtons.clear();
                int c = lessonItems.size();

                for (int i = 0; i < c; ++i) {
                    BZ bz = lessonItems.get(i);
                    View itemView = View.inflate(activity, R.layout.item_load_banzou, null);
                    TextView tvName = itemView.findViewById(R.id.tvName);
                    tvName.setText(bz.n);
                    ImageView ivState = itemView.findViewById(R.id.ivState);
                    String fullPath = buildSoundFileName(bz);
                    File mp3File = new File(fullPath);
                    if (mp3File.exists()) {
                        ivState.setImageResource(R.mipmap.icon_yi_xia_zai);
                        ivState.setVisibility(View.VISIBLE);
                    } else {
                        ivState.setVisibility(View.INVISIBLE);
                    }
                    XSCircleProgressBar downloadingProgress = itemView.findViewById(R.id.pbDownloading);
                    downloadingProgress.setProgress(0);
                    downloadingProgress.setVisibility(View.GONE);
                    Button button = itemView.findViewById(R.id.btnSelect);
                    if (bgIndex == i) {
                        button.setText("使用中");
                        button.setTextColor(Color.parseColor("#6086FF"));
                        button.setBackgroundResource(R.drawable.xs_banz_selected_border);
                    } else {
                        button.setText("选择");
                        button.setTextColor(Color.parseColor("#FFFFFF"));
                        button.setBackgroundResource(R.drawable.xs_roundcorner_select);
                    }
                    button.setOnClickListener(new DownloadClickListener2(ReviewScreen.this, i, itemView));
                    loadButtons.add(button);
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearParams.setMargins(0, (int) (layoutMetrics.verticalRatio * 11), 0, (int) (layoutMetrics.verticalRatio * 11));
                    layoutItems.addView(itemView, linearParams);
                }
            }
        });

        relativeParams = new RelativeLayout.LayoutParams((int) (layoutMetrics.buttonSize * 2.625), (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) leftMargin;
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(textView, relativeParams);
        // Starts hidden. updateRepeatVisibility shows it once onPieceLoaded finds more than one
        // accompaniment.
        chooseAccompanimentButton.setVisibility(View.INVISIBLE);

        popupViews.add(textView);

        textView = new TextView(activity);
        switchModeButton = textView;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.textSize);
        textView.setTextColor(0xffffffff);
        textView.setText("进入讲解模式");
        textView.setGravity(Gravity.CENTER);
        registerViewStates(textView, R.mipmap.banzou_btn_qiehuan_nor,
                R.mipmap.banzou_btn_qiehuan_sel, 0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleScoreMode(ReviewScreen.this, view);
            }
        });

        // The mode switch is 3.5 buttons wide, which equals playLeft at any ratio (3.5 × 80r =
        // 280r). Its right edge therefore sits edgeMargin from the screen's right side, mirroring
        // the back button. At 1920 wide: left 1920 − 40 − 280 = 1600, right edge 1880.
        relativeParams = new RelativeLayout.LayoutParams((int) (layoutMetrics.buttonSize * 3.5), (int) layoutMetrics.buttonSize);
        relativeParams.leftMargin = (int) (screenWidth - layoutMetrics.edgeMargin - playLeft);
        relativeParams.topMargin = (int) buttonTop;
        relativeLayout.addView(textView, relativeParams);

        textView = new TextView(activity);
        titleText = textView;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(42 * ratioT));
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        // The title spans the width minus 160 scaled pixels a side, starts at sideMargin, and is
        // created GONE.
        relativeParams = new RelativeLayout.LayoutParams(
                (int) (screenWidth - 160 * 2 * ratioT),
                (int)(122 * oldVRatio));
        relativeParams.leftMargin = (int) layoutMetrics.sideMargin;
        relativeParams.topMargin = 0;
        relativeLayout.addView(textView, relativeParams);

        textView.setVisibility(View.GONE);

        // The progress bar's right edge sits sideMargin in from the screen edge. With ratio 1 and
        // oldVRatio 2, it is 300×30 at left 1490, top 80. progressRect gets its left, top and
        // right from it, and its bottom later from the count label.
        double progressHeight = 30 * ratioT;
        double progressLeft = screenWidth - layoutMetrics.sideMargin - layoutMetrics.progressWidth;
        double progressTop = 40 * oldVRatio;
        imageView = new ImageView(activity);
        hintBackView = imageView;
        relativeParams = new RelativeLayout.LayoutParams((int) layoutMetrics.progressWidth,
                (int) progressHeight);
        relativeParams.leftMargin = (int) progressLeft;
        relativeParams.topMargin = (int) progressTop;
        imageView.setBackgroundResource(R.drawable.xs_teach_progress_bg);
        relativeLayout.addView(imageView, relativeParams);
        popupViews.add(imageView);

        progressRect.left = relativeParams.leftMargin;
        progressRect.top = relativeParams.topMargin;
        progressRect.right = progressRect.left + relativeParams.width;

        double progressInsetH = ratioH * 0.0;
        double progressInsetV = 0.0 * oldVRatio;

        // Both insets are zero, so the rounded fill lines up with the background, and hintIndex
        // equals the full bar width in pixels. The fill image starts at width 0.
        hintIndex = (int) (layoutMetrics.progressWidth - progressInsetH * 2);
        roundImage = new RoundCornerImageView(activity);
        roundImage.setRadiusDp(20);
        relativeParams = new RelativeLayout.LayoutParams(0,
                (int) (progressHeight - progressInsetV * 2));
        relativeParams.leftMargin = (int) (progressLeft + progressInsetH);
        relativeParams.topMargin = (int) (progressTop + progressInsetV);
        roundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        roundImage.setImageResource(R.drawable.xs_teach_progress_fg);
        relativeLayout.addView(roundImage, relativeParams);
        popupViews.add(roundImage);

        // The count label is as wide as the bar and sits 8 vertical-scaled pixels under it. In
        // scaleOnly mode it stays in place but hidden, outside popupViews.
        noteText = new TextView(activity);
        noteText.setText("遍数：0/1");
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(28 * ratioT));
        noteText.setTextColor(0xffffffff);
        noteText.setGravity(Gravity.CENTER);
        relativeParams = new RelativeLayout.LayoutParams(
                (int) layoutMetrics.progressWidth,
                (int) labelHeight);
        relativeParams.leftMargin = (int) progressLeft;
        relativeParams.topMargin = (int) (progressTop + progressHeight + 8 * oldVRatio);
        relativeLayout.addView(noteText, relativeParams);

        if (scaleOnly) {
            noteText.setVisibility(View.INVISIBLE);
        } else {
            popupViews.add(noteText);
        }

        // progressRect's bottom includes the count label, so the rect covers both the bar and its
        // label.
        progressRect.bottom = relativeParams.topMargin + relativeParams.height;
        // The frame starts labelHeight below the label's top, which is the label's bottom, and
        // ends half a button above the button row. With ratio 1, oldVRatio 2 and 1920×1080: label
        // top 126, frame top 166, height 946.7 − 40 − 166 = 740.7, width 1920 − 260 = 1660.
        double anchorTop = relativeParams.topMargin + labelHeight;
        double anchorWidth = screenWidth - 2 * layoutMetrics.sideMargin;
        double anchorHeight = buttonTop - 0.5*layoutMetrics.buttonSize - anchorTop;
        anchorView = new View(activity);
        Drawable score1 = ContextCompat.getDrawable(activity, getScoreBoarderColorResId());
        if (score1 != null) anchorView.setBackground(score1);
        relativeParams = new RelativeLayout.LayoutParams((int)(anchorWidth), (int)(anchorHeight));
        relativeParams.leftMargin = (int) layoutMetrics.sideMargin;
        relativeParams.topMargin = (int)(anchorTop);

        relativeLayout.addView(anchorView, relativeParams);
        anchorView.setVisibility(View.INVISIBLE);

        // Sits 11 scaled pixels inside the frame on every side, so the border stays visible around
        // the score. It starts GONE.
        indicatorLayout = new RelativeLayout(activity);
        relativeParams = new RelativeLayout.LayoutParams(
                (int) (anchorWidth - 22 * ratioH), (int) (anchorHeight - 22 * oldVRatio));
        relativeParams.leftMargin = (int) (layoutMetrics.sideMargin + 11 * ratioH);
        relativeParams.topMargin = (int) (anchorTop + 11 * oldVRatio);
        relativeLayout.addView(indicatorLayout, relativeParams);
        indicatorLayout.setVisibility(View.GONE);

        int bId = bookId;
        int pId = pieceId;

        // Both static scale values are set before createScoreView, ahead of building the view.
        ScoreView2.noteScale = ratioH;
        scoreView2 = createScoreView(activity, indicatorLayout, bId, pId, 2);
        scoreView2.setIndicatorColorResId(getIndicatorColorResId());
        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        indicatorLayout.addView(scoreView2, fullParams);
        scoreView2.delegate = this;
        scoreView2.setIndicatorSytle(2);
        // The order matters: onScoreViewReady reads anchorView's layout params and
        // layoutMetrics.buttonTop, so both must be set before this call.
        onScoreViewReady(scoreView2);
        setTotalPlayCount(totalPlayCount);

        // The download progress gets the bar's width and height, a text size of 0.8 × labelHeight
        // (32 for a 40-pixel label), and labelHeight.
        createDownloadProgress(layoutMetrics.progressWidth, progressHeight, labelHeight * 0.8, labelHeight);

        checkVersion();
    }

    @Override
    protected boolean isOrientationAllowed(int orientation) {
        return orientation == 2;
    }

    /**
     * Connects the score view's doodle layer to the shared manager (actions) and to this screen
     * (change callbacks). The manager gets the layer only through a WeakReference. Then it builds
     * the note-mode controls: a mode label, two pairs of page-scroll buttons beside the frame, and
     * a bottom row of pen, reset, undo, redo, save and open buttons with captions. Each starts
     * GONE and goes into scoreViews. If the activity is gone, the wiring is still done but no
     * controls are built.
     */
    @Override
    protected void onScoreViewReady(ScoreView sv) {
        DoodleLayout doodleLayout = sv.getDoodleLayout();
        doodleLayout.setActionListener(doodleController);
        doodleLayout.setDoodleControllerListener(this);

        WeakReference<DoodleLayout> weakReferenceLayout = new WeakReference<>(doodleLayout);
        ((DoodleManagerImpl) doodleController).setDoodleLayout(weakReferenceLayout);

        final Activity activity = getParentRef();
        if (activity == null) return;

        final TextView noteLabel = new TextView(activity);
        noteLabel.setText("讲解模式");
        noteLabel.setTextColor(Color.WHITE);
        noteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (36 * layoutMetrics.minRatio));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Placed from the right side: 327 horizontal-scaled pixels in from the screen edge and 46
        // vertical-scaled pixels down.
        layoutParams.leftMargin = (int) (layoutMetrics.screenWidth - 327 * layoutMetrics.horizontalRatio);
        layoutParams.topMargin = (int) (46 * layoutMetrics.verticalRatio);
        container.addView(noteLabel, layoutParams);
        noteLabel.setVisibility(View.GONE);
        scoreViews.add(noteLabel);

        // Each left page button is 110 scaled pixels wide, and its left is the frame's left − 90,
        // then − 20 more. With ratio 1 and frame left 130, that gives 20, so the button spans
        // 20..130 and meets the frame's edge. The upper button sits 230 vertical-scaled pixels
        // above the frame's bottom.
        RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchorView.getLayoutParams();
        // Top-most one
        double computedTop = anchorParams.topMargin + anchorParams.height - 230 * layoutMetrics.verticalRatio;
        int buttonWidth = (int) (110 * layoutMetrics.horizontalRatio);
        layoutParams = new RelativeLayout.LayoutParams(buttonWidth, (int)layoutMetrics.buttonSize);
        double computedLeft = layoutParams.leftMargin = (int) (anchorParams.leftMargin - 90 * layoutMetrics.horizontalRatio);
        layoutParams.leftMargin -= 20 * layoutMetrics.horizontalRatio;
        layoutParams.topMargin = (int) computedTop;

        leftUpButton = new TextView(activity);
        leftUpButton.setText("上翻谱");
        leftUpButton.setTextColor(Color.WHITE);
        leftUpButton.setGravity(Gravity.CENTER);
        leftUpButton.setTextSize((float) (12 * layoutMetrics.minRatio));
        leftUpButton.setBackgroundResource(R.drawable.shape_doodle_left_blue_round);
        leftUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                // Each tap scrolls the score by a fixed 80 pixels: up buttons pass +80, down
                // buttons −80.
                scoreView2.scrollByPixels(80);
            }
        });
        container.addView(leftUpButton, layoutParams);
        leftUpButton.setVisibility(View.GONE);
        scoreViews.add(leftUpButton);

        // The lower button sits one button height plus 20 vertical-scaled pixels below the upper
        // one.
        computedTop += layoutMetrics.buttonSize + 20 * layoutMetrics.verticalRatio;

        layoutParams = new RelativeLayout.LayoutParams(buttonWidth, (int)layoutMetrics.buttonSize);
        layoutParams.leftMargin = (int) computedLeft;
        layoutParams.leftMargin -= 20 * layoutMetrics.horizontalRatio;
        layoutParams.topMargin = (int) computedTop;

        leftDownButton = new TextView(activity);
        leftDownButton.setText("下翻谱");
        leftDownButton.setTextColor(Color.WHITE);
        leftDownButton.setGravity(Gravity.CENTER);
        leftDownButton.setTextSize((float) (12 * layoutMetrics.minRatio));
        leftDownButton.setBackgroundResource(R.drawable.shape_doodle_left_blue_round);
        leftDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                scoreView2.scrollByPixels(-80);
            }
        });
        container.addView(leftDownButton, layoutParams);
        leftDownButton.setVisibility(View.GONE);
        scoreViews.add(leftDownButton);

        computedTop = anchorParams.topMargin + anchorParams.height - 230 * layoutMetrics.verticalRatio;
        // The right-hand pair starts exactly at the frame's right edge, at the same heights as the
        // left pair, with no extra offset.
        computedLeft = anchorParams.leftMargin + anchorParams.width;
        layoutParams = new RelativeLayout.LayoutParams(buttonWidth, (int)layoutMetrics.buttonSize);
        layoutParams.leftMargin = (int) computedLeft;
        layoutParams.topMargin = (int) computedTop;

        rightUpButton = new TextView(activity);
        rightUpButton.setText("上翻谱");
        rightUpButton.setTextColor(Color.WHITE);
        rightUpButton.setGravity(Gravity.CENTER);
        rightUpButton.setTextSize((float) (12 * layoutMetrics.minRatio));
        rightUpButton.setBackgroundResource(R.drawable.shape_doodle_right_blue_round);
        rightUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                scoreView2.scrollByPixels(80);
            }
        });
        container.addView(rightUpButton, layoutParams);
        rightUpButton.setVisibility(View.GONE);
        scoreViews.add(rightUpButton);

        computedTop += layoutMetrics.buttonSize + 20 * layoutMetrics.verticalRatio;

        layoutParams = new RelativeLayout.LayoutParams(buttonWidth, (int)layoutMetrics.buttonSize);
        layoutParams.leftMargin = (int) computedLeft;
        layoutParams.topMargin = (int) computedTop;

        rightDownButton = new TextView(activity);
        rightDownButton.setText("下翻谱");
        rightDownButton.setTextColor(Color.WHITE);
        rightDownButton.setGravity(Gravity.CENTER);
        rightDownButton.setTextSize((float) (12 * layoutMetrics.minRatio));
        rightDownButton.setBackgroundResource(R.drawable.shape_doodle_right_blue_round);
        rightDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                scoreView2.scrollByPixels(-80);
            }
        });
        container.addView(rightDownButton, layoutParams);
        rightDownButton.setVisibility(View.GONE);
        scoreViews.add(rightDownButton);

        // The note-mode row starts at 940 horizontal-scaled pixels and steps by buttonSpacing: at
        // ratio 1 the buttons sit at 940, 1044, 1148, 1252, 1356 and 1460. Each caption matches
        // its button's width and sits 6 vertical-scaled pixels under it.
        ImageView imageView;
        TextView textView;
        int butWidth = (int)layoutMetrics.buttonSize;
        double templeft = layoutMetrics.horizontalRatio * 940;
        penView = new PenPreviewView(activity);
        layoutParams = new RelativeLayout.LayoutParams(butWidth, butWidth);
        layoutParams.leftMargin = (int) templeft;
        layoutParams.topMargin = (int) layoutMetrics.buttonTop;
        penView.setBackgroundResource(R.mipmap.jiangjie_btn_pen_nor);
        penView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPenDialog(ReviewScreen.this, view);
            }
        });
        container.addView(penView, layoutParams);
        penView.setVisibility(View.GONE);
        scoreViews.add(penView);

        textView = new TextView(activity);
        textView.setText("画笔");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * layoutMetrics.minRatio));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = layoutParams.leftMargin;
        textParams.topMargin = (int) (layoutParams.topMargin + layoutParams.height + 6 * layoutMetrics.verticalRatio);
        container.addView(textView, textParams);
        textView.setVisibility(View.GONE);
        scoreViews.add(textView);

        double templeft2 = templeft + layoutMetrics.buttonSpacing;

        resetButton = new ImageView(activity);
        imageView = resetButton;
        layoutParams = new RelativeLayout.LayoutParams(butWidth, butWidth);
        layoutParams.leftMargin = (int) (templeft2);
        layoutParams.topMargin = (int) layoutMetrics.buttonTop;
        // The third image is the disabled look that setViewDisabled uses when refreshButtons finds
        // no strokes to clear.
        registerViewStates(imageView, R.mipmap.jiangjie_btn_reset_nor, R.mipmap.jiangjie_btn_reset_sel, R.mipmap.jiangjie_btn_reset_dis);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing asks for confirmation first through showConfirmDialog. Cancel gets
                // DismissClickListener and confirm gets DismissClickListener2.
                showConfirmDialog("清除提醒",
                        "您确定要清除所有的涂鸦内容吗？操作后不可逆",
                        new DismissClickListener(ReviewScreen.this),
                        "取消",
                        new DismissClickListener2(ReviewScreen.this),
                        "确定");
            }
        });
        container.addView(imageView, layoutParams);
        imageView.setVisibility(View.GONE);
        scoreViews.add(imageView);

        textView = new TextView(activity);
        textView.setText("清除");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * layoutMetrics.minRatio));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textParams = new RelativeLayout.LayoutParams(
                layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = layoutParams.leftMargin;
        textParams.topMargin = (int) (layoutParams.topMargin + layoutParams.height + 6 * layoutMetrics.verticalRatio);
        container.addView(textView, textParams);
        textView.setVisibility(View.GONE);
        scoreViews.add(textView);
        templeft2 += layoutMetrics.buttonSpacing;

        turnButton = new ImageView(activity);
        imageView = turnButton;
        layoutParams = new RelativeLayout.LayoutParams(butWidth, butWidth);
        layoutParams.leftMargin = (int) (templeft2);
        layoutParams.topMargin = (int) layoutMetrics.buttonTop;
        // This is the undo button. Its disabled image shows when the current page has no strokes
        // left.
        registerViewStates(imageView, R.mipmap.jiangjie_btn_turn_nor, R.mipmap.jiangjie_btn_turn_sel, R.mipmap.jiangjie_btn_turn_dis);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoClick(ReviewScreen.this, view);
            }
        });
        container.addView(imageView, layoutParams);
        imageView.setVisibility(View.GONE);
        scoreViews.add(imageView);

        textView = new TextView(activity);
        textView.setText("撤销");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * layoutMetrics.minRatio));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textParams = new RelativeLayout.LayoutParams(
                layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = layoutParams.leftMargin;
        textParams.topMargin = (int) (layoutParams.topMargin + layoutParams.height + 6 * layoutMetrics.verticalRatio);
        container.addView(textView, textParams);
        textView.setVisibility(View.GONE);
        scoreViews.add(textView);
        templeft2 += layoutMetrics.buttonSpacing;

        nextButton = new ImageView(activity);
        imageView = nextButton;
        layoutParams = new RelativeLayout.LayoutParams(butWidth, butWidth);
        layoutParams.leftMargin = (int) (templeft2);
        layoutParams.topMargin = (int) layoutMetrics.buttonTop;
        // This is the redo button, enabled by refreshButtons only while canRedo holds.
        registerViewStates(imageView, R.mipmap.jiangjie_btn_next_nor, R.mipmap.jiangjie_btn_next_sel, R.mipmap.jiangjie_btn_next_dis);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redoClick(ReviewScreen.this, view);
            }
        });
        container.addView(imageView, layoutParams);
        imageView.setVisibility(View.GONE);
        scoreViews.add(imageView);

        textView = new TextView(activity);
        textView.setText("恢复");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * layoutMetrics.minRatio));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textParams = new RelativeLayout.LayoutParams(
                layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = layoutParams.leftMargin;
        textParams.topMargin = (int) (layoutParams.topMargin + layoutParams.height + 6 * layoutMetrics.verticalRatio);
        container.addView(textView, textParams);
        textView.setVisibility(View.GONE);
        scoreViews.add(textView);

        templeft2 += layoutMetrics.buttonSpacing;

        keepButton = new ImageView(activity);
        imageView = keepButton;
        layoutParams = new RelativeLayout.LayoutParams(butWidth, butWidth);
        layoutParams.leftMargin = (int) (templeft2);
        layoutParams.topMargin = (int) layoutMetrics.buttonTop;
        // Save is disabled when the layer has no strokes, and opens the name dialog otherwise.
        registerViewStates(imageView, R.mipmap.jiangjie_btn_keep_nor, R.mipmap.jiangjie_btn_keep_sel, R.mipmap.jiangjie_btn_keep_dis);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNotesClick(ReviewScreen.this, view);
            }
        });
        container.addView(imageView, layoutParams);
        imageView.setVisibility(View.GONE);
        scoreViews.add(imageView);

        textView = new TextView(activity);
        textView.setText("保存");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * layoutMetrics.minRatio));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textParams = new RelativeLayout.LayoutParams(
                layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = layoutParams.leftMargin;
        textParams.topMargin = (int) (layoutParams.topMargin + layoutParams.height + 6 * layoutMetrics.verticalRatio);
        container.addView(textView, textParams);
        textView.setVisibility(View.GONE);
        scoreViews.add(textView);
        templeft2 += layoutMetrics.buttonSpacing;

        openButton = new ImageView(activity);
        imageView = openButton;
        layoutParams = new RelativeLayout.LayoutParams(butWidth, butWidth);
        layoutParams.leftMargin = (int) (templeft2);
        layoutParams.topMargin = (int) layoutMetrics.buttonTop;
        // Open is never passed to refreshButtons, so it keeps its normal state. With no named
        // notes it shows a hint instead of a list.
        registerViewStates(imageView, R.mipmap.jiangjie_btn_open_nor, R.mipmap.jiangjie_btn_open_sel, R.mipmap.jiangjie_btn_open_dis);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotesClick(ReviewScreen.this, view);
            }
        });
        container.addView(imageView, layoutParams);
        imageView.setVisibility(View.GONE);
        scoreViews.add(imageView);

        textView = new TextView(activity);
        textView.setText("打开");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * layoutMetrics.minRatio));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textParams = new RelativeLayout.LayoutParams(
                layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = layoutParams.leftMargin;
        textParams.topMargin = (int) (layoutParams.topMargin + layoutParams.height + 6 * layoutMetrics.verticalRatio);
        container.addView(textView, textParams);
        textView.setVisibility(View.GONE);
        scoreViews.add(textView);
    }

    /**
     * loadButtons holds the select buttons of the latest accompaniment picker in lessonItems
     * order. viewNames maps each select button of the latest notes picker to its .dle path. Both
     * are cleared whenever their dialog is rebuilt.
     */
    List<Button> loadButtons = new ArrayList<>();
    Map<View, String> viewNames = new HashMap<>();
    /**
     * Holds all 15 note-mode views built by onScoreViewReady. toggleScoreMode shows or hides them
     * together.
     */
    List<View> scoreViews = new ArrayList<>();

    /**
     * Covers the progress bar and its count label in container coordinates, with bounds set in
     * layoutControls.
     */
    RectF progressRect = new RectF();

}
