/*
 * Builds a full-screen annotation overlay on top of an activity: a drawing surface, a toolbox of
 * clear, undo, redo, save, open and quit actions, a pen and colour picker, and an optional
 * draggable small board. Construction runs attachActivity, which sizes everything from the
 * display, wires the DoodleLayout to the DoodleManager, reloads the page from its .dle file and
 * then builds the toolbar. Tool clicks go to the DoodleLayout, and refreshToolState then swaps the
 * enabled or disabled icons. saveDoodles and loadDoodles round-trip one page as DoodleData JSON,
 * rescaled by screen width. Dialogs and file paths all depend on getParentRef returning a live,
 * non-finishing activity.
 */
package com.zennolia.xsrmservice.doodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.json.DoodleAction;
import com.zennolia.xsrmservice.json.DoodleData;
import com.zennolia.xsrmservice.json.DoodlePoint;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.view.MovingView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class DoodleNoteLayout extends RelativeLayout implements StrokeListener, DoodleLayout.DoodleListener {
    /**
     * Tip GIF that appears above the toolbox when the layout is built and is hidden after three
     * seconds.
     */
    private GifImageView hideTipGif;
    /**
     * Filled from the pen dialog each time it opens, in penIds order, so a view's list index is
     * the pen index handed to the DoodleLayout.
     */
    List<ImageView> penViews = new ArrayList<>();
    /**
     * Filled in colorIds order each time the pen dialog opens; the index of a view here also
     * indexes penColorRes and penColorSelectedRes.
     */
    List<ImageView> colorViews = new ArrayList<>();
    /**
     * Maps each row's select button in the open-notes dialog to the .png path of that note; it is
     * cleared and refilled whenever the dialog is built.
     */
    Map<View, String> fileByButton = new HashMap<>();
    /**
     * View ids looked up in the pen dialog; their order fixes pen indexes 0 to 2.
     */
    int[] penIds = new int[]{R.id.ivPenThin, R.id.ivPenMid, R.id.ivPenWide};
    /**
     * View ids of the nine colour swatches; the order must match both drawable arrays below, index
     * for index.
     */
    int[] colorIds = new int[]{R.id.ivColorRed, R.id.ivColorOrange, R.id.ivColorYellow,
            R.id.ivColorGreen, R.id.ivColorBlue, R.id.ivColorCyan, R.id.ivColorMagenta, R.id.ivColorGrey, R.id.ivColorBlack};
    /**
     * Unselected swatch images, parallel to colorIds.
     */
    int[] penColorRes = new int[]{R.drawable.xs_pen_color_red, R.drawable.xs_pen_color_orange, R.drawable.xs_pen_color_yellow,
            R.drawable.xs_pen_color_green, R.drawable.xs_pen_color_blue, R.drawable.xs_pen_color_cyan, R.drawable.xs_pen_color_magenta,
            R.drawable.xs_pen_color_grey, R.drawable.xs_pen_color_black};
    /**
     * Selected swatch images, parallel to colorIds; selectColor swaps between the two arrays by
     * index.
     */
    int[] penColorSelectedRes = new int[]{R.drawable.xs_pen_color_red_selected, R.drawable.xs_pen_color_orange_selected, R.drawable.xs_pen_color_yellow_selected,
            R.drawable.xs_pen_color_green_selected, R.drawable.xs_pen_color_blue_selected, R.drawable.xs_pen_color_cyan_selected, R.drawable.xs_pen_color_magenta_selected,
            R.drawable.xs_pen_color_grey_selected, R.drawable.xs_pen_color_black_selected};
    /**
     * Held weakly so the view does not keep a finished activity alive; read it only through
     * getParentRef.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * Display width in pixels from attachActivity; used for layout sizes, small-board sizes and
     * the sw field of saved data.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected int defaultColor = 0xFFFF;
    int minPenIndex = 1;
    int maxPenIndex = 3;
    int defaultPenIndex = 1;

    DoodleManager manager; // 画笔管理
    protected DoodleLayout doodleLayout; // 画布控制
    protected View toolsBox; // 工具盒
    protected ImageView showToolsButton; // 显示工具盒按钮
    protected LinearLayout clearToolLayout; // 清除（新建）涂鸦
    protected LinearLayout cancelToolLayout; // 撤销
    protected LinearLayout recoverToolLayout; // 恢复
    protected LinearLayout saveToolLayout; // 保存
    protected LinearLayout smallToolLayout; //嵌在中部
    protected LinearLayout paintToolLayout; // 笔

    private DoodleToolbar doodleCanvas;
    private MovingView movingView;
    private GifImageView showTipGif;
    private boolean hideTipShown = false;
    protected AlertDialog dialog;
    protected XSRMPracticeResultDelegate delegate;
    /**
     * Shared across instances; formats a file's last-modified time as month and day, for example 5
     * March as "3月5日".
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日", Locale.US);
    protected String fileName;   // 文件名
    protected String pageFile;   // the page's .dle, named in attachActivity

    /**
     * Static, so the flag is shared by every instance; the small-board click handler recomputes it
     * from whether movingView is attached before using it.
     */
    protected static boolean annoting = false;


    /**
     * attachActivity runs before fileName and delegate are assigned, so the paths it derives
     * through getSavePath use the base cache directory without a fileName subfolder.
     */
    public DoodleNoteLayout(Activity activity, String saveFilename, XSRMPracticeResultDelegate delegate) {
        super(activity);
        attachActivity(activity);

        this.fileName = saveFilename;
        this.delegate = delegate;
    }

    // 创建可拖动的小画板
    static void initMovingView(DoodleNoteLayout layout) {
        (layout.movingView = new MovingView(layout.getParentRef(), null)).setBackgroundResource(R.drawable.shape_small_doodle_bg);
        // Static helper that builds the small board once: a MovingView sized to half the screen,
        // holding a DoodleToolbar for the current fileName, a drag hint and two zoom icons.
        layout.doodleCanvas = new DoodleToolbar(layout.getParentRef(), layout.fileName, new DoodleCallbackAdapter(layout));
        RelativeLayout.LayoutParams canvasParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Leaves a 100 px strip at the top of the board so the hint and zoom icons, at top margin
        // 20, sit above the drawing area.
        canvasParams.topMargin = 100;
        // Half the screen in each direction; on a 1920x1080 display this is 960x540.
        // setSmallDoodleWidth later replaces these sizes.
        RelativeLayout.LayoutParams movingParams = new RelativeLayout.LayoutParams(layout.screenWidth / 2, layout.screenHeight / 2);
        layout.addView(layout.movingView, movingParams);
        layout.movingView.addView(layout.doodleCanvas, canvasParams);
        // MovingView keeps its own width and height as well as its layout params, so both are set
        // to the same values here and in setSmallDoodleWidth.
        layout.movingView.setWidth(layout.screenWidth / 2);
        layout.movingView.setHeight(layout.screenHeight / 2);

        TextView dragHint = new TextView(layout.getParentRef());
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dragHint.setText("点击这里可拖动画板哦～");
        dragHint.setTextColor(Color.WHITE);
        dragHint.setTextSize(16.0f);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hintParams.topMargin = 20;
        hintParams.rightMargin = 50;
        dragHint.setPadding(30, 5, 30, 5);
        layout.movingView.addView(dragHint, hintParams);
        dragHint.setBackgroundResource(R.drawable.shape_white_round_bg);

        ImageView zoomInView = new ImageView(layout.getParentRef());
        ImageView zoomOutView = new ImageView(layout.getParentRef());
        zoomInView.setImageResource(R.mipmap.sdk_icon_fangda);
        zoomOutView.setImageResource(R.mipmap.sdk_icon_suoxiao);
        RelativeLayout.LayoutParams zoomInParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        zoomInParams.topMargin = 20;
        // The two zoom icons share the top row, at left margins 50 and 140.
        zoomInParams.leftMargin = 50;
        layout.movingView.addView(zoomInView, zoomInParams);
        RelativeLayout.LayoutParams zoomOutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        zoomOutParams.topMargin = 20;
        zoomOutParams.leftMargin = 140;
        layout.movingView.addView(zoomOutView, zoomOutParams);
        // The layout is passed into the listeners so they can act on this instance's small board.
        zoomInView.setOnClickListener(new IncreaseWidthClickListener(layout));
        zoomOutView.setOnClickListener(new DecreaseWidthClickListener(layout));
    }

    protected void attachActivity(Activity activity) {
        // Must be set first: getParentRef, and therefore getSavePath, return null until this
        // reference exists.
        activityRef = new WeakReference<Activity>(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        screenWidth = widthPixels;
        screenHeight = heightPixels;

        // Floating-point division: 1920 wide gives 1.0, 2560 gives about 1.33, 1280 gives about
        // 0.67.
        scaleWidth = widthPixels / 1920.0;
        // Same idea for height against 1080: 1080 gives 1.0, 1440 gives about 1.33.
        scaleHeight = heightPixels / 1080.0;
        Math.min(scaleWidth, scaleHeight);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The drawing surface fills this layout and is added first, so views added later in
        // setupToolbar draw above it.
        doodleLayout = new DoodleLayout(getParentRef());
        manager = DoodleManager.getInstance(this);
        addView(doodleLayout, rlParams);

        // The viewport covers the whole screen in pixels, starting at the origin.
        Viewport viewport = new Viewport(0f, 0f, screenWidth, screenHeight);
        List<String> cachedFilePaths = new ArrayList<>();
        // A single page backed by <save path>/cache.dle; pageFile keeps that path for saveDoodles
        // and loadDoodles.
        cachedFilePaths.add(getSavePath() + "/" + String.format("%s.dle", "cache"));
        doodleLayout.setPageNames(cachedFilePaths);
        pageFile = cachedFilePaths.get(0);
        doodleLayout.setViewport(viewport);
        doodleLayout.setActionListener(manager);
        doodleLayout.setDoodleControllerListener(this);
        ((DoodleManagerImpl) manager).setDoodleLayout(doodleLayout);
        // Loading needs pageFile and the wired DoodleLayout, so it comes after them; a missing or
        // unreadable file leaves page 0 as it was.
        loadDoodles();
        doodleLayout.selectPage(0);

        // The toolbar is built last because refreshToolState and the tool listeners use the
        // DoodleLayout set up above.
        setupToolbar();
    }

    protected String getFilePath(String p_fileName, String ext) {
        // Joins the save directory, name and extension, for example <save path>/notes.png for
        // ("notes", "png").
        return getSavePath() + "/" + p_fileName + "." + ext;
    }

    /**
     * Writes the page's strokes to pageFile as DoodleData JSON, with the screen width in sw so
     * loadDoodles can rescale them. The stroke boundary moves only after a successful write.
     */
    protected boolean saveDoodles() {
        DoodleData data = new DoodleData();
        data.da = new ArrayList<>();
        data.sw = screenWidth;
        // Boundary indexes are copied into a new set, so later changes on the layout do not touch
        // the saved data.
        data.ss = new HashSet<>(doodleLayout.getPageBoundaries(0));
        for (DoodleStroke stroke : doodleLayout.getStrokesOf(0)) {
            DoodleAction action = new DoodleAction();
            action.t = stroke.getType();
            action.p = stroke.getColor();
            action.pc = stroke.getPen();
            action.pw = stroke.getStrokeWidth();
            action.pl = new ArrayList<>();
            // Each point is a float triple: index 0 is cast to an int id, 1 is x, 2 is y.
            for (List<Float> values : stroke.getPoints()) {
                DoodlePoint point = new DoodlePoint();
                point.i = values.get(0).intValue();
                point.x = values.get(1);
                point.y = values.get(2);
                action.pl.add(point);
            }
            data.da.add(action);
        }
        try {
            // The writer is closed in finally even if write throws; the IOException then skips
            // markStrokeBoundary and returns false.
            FileWriter writer = new FileWriter(pageFile);
            try {
                writer.write(new Gson().toJson(data));
            } finally {
                writer.close();
            }
            doodleLayout.markStrokeBoundary();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the strokes saveDoodles wrote into the page, scaled by the current screen width over
     * the saved one. Without a readable file the page stays as it is.
     */
    protected boolean loadDoodles() {
        DoodleData data;
        try {
            InputStream stream = new FileInputStream(pageFile);
            byte[] bs;
            try {
                // The whole file is read in one call, with the buffer sized from available(), and
                // decoded with the platform default charset.
                bs = new byte[stream.available()];
                stream.read(bs);
            } finally {
                stream.close();
            }
            data = new Gson().fromJson(new String(bs), DoodleData.class);
        } catch (IOException e) {
            return false;
        } catch (JsonParseException e) {
            return false;
        }
        if (data == null || data.da == null) {
            return false;
        }
        // The ratio of current to saved width is applied to both x and y, which keeps the
        // drawing's proportions. Saved at 1920 and loaded at 1280 gives about 0.667, so (960, 540)
        // becomes (640, 360); a saved width of 0 or less means no scaling.
        float scale = data.sw > 0 ? (float) screenWidth / data.sw : 1f;
        List<DoodleStroke> strokes = new ArrayList<>();
        for (DoodleAction action : data.da) {
            DoodleStroke.StrokeBuilder builder = new DoodleStroke.StrokeBuilder(action.t).setColor(action.p)
                    .setPen(action.pc).setStrokeWidth(action.pw);
            for (DoodlePoint point : action.pl) {
                builder.addPoint(point.i, point.x * scale, point.y * scale);
            }
            strokes.add(builder.build());
        }
        // A null boundary set in the file is replaced by an empty one before the strokes replace
        // page 0.
        doodleLayout.setStrokes(0, strokes, data.ss != null ? data.ss : new HashSet<Integer>());
        return true;
    }

    private void hideAfterDelay(View view) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread; after 3000 ms the view is set to GONE.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * Builds every overlay control and its click handler. It relies on screenWidth, scaleWidth and
     * scaleHeight from attachActivity and runs once from there.
     */
    protected void setupToolbar() {

        // 重要提示
        TextView importantTips = new TextView(getParentRef());
        importantTips.setText("你已处于标注模式");
        importantTips.setTextColor(Color.WHITE);
        importantTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        importantTips.setBackgroundResource(R.drawable.xs_round_orange_corner_notify);
        importantTips.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // At 1920x1080 the notice is (int)(280*1.0)+180 = 460 px wide and (int)(30*1.0)+80 = 110
        // px tall, and the left margin 960-230 = 730 centres it horizontally.
        params0.width = (int) (280 * scaleWidth) + 90 * 2;
        params0.height = (int) (30 * scaleHeight) + 80;
        params0.leftMargin = screenWidth / 2 - (params0.width / 2);
        params0.topMargin = 20;

        addView(importantTips, params0);

        // The inflated toolbox is anchored to the bottom-right corner with 50 px margins.
        toolsBox = LayoutInflater.from(getParentRef()).inflate(R.layout.view_doodle_tools_box, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 50;
        params.rightMargin = 50;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.ll_doodle_tools_body);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.ll_doodle_tools_body);

        addView(toolsBox, params);

        // 只是为了测量
        toolsBox.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs of size 0, so these are the toolbox's natural
        // size before layout; the quit notice and tip GIF are positioned from them.
        int width = toolsBox.getMeasuredWidth();
        int height = toolsBox.getMeasuredHeight();
        float x = toolsBox.getX();
        String hintThis = " ** width =" + width + ";height=" + height;
        ImageView hideToolImageView = (ImageView) toolsBox.findViewById(R.id.image_hide_doodle_tool);
        smallToolLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_small_doodel_tool);
        paintToolLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_doodle_paint_tool);

        clearToolLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_doodle_clear_tool);
        cancelToolLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_doodle_cancel_tool);
        recoverToolLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_doodle_recover_tool);
        saveToolLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_doodle_save_tool);

        LinearLayout.LayoutParams paintToolParams = (LinearLayout.LayoutParams) paintToolLayout.getLayoutParams();
        paintToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getParentRef();
                if (activity == null) {
                    return;
                }
                // Filled with the paint button's on-screen x and y, to place the picker just above
                // it.
                int[] lastPounts = new int[2];
                v.getLocationOnScreen(lastPounts);

                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setCanceledOnTouchOutside(true);
                // The dialog is shown before its content view is set, so the custom layout
                // replaces the dialog's default content.
                alertDialog.show();

                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.view_dialog_select_pen);

                WindowManager.LayoutParams p = window.getAttributes();
                // A dim amount of 0 together with FLAG_DIM_BEHIND leaves the screen behind the
                // picker undimmed.
                p.dimAmount = 0f;
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                RelativeLayout body = (RelativeLayout) window.findViewById(R.id.rl_dialog_select_pen_body);
                body.measure(widthSpec, heightSpec);

                int windowWidth = body.getMeasuredWidth();
                int windowHeight = body.getMeasuredHeight();

                p.width = windowWidth;
                p.height = windowHeight;
                int pixel = ViewUtils.dpToPx(getParentRef(), 1.0f);
                int marginSpace = 20 * pixel;
                // With gravity TOP|LEFT, x and y are absolute screen offsets. The picker is
                // centred on the button, shifted right by 20 dp, and its bottom edge sits at the
                // button's top: a 400-px-tall picker over a button at y=900 gets y=500.
                int x = lastPounts[0] - windowWidth / 2 + marginSpace;
                int y = lastPounts[1] - windowHeight;
                p.x = x;
                p.y = y;
                window.setGravity(Gravity.TOP | Gravity.LEFT);
                window.setAttributes(p);

                // Each dialog inflates fresh views, so the lists are rebuilt every time the picker
                // opens.
                penViews.clear();
                colorViews.clear();

                View.OnClickListener listener = new ToolbarClickListener(DoodleNoteLayout.this);
                for (int i = 0; i < penIds.length; i++) {
                    ImageView imageView = (ImageView) window.findViewById(penIds[i]);
                    imageView.setOnClickListener(listener);
                    penViews.add(imageView);
                }

                for (int i = 0; i < colorIds.length; i++) {
                    ImageView imageView = (ImageView) window.findViewById(colorIds[i]);
                    imageView.setOnClickListener(listener);
                    colorViews.add(imageView);
                }

                int selectedColor = doodleLayout.getDoodleColor();
                // The current colour and pen indexes from the DoodleLayout are used directly as
                // list indexes, so they must fall within 0..8 and 0..2.
                selectColor(colorViews.get(selectedColor));
                int selectedPen = doodleLayout.getDoodlePen();
                selectPen(penViews.get(selectedPen));

                View closeButton = body.findViewById(R.id.img_close_dialog);
                closeButton.setOnClickListener(new DialogDismissListener2(DoodleNoteLayout.this, alertDialog));
            }
        });

        clearToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override //清除内容
            public void onClick(View v) {
                // Each edit action changes the DoodleLayout and then refreshes the icons at once.
                doodleLayout.clearDoodle();
                refreshToolState();
            }
        });

        cancelToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override //撤销
            public void onClick(View v) {
                doodleLayout.undo();
                refreshToolState();
            }
        });

        recoverToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override //反撤销，恢复
            public void onClick(View v) {
                doodleLayout.redo();
                refreshToolState();
            }
        });

        // 保存涂鸦
        saveToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });

        View openDoodleToolLayout = toolsBox.findViewById(R.id.ll_doodle_open_tool);
        openDoodleToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadNotesDialog(); //打开历史笔记
            }
        });

        LinearLayout quitDoodleLayout = (LinearLayout) toolsBox.findViewById(R.id.ll_doodle_quit_tool);
        quitDoodleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners dismiss through the dialog field, which showConfirmDialog sets to
                // the dialog it creates.
                View.OnClickListener quitListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                View.OnClickListener retListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = getParentRef();
                        Intent it = new Intent();
                        it.putExtra("result", "doodle finish");
                        // Hands result code 666 with the "result" extra back to the caller before
                        // the activity finishes.
                        activity.setResult(666, it);
                        activity.finish();
                        dialog.dismiss();
                    }

                };
                showConfirmDialog("提示", "退出标注并返回原状态", quitListener, "取消", retListener, "确定");
            }
        });
        View quitNoticeLayout = LayoutInflater.from(getParentRef()).inflate(R.layout.view_notice_quit_doodle, null);

        int buttonBlankWidth = ViewUtils.dpToPx(getParentRef(), 20.0f);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Places the quit notice just above the toolbox: its height less a third of 20 dp, which
        // is 40/3 = 13 px at a density of 2.
        params2.bottomMargin = height - buttonBlankWidth / 3;
        params2.rightMargin = 60;
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rl_notice_quit_body);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.rl_notice_quit_body);
        addView(quitNoticeLayout, params2);
        hideTipGif = new GifImageView(getParentRef());
        showTipGif = new GifImageView(getParentRef());
        hideTipGif.setImageResource(R.mipmap.gif_notice_hide_tool);
        showTipGif.setImageResource(R.mipmap.gif_notice_hide_tool);
        int allButtonSpace = width / 6;
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(300, 300);
        // 300 px wide GIF: rightMargin+150 equals three sixths of the toolbox width plus 50, so
        // the GIF's centre lands near the toolbox's centre. For a 600 px toolbox that is
        // 300+50-150 = 200. The bottom margin of height+50 puts it above the toolbox.
        params5.rightMargin = allButtonSpace * 3 + 50 - 150;
        params5.bottomMargin = height + 50;
        params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(hideTipGif, params5);
        hideAfterDelay(quitNoticeLayout);
        hideAfterDelay(hideTipGif);

        showToolsButton = new ImageView(getParentRef());
        showToolsButton.setImageResource(R.mipmap.icon_show_up);
        RelativeLayout.LayoutParams showToolButtonParams = new RelativeLayout.LayoutParams(200, RelativeLayout.LayoutParams.WRAP_CONTENT);
        showToolButtonParams.rightMargin = 300;
        showToolButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.ll_doodle_tools_body);
        showToolButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.ll_doodle_tools_body);

        addView(showToolsButton, showToolButtonParams);
        // Starts hidden; hideTools shows it when the toolbox is hidden, and clicking it swaps
        // back.
        showToolsButton.setVisibility(GONE);

        RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(300, 300);
        tipParams.rightMargin = 250;
        tipParams.bottomMargin = 100;
        tipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(showTipGif, tipParams);
        // The show-tools tip starts hidden and is shown at most once per instance, by hideTools.
        showTipGif.setVisibility(GONE);

        showToolsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolsButton.setVisibility(GONE);
                toolsBox.setVisibility(VISIBLE);
            }
        });
        hideToolImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTools();
            }
        });


        smallToolLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is recomputed from whether the board is attached. If detached, the
                // tools hide and the board is re-added or built; if attached, it is removed. The
                // flip below then makes the flag match the new state.
                annoting = movingView != null && movingView.getParent() != null;
                if (!annoting) {
                    hideTools();
                    if (movingView != null) {
                        addView(movingView);
                    } else {
                        initMovingView(DoodleNoteLayout.this);
                    }

                } else {
                    removeMovingView();
                }

                annoting = !annoting;
            }

        });

    }


    protected void showSaveDialog() {
        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_save_notes);
        WindowManager.LayoutParams p = window.getAttributes();//获取对话框当前的参数值
        LinearLayout main = (LinearLayout) window.findViewById(R.id.layoutTop);
        main.measure(widthSpec, heightSpec);
        int width = main.getMeasuredWidth();
        int height = main.getMeasuredHeight();
        p.width = width;
        p.height = height;
        // AlertDialog can set these flags when its own content has no editable view; clearing them
        // lets the name EditText take focus and open the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setAttributes(p);

        Button leftButton = (Button) window.findViewById(R.id.xs_btnLeft);
        Button rightButton = (Button) window.findViewById(R.id.xs_btnRight);
        leftButton.setOnClickListener(new DismissDialogListener(this, alertDialog));
        EditText cusEditText = (EditText) window.findViewById(R.id.etDoodleName);
        cusEditText.setHintTextColor(Color.GRAY);
        cusEditText.setTextColor(Color.BLACK);
        // The listener gets the EditText and the dialog so it can read the typed name when Save is
        // pressed.
        rightButton.setOnClickListener(new SaveNameClickListener(this, cusEditText, alertDialog));
    }

    /**
     * Only acts while the toolbox is visible, replacing it with the show-tools button.
     */
    protected void hideTools() {
        boolean showing = toolsBox.getVisibility() == View.VISIBLE;
        if (showing) {
            toolsBox.setVisibility(View.GONE);
            showToolsButton.setVisibility(View.VISIBLE);
            if (!hideTipShown) {
                showTipGif.setVisibility(View.VISIBLE);
                hideAfterDelay(showTipGif);
                hideTipShown = true;
            }
        }
    }

    protected void showLoadNotesDialog() {
        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }

        getSavePath();
        FilenameFilter filter = new PngFileFilter(this);
        List<String> allFileNames = new ArrayList<>();
        // Lists the files in the save directory that pass the PNG filter.
        String[] filterFiles = new File(getSavePath()).list(filter);


        // Walks the listed names from last to first, reversing the order File.list returned them
        // in.
        for (int i = filterFiles.length - 1; i >= 0; i--) {
            String name = filterFiles[i];
            // Drops the last four characters, the length of ".png"; a name that becomes empty is
            // skipped.
            String noSuffix = name.substring(0, name.length() - ".png".length());
            if (!noSuffix.isEmpty()) {
                allFileNames.add(noSuffix);
            }
        }
        // With no notes, a hint closes itself after 3 seconds instead of an empty list.
        if (allFileNames.size() == 0) {
            showHintDialog("打开笔记", "当前用户尚未保存过讲解笔记", 3);
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_load_notes);
        WindowManager.LayoutParams p = window.getAttributes();//获取对话框当前的参数值
        LinearLayout main = (LinearLayout) window.findViewById(R.id.layoutTop);
        main.measure(widthSpec, heightSpec);
        int width = main.getMeasuredWidth();
        int height = main.getMeasuredHeight();
        p.width = width;
        p.height = height;
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setAttributes(p);

        Button closeButton = (Button) window.findViewById(R.id.xs_btnClose);
        closeButton.setOnClickListener(new CloseDialogListener(this, alertDialog));


        LinearLayout itemsLayout = (LinearLayout) window.findViewById(R.id.layoutItems);

        // One listener serves every row; fileByButton is what ties a clicked button to its note's
        // path.
        OnClickListener listener = new OpenNoteListener(this, alertDialog);
        fileByButton.clear();
        for (int i = 0; i < allFileNames.size(); i++) {
            String noteName = allFileNames.get(i);

            View view = View.inflate(activity, R.layout.item_load_notes, null);
            TextView noteNameBox = (TextView) view.findViewById(R.id.tvName);
            noteNameBox.setText(noteName);
            noteNameBox.setTextColor(Color.BLACK);
            String filePath = getFilePath(noteName, "png");
            // The row's date comes from the .png file's last-modified time, formatted by the
            // shared dateFormat.
            long time = new File(filePath).lastModified();
            Date createDate = new Date(time);
            String dateString = dateFormat.format(createDate);

            TextView dateStringView = (TextView) view.findViewById(R.id.tvDate);
            dateStringView.setText(dateString);
            dateStringView.setTextColor(Color.BLACK);

            Button selectIt = (Button) view.findViewById(R.id.btnSelect);
            selectIt.setOnClickListener(listener);
            fileByButton.put(selectIt, filePath);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = 12;
            params.bottomMargin = 12;
            itemsLayout.addView(view, params);
        }
    }

    protected void showHintDialog(String message, String details, final int waitingSeconds) {
        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_strong_hint);
        ((TextView) window.findViewById(R.id.xs_tvMessage)).setText(message);
        ((TextView) window.findViewById(R.id.tvMessageDetails)).setText(details);
        WindowManager.LayoutParams p = window.getAttributes();//获取对话框当前的参数值
        LinearLayout main = (LinearLayout) window.findViewById(R.id.layoutTop);
        main.measure(widthSpec, heightSpec);
        int width = main.getMeasuredWidth();
        int height = main.getMeasuredHeight();
        p.width = width;
        p.height = height;
        window.setAttributes(p);

        // Closes the hint after waitingSeconds; 3 gives 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 1000 * waitingSeconds);
    }

    /**
     * Marks the matching view with the selected border and passes its list index to the
     * DoodleLayout; every other pen gets the plain border. A view not in the list changes no
     * index.
     */
    protected void selectPen(View thisPen) {
        int size = penViews.size();
        for (int i = 0; i < size; i++) {
            ImageView cusPen = penViews.get(i);
            if (cusPen != thisPen) {
                cusPen.setBackgroundResource(R.drawable.xs_pen_border);
            } else {
                cusPen.setBackgroundResource(R.drawable.xs_pen_selected_border);
                doodleLayout.setPenIndex(i);
            }
        }
    }

    /**
     * Swaps each swatch between its normal and selected drawable by index and passes the matched
     * index to the DoodleLayout as the colour.
     */
    protected void selectColor(View thisColor) {
        int size = colorViews.size();
        for (int i = 0; i < size; i++) {
            ImageView colorImage = colorViews.get(i);
            if (colorImage != thisColor) {
                colorImage.setImageResource(penColorRes[i]);
            } else {
                colorImage.setImageResource(penColorSelectedRes[i]);
                doodleLayout.setColorIndex(i);
            }
        }
    }

    final void setSmallDoodleWidth(int i) {
        // Step i sets the board to (i+1) quarters of the screen, multiplying before the integer
        // division. On 1920x1080, i=1 gives 960x540 and i=3 gives the full screen. movingView must
        // already exist.
        int widthScreen = screenWidth * (i + 1) / 4;
        int heightScreen = screenHeight * (i + 1) / 4;
        String hintThis = "widthScreen = " + screenWidth + " ; heightScreen = " + screenHeight;
        ViewGroup.LayoutParams layoutParams = movingView.getLayoutParams();
        layoutParams.width = widthScreen;
        layoutParams.height = heightScreen;

        movingView.setLayoutParams(layoutParams);
        movingView.setWidth(widthScreen);
        movingView.setHeight(heightScreen);
    }

    @Override
    public void onStroke(DoodleStroke stroke) {

    }

    /**
     * Stores the dialog in the dialog field so the supplied listeners can dismiss it; the left
     * button carries leftClick and the right carries rightClick.
     */
    protected void showConfirmDialog(String title, String message, View.OnClickListener leftClick, String leftString, View.OnClickListener rightClick, String rightString) {
        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }

        dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_save_doodle);
        TextView tv_title = (TextView) window.findViewById(R.id.xs_tv_save_title);
        TextView tv_content = (TextView) window.findViewById(R.id.xs_tv_save_content);

        tv_title.setText(title);
        tv_content.setText(message);
        Button btn_cancel = (Button) window.findViewById(R.id.xs_btn_left);//左边拿来做取消
        btn_cancel.setText(leftString);
        btn_cancel.setOnClickListener(leftClick);

        Button btn_confirm = (Button) window.findViewById(R.id.xs_btn_right);//右边拿来做确认
        btn_confirm.setText(rightString);
        btn_confirm.setOnClickListener(rightClick);
    }

    protected void removeMovingView() {
        // Only detaches the board; the instance is kept so the next toggle can re-add it.
        if (movingView != null) {
            removeView(movingView);
        }
    }

    @Override
    public void onDoodleChanged() {
        refreshToolState();
    }

    protected void refreshToolState() {
        // Redo is enabled from canRedo, undo from strokes on the current page, and clear from any
        // strokes; each picks the _nor or _dis icon.
        boolean redoable = doodleLayout.canRedo();
        boolean undoable = doodleLayout.hasStrokesOnPage();
        boolean clearable = doodleLayout.hasStrokes();
        String redoInfo = "redoable()=" + redoable + " ;undoable()= " + undoable + " ; doodleLayout.canClearNotes() = " + clearable;
        ImageView clearImageView = (ImageView) clearToolLayout.findViewById(R.id.image_clear_doodle);
        ImageView cancelImageView = (ImageView) cancelToolLayout.findViewById(R.id.image_cancel_doodle);
        ImageView recoverImageView = (ImageView) recoverToolLayout.findViewById(R.id.image_recover_doodle);
        clearImageView.setImageResource(clearable ? R.mipmap.jiangjie_btn_reset_nor : R.mipmap.jiangjie_btn_reset_dis);
        cancelImageView.setImageResource(undoable ? R.mipmap.jiangjie_btn_turn_nor : R.mipmap.jiangjie_btn_turn_dis);
        recoverImageView.setImageResource(redoable ? R.mipmap.jiangjie_btn_next_nor : R.mipmap.jiangjie_btn_next_dis);
    }

    // 获取当前activity的引用
    protected synchronized Activity getParentRef() {
        // Returns null when there is no reference yet, the activity has been collected, or it is
        // finishing; every dialog method bails out on null.
        if (activityRef == null) {
            return null;
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    protected String getSavePath() {
        if (getParentRef() == null) {
            return null;
        }
        String userFileName = getParentRef().getFilesDir().getAbsolutePath();
        String path = "";
        // With a fileName the path is <files dir>/cache/<fileName>, otherwise <files dir>/cache;
        // the directory is created on demand.
        if (!TextUtils.isEmpty(fileName)) {
            path = userFileName + "/" + String.format("%s", "cache") + "/" + fileName;
        } else {
            path = userFileName + "/" + String.format("%s", "cache");
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Ratio of the screen width to 1920, set in attachActivity and used to size the mode notice.
     */
    private double scaleWidth;
    /**
     * Ratio of the screen height to 1080, set in attachActivity and used for the notice's height.
     */
    private double scaleHeight;

}
