/*
 * Multi-page freehand drawing surface: touches go to a DoodleTouchHandler, which calls back
 * beginStroke, updateStroke and finishStroke, while activeView shows the stroke in progress and
 * committedView shows the current page's saved strokes. A finished stroke with at least two points
 * is stored in the current DoodlePage and submitted to the DoodleManager. Undo and redo move
 * strokes and boundary counts between each page's lists and sets. Points are stored offset by the
 * viewport's left and top, and widths as a fraction of screen width; toLocalX, toLocalY and
 * scaleSize reverse this. setPageNames, setViewport, setActionListener and
 * setDoodleControllerListener must be called before drawing, because most methods index
 * pageStore.pages by currentPage and use the others unchecked.
 */
package com.zennolia.xsrmservice.doodle;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.route.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DoodleLayout extends RelativeLayout implements DoodleTouchHandler.TouchListener, StrokeRenderer.CoordinateMapper {

    /**
     * Stroke being drawn: beginStroke creates it, updateStroke appends points, finishStroke builds
     * it and sets it back to null.
     */
    private DoodleStroke.StrokeBuilder pendingAction; // 手写过程中的草图
    /**
     * 当前手写内容的边界
     */
    private Viewport viewport;
    /**
     * 已提交的笔划视图
     */
    private DoodleView committedView;
    /**
     * 激活的笔划视图
     */
    private DoodleView activeView;
    /**
     * 当前的涂鸦颜色
     */
    private int doodleColor = DoodlePalette.COLORS[0];
    /**
     * 当前的涂鸦笔划宽度
     */
    private int doodlePen = DoodlePalette.PEN_WIDTHS[1];

    /**
     * Index into DoodlePalette.COLORS for the current colour; setColorIndex sets it and
     * getDoodleColor returns it.
     */
    int defaultPenIndex = 0;

    /**
     * Index into DoodlePalette.PEN_WIDTHS for the current width; the default 1 selects width 6.
     */
    int minPenIndex = 1;

    /**
     * Index into pageStore.pages of the page being drawn; setPageNames clamps it and selectPage
     * changes it.
     */
    private int currentPage = 0;
    private DoodlePageStore pageStore = new DoodlePageStore();
    /**
     * Time of the previous point; updateStroke moves it forward, so each stored point holds the
     * milliseconds since the point before it.
     */
    private long strokeStartTime = -1;
    private WindowManager windowManager;

    // 按屏幕旋转方向索引的变换矩阵
    private Matrix[] transformMatrices;
    private Paint penPaint; // 画笔
    private Paint markerPaint;
    private Path currentPath;
    private int screenWidth; // 屏幕宽度
    private DoodleTouchHandler controller;

    /**
     * Receives each stored stroke plus the clear, undo, redo and page-select actions, each
     * carrying the page index through setColor.
     */
    private DoodleManager actionListener; // 涂鸦动作提交器
    private DoodleListener doodleListener;

    /**
     * When false, beginStroke, updateStroke, finishStroke and drawPoint return at once, so touches
     * leave no stroke.
     */
    private boolean writable = true;
    /**
     * Rebuilds the page list in the order of names, reusing an existing DoodlePage with the same
     * name so its strokes survive a reorder; pages whose names are absent are dropped. Example:
     * pages [a, b] and names [b, c] give b reused at index 0, c new at index 1, and a gone. A name
     * given twice maps both slots to one DoodlePage, whose index ends as the later position.
     */
    public void setPageNames(List<String> names) {
        Map<String, DoodlePage> oldMap = new HashMap<String, DoodlePage>();
        // 缓存已有的信息
        for (int i = 0, n = pageStore.pages.size(); i < n; i++) {
            DoodlePage page = pageStore.pages.get(i);
            oldMap.put(page.name, page);
        }
        pageStore.pages.clear();
        for (int i = 0, n2 = names.size(); i < n2; i++) {
            // 查找页面信息，没有则创建
            String pageName = names.get(i);
            DoodlePage pageInfo = oldMap.get(pageName);
            if (pageInfo != null) {
                pageInfo.index = i;
            } else {
                pageInfo = new DoodlePage();
                pageInfo.index = i;
                pageInfo.name = pageName;
            }
            pageStore.pages.add(pageInfo);
        }
        // Keeps currentPage in range: currentPage 2 with one page left becomes 0; an empty list
        // also gives 0.
        if (currentPage >= pageStore.pages.size()) {
            currentPage = Math.max(0, pageStore.pages.size() - 1);
        }
    }

    /**
     * True when the current page has strokes and its stroke count is not a recorded boundary; for
     * example, 3 strokes with boundaries {3} gives false until another stroke is added.
     */
    public boolean canUndo() {
        DoodlePage page = pageStore.pages.get(currentPage);
        int n = page.strokes.size();
        if (n > 0) {
            return !page.boundaries.contains(n);
        }
        return false;
    }

    /**
     * Clears the live stroke, submits a clear action for this page, then empties all four of the
     * page's collections, so cleared strokes can be neither undone nor redone.
     */
    public void clearDoodle() {
        activeView.strokes.clear();
        activeView.invalidate();
        //提交清屏动作
        DoodleStroke action0 = new DoodleStroke.StrokeBuilder(259).setColor(this.currentPage).build();
        actionListener.submit(action0);

        if (this.currentPage >= 0 && pageStore.pages.size() > 0) {
            DoodlePage page = pageStore.pages.get(currentPage);
            page.strokes.clear();
            page.boundaries.clear();
            page.undoneStrokes.clear();
            page.markedBoundaries.clear();
        }
        reloadCurrentPage();
        String message = "cleanDoodle(), currentpic: " + this.currentPage;
    }

    /**
     * Records the current stroke count as a boundary, which makes canUndo false until the count
     * changes.
     */
    public void markStrokeBoundary() {
        DoodlePage page = pageStore.pages.get(currentPage);
        page.boundaries.add(page.strokes.size());
    }


    /**
     * Turns the pending stroke into a stored one; a single tap gives one point and is dropped, and
     * a new stroke empties the redo lists.
     */
    public void finishStroke() {
        if (!writable) return;
        // Resets the point clock; beginStroke sets the real start time for the next stroke.
        strokeStartTime = 0;
        currentPath.reset();
        if (this.pendingAction != null) {
            if (this.actionListener != null) {
                final DoodleStroke action = this.pendingAction.build();
                //必须两个点以上才添加
                if (action.getPoints().size() > 1) {
                    DoodlePage pageInfo = pageStore.pages.get(currentPage);
                    pageInfo.strokes.add(action);
                    pageInfo.undoneStrokes.clear();
                    pageInfo.markedBoundaries.clear();
                    Log.e("addAction2: ", pageStore.pages.size() + " " + currentPage + "---" + pageInfo.strokes.size());
                    actionListener.submit(action);
                    // Listener is called without a null check, so it must be set before the first
                    // stroke is stored.
                    doodleListener.onDoodleChanged();
                }
                this.pendingAction = null;
            }
        }
        // The committed view is reloaded before the active view is cleared, so the new stroke is
        // never missing from the screen.
        reloadCurrentPage();
        activeView.strokes.clear();
        activeView.invalidate();
    }

    /**
     * Pops the last undone stroke back onto the page; if the new count was a boundary that undo
     * set aside, it is restored. Example: boundaries {3} and 3 strokes; undo moves 3 into
     * markedBoundaries leaving 2 strokes; redo brings back 3 strokes and moves 3 back into
     * boundaries.
     */
    public void redo() {
        if (pageStore.pages.size() == 0) return;
        DoodlePage page = pageStore.pages.get(this.currentPage);
        if (page.undoneStrokes.size() == 0) return;
        if (page.undoneStrokes.size() != 0) {
            DoodleStroke action = page.undoneStrokes.remove(page.undoneStrokes.size() - 1);
            page.strokes.add(action);

            int index = page.strokes.size();
            if (page.markedBoundaries.remove(index)) {
                page.boundaries.add(index);
            }
        }
        refreshStrokeView(page.strokes, this.viewport);
        DoodleStroke action2 = new DoodleStroke.StrokeBuilder(258).setColor(this.currentPage).build();
        actionListener.submit(action2);
    }

    /**
     * Moves the last stroke onto the redo list; a boundary equal to the count before removal is
     * moved into markedBoundaries so redo can restore it. Unlike canUndo, it does not stop at a
     * boundary.
     */
    public void undo() {
        if (pageStore.pages.size() == 0) return;
        DoodlePage page = pageStore.pages.get(this.currentPage);
        List<DoodleStroke> strokes = page.strokes;
        if (strokes.size() == 0) return;
        if (page.strokes.size() != 0) {
            int index = page.strokes.size();
            if (page.boundaries.remove(index)) {
                page.markedBoundaries.add(index);
            }
            DoodleStroke action = page.strokes.remove(page.strokes.size() - 1);
            page.undoneStrokes.add(action);
        }
        refreshStrokeView(strokes, this.viewport);
        DoodleStroke action2 = new DoodleStroke.StrokeBuilder(258).setColor(this.currentPage).build();
        actionListener.submit(action2);
    }

    /**
     * Appends a point from pointX and pointY only; startX and startY are not used. With a start at
     * 1000 ms and moves at 1016 and 1040 ms, the stored deltas are 16 and 24.
     */
    public void updateStroke(float startX, float startY, float pointX, float pointY) {
        if (!writable) return;
        if (this.pendingAction != null) {
            long now = SystemClock.elapsedRealtime();
            long delta = now - strokeStartTime;
            strokeStartTime += delta;
            this.pendingAction.addPoint((int) delta, viewport.left + pointX, viewport.top + pointY);
            // The active view rebuilds the stroke from the builder on every move, so it always
            // shows every point so far.
            activeView.setAction(pendingAction);
            activeView.invalidate();
        }
    }

    /**
     * The page index goes into setColor and the palette colour into setPen; the width is stored as
     * a fraction, e.g. pen 6 on a 1080-wide screen gives about 0.00556, which scaleSize turns back
     * into 6.
     */
    public void beginStroke(float x, float y) {
        if (!writable) return;
        strokeStartTime = SystemClock.elapsedRealtime();
        this.pendingAction = new DoodleStroke.StrokeBuilder(260).setColor(this.currentPage).setPen(doodleColor).setStrokeWidth(doodlePen / (float) screenWidth);
        // 坐标转换
        this.pendingAction.addPoint(0, viewport.left + x, viewport.top + y);
    }


    /**
     * screenWidth sets the width fraction for new strokes and for scaleSize; the height only
     * reaches the two views.
     */
    public void setScreenSize(int scaleWidth, int scaleHeight) {
        screenWidth = scaleWidth;
        committedView.setScreenSize(scaleWidth, scaleHeight);
        activeView.setScreenSize(scaleWidth, scaleHeight);
    }

    public DoodleLayout(Context context) {
        super(context);
        initialize(context);
    }

    public DoodleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }


    /**
     * Colour and pen come from the indices before the paints are made; committedView is added
     * first so activeView draws above it.
     */
    private void initialize(Context context) {
        doodleColor = DoodlePalette.COLORS[defaultPenIndex];
        doodlePen = DoodlePalette.PEN_WIDTHS[minPenIndex];

        controller = new DoodleTouchHandler();
        controller.setListener(this);

        currentPath = new Path();
        penPaint = ViewUtils.createPaint(0);
        penPaint.setStrokeWidth(doodlePen);
        penPaint.setColor(doodleColor);
        markerPaint = ViewUtils.createPaint(1);
        markerPaint.setStrokeWidth(doodlePen);
        markerPaint.setColor(doodleColor);
        windowManager  =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        transformMatrices = DoodleCallbacks.DisplayUtils.createRotationMatrices(windowManager);
        int width;
        int height;
        DisplayMetrics displayMetrics = DoodleCallbacks.DisplayUtils.getDisplayMetrics(getContext());
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        // Rotation 1 or 3 is 90 or 270 degrees, where the sides are swapped, so the shorter side
        // is taken as the width and the stroke-width scale matches portrait.
        if (rotation == 1 || rotation == 3) {
            width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        screenWidth = width;
        committedView = new DoodleView(context, width, height);
        activeView = new DoodleView(context, width, height);
        addView(committedView, new LayoutParams(-1, -1));
        addView(activeView, new LayoutParams(-1, -1));
        // Mode 0 puts the touch handler in state 0.
        setDoodleMode(0);
    }

    /**
     * Both views share the viewport, and the committed view reloads the given strokes into its own
     * list before redrawing.
     */
    private void refreshStrokeView(List<DoodleStroke> doodleStrokes, Viewport viewport) {
        activeView.setViewport(viewport);
        committedView.setViewport(viewport);
        committedView.setJCActionList(doodleStrokes);
        committedView.invalidate();
    }

    /**
     * Picks the matrix for the current display rotation, so transformMatrices needs an entry for
     * every rotation value.
     */
    private Matrix getTransformMatrix() {
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        return transformMatrices[rotation];
    }


    /**
     * 显示当前页面的草图
     */
    private void reloadCurrentPage() {
        DoodlePage page = pageStore.pages.get(currentPage);
        List<DoodleStroke> strokes = page.strokes;
        // The view copies the page list into its own list, so later page edits show only after
        // another reload.
        committedView.setJCActionList(strokes);
        committedView.invalidate();
    }

    private void setDoodleColor(int num) {
        this.doodleColor = num;
        this.penPaint.setColor(this.doodleColor);
        this.markerPaint.setColor(this.doodleColor);
    }

    /**
     * Modes 0 and 1 both set touch state 0, mode 2 sets state 2, and any other mode changes
     * nothing.
     */
    private void setDoodleMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
                this.controller.setTouchState(0);
                break;
            case 2:
                this.controller.setTouchState(2);
                break;
            default:
        }
    }

    private void setDoodlePen(int pen) {
        this.doodlePen = pen;
        this.penPaint.setStrokeWidth(this.doodlePen);
        this.markerPaint.setStrokeWidth(this.doodlePen);
    }

    /**
     * 坐标映射，坐标转换
     * @param pointY
     * @return
     */
    @Override
    public float toLocalY(float pointY) {
        // Undoes the viewport.top offset added when points are recorded.
        return pointY - viewport.top;
    }


    /**
     * Returns the page's live stroke list, not a copy, or null for an index out of range.
     */
    public List<DoodleStroke> getPageActions(int select) {
        List<DoodleStroke> strokes = null;
        if (select >= 0 && select < pageStore.pages.size()) {
            final DoodlePage page = pageStore.pages.get(select);
            String message = "getDoodleActionList(), select: " + select + "---" + page.index;
            return page.strokes;
        }
        return strokes;
    }


    /**
     * Only resets currentPath; no stroke or point is stored.
     */
    public void drawPoint(float x, float y) {
        if (!writable) return;
        String message = "onDrawPoint pointX:" + x + " pointY:" + y;
        this.currentPath.reset();
    }


    /**
     * Replaces the strokes and boundaries of one page and leaves its redo lists as they are; an
     * index out of range is ignored.
     */
    public void setStrokes(int pageIndex, List<DoodleStroke> strokes, Set<Integer> boundaries) {
        if (pageStore.pages.size() == 0) return;
        if (pageIndex >= 0 && pageIndex < pageStore.pages.size()) {
            DoodlePage pageInfo = pageStore.pages.get(pageIndex);
            pageInfo.strokes.clear();
            pageInfo.strokes.addAll(strokes);
            pageInfo.boundaries.clear();
            pageInfo.boundaries.addAll(boundaries);
        }
    }

    public void setActionListener(DoodleManager actionListener) {
        this.actionListener = actionListener;
    }



    public boolean hasStrokes() {
        int size = pageStore.pages.get(currentPage).strokes.size();
        return size > 0;
    }

    @Override
    public float toLocalX(float pointX) {
        return pointX - viewport.left;
    }

    /**
     * Returns null when there are no pages; a page index out of range throws from List.get.
     */
    public List<DoodleStroke> getStrokesOf(int page) {
        if (pageStore.pages.size() == 0) return null;
        return pageStore.pages.get(page).strokes;
    }

    @Override
    public float scaleSize(float strokeWidth) {
        // Turns a stored width fraction back into pixels, e.g. 0.00556 × 1080 ≈ 6.
        return strokeWidth * screenWidth;
    }

    public Set<Integer> getPageBoundaries(int page) {
        if (pageStore.pages.size() == 0) return null;
        return pageStore.pages.get(page).boundaries;
    }
    /**
     * Redraws and submits a page-select action even when select is already the current page; an
     * index out of range does nothing.
     */
    public void selectPage(int select) {
        if (select >= 0 && select < pageStore.pages.size()) {
            if (this.currentPage != select) {
                this.currentPage = select;
            }
            final DoodlePage page = pageStore.pages.get(this.currentPage);
            String message = "select: " + this.currentPage + "---" + page.index;
            refreshStrokeView(page.strokes, this.viewport);
            // 提交选择页面动作
            final DoodleStroke.StrokeBuilder action = new DoodleStroke.StrokeBuilder(1282).setColor(select);
            actionListener.submit(action.build());
        }
    }


    /**
     * The modulo wraps the index, e.g. 12 with 10 colours gives index 2.
     */
    public void setColorIndex(int click) {
        defaultPenIndex = click % DoodlePalette.COLORS.length;
        setDoodleColor(DoodlePalette.COLORS[defaultPenIndex]);
    }


    /**
     * The modulo wraps the index, e.g. 4 with 3 widths gives index 1.
     */
    public void setPenIndex(int click) {
        minPenIndex = click % DoodlePalette.PEN_WIDTHS.length;
        setDoodlePen(DoodlePalette.PEN_WIDTHS[minPenIndex]);
    }


    public boolean canRedo() {
        List<DoodleStroke> undoneStrokes = pageStore.pages.get(currentPage).undoneStrokes;
        int size = undoneStrokes.size();
        return size > 0;
    }


    /**
     * Returns the palette index, not the colour value.
     */
    public int getDoodleColor() {
        return defaultPenIndex;
    }


    public int getDoodlePen() {
        return minPenIndex;
    }

    public boolean hasStrokesOnPage() {
        int size = pageStore.pages.get(this.currentPage).strokes.size();
        return size > 0;
    }


    /**
     * Always returns true, so this view keeps getting the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        controller.onTouchEvent(event);
        return true;
    }

    public void setDoodleControllerListener(DoodleListener listener) {
        doodleListener = listener;
    }

    /**
     * The same Viewport object is shared with both views, so changing its fields later moves all
     * three together.
     */
    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
        committedView.setViewport(viewport);
        activeView.setViewport(viewport);
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Called by finishStroke after each stroke that is stored.
     */
    public interface DoodleListener {
        void onDoodleChanged();
    };
}
