/*
 * Draws a fixed-size 88-key keyboard: 52 full-height keys side by side inside a rounded outline,
 * and 36 shorter dark keys centred on chosen key boundaries. The sized constructor computes all
 * geometry once, in the order buildKeyRects, buildAltKeys, initPaintsAndOutline, because each step
 * reads fields the previous one set. Each onDraw recreates the key Paths and paints the selections
 * made by setSelected. It then rebuilds the left-to-right map from keyboard position 0..87 to
 * those Paths, which setSelected and the next draw read. A vertical label is drawn over full key
 * 23.
 */
package com.zennolia.xsrmservice.holy.hview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.zennolia.xsrmservice.route.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NewKeyBoardView extends View {

    /**
     * Full-height keys, index 0 at the left. Key i spans x from marginX + i*keyStep to one keyStep
     * further.
     */
    private KeyRect[] keyRects = new KeyRect[52];
    /**
     * Short keys: slot i sits on the left edge of keyRects[bsKeyIndexList.get(i)], so buildAltKeys
     * fills exactly these 36 slots.
     */
    private KeyRect[] bsKeyRects = new KeyRect[36];
    /**
     * Rebuilt in every onDraw, in the same order as keyRects; the grayed keys are looked up here
     * by full-key index.
     */
    private List<Path> keyPaths = new ArrayList<>();
    private List<Path> bsKeyPaths = new ArrayList<>();
    /**
     * Position-ordered, 0..87 from the left. Each entry is the same Path object held in keyPaths
     * or bsKeyPaths, and getAllKeyPathInfo fills it.
     */
    private List<Path> allKeyPaths = new ArrayList<>();
    private float keyStep;
    /**
     * A short key extends this far on each side of the boundary it sits on.
     */
    private float keyHalfWidth;
    private Paint bgPaint;
    private Paint borderPaint;
    private Paint linePaint;
    private Paint keyBorderPaint;
    private Paint selectedPaint;
    private Paint disabledPaint;
    private Paint textPaint;
    private Paint highlightPaint;
    private Path outlinePath;
    private Path centerLine;
    private String label = "中央C";
    private float centerX;
    private float textY;
    private int cornerRadius = 50;
    private int marginX = 50;
    private int padding = 6;
    private int strokeWidth = 3;
    private int textStrokeWidth = 2;
    private List<Integer> bsKeyIndexList;
    RectF cornerTopLeft;
    RectF cornerTopRight;
    RectF cornerBottomRight;
    RectF cornerBottomLeft;
    /**
     * Indices into keyPaths (full-key numbers, not positions), painted with disabledPaint;
     * setSelected empties this list.
     */
    private List<Integer> grayedIndices = new ArrayList<>();
    /**
     * Positions 0..87 (allKeyPaths indices), split between these two lists by whether the position
     * holds a full key or a short key.
     */
    List<Integer> selectedKeyIndices = new ArrayList<>();
    List<Integer> selectedBsKeyIndices = new ArrayList<>();

    private int viewWidth;
    private int bottomY;
    private int topY;
    private int keyAreaWidth;
    private float keyAreaHeight;

    /**
     * Example: width 1200 and height 300 give topY 6, bottomY 294, keyAreaWidth 1100 and
     * keyAreaHeight 288, so the keys fill x from 50 to 1150 and y from 6 to 294.
     */
    public NewKeyBoardView(Context context, int width, int height) {
        super(context);
        viewWidth = width;
        bottomY = height - padding;
        topY = padding;
        keyAreaWidth = width - marginX * 2;
        keyAreaHeight = height - topY * 2;
        buildKeyRects();
        buildAltKeys();
        initPaintsAndOutline();
    }

    public NewKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void buildAltKeys() {
        // Offsets, within each group of seven full keys, of the five boundaries that carry a short
        // key. Group 1 gives 10, 11, 13, 14, 15. With the extra index 1, the list has 1 + 7*5 = 36
        // entries, one per bsKeyRects slot.
        int[] mColumnIndex = {3, 4, 6, 7, 8};
        bsKeyIndexList = new ArrayList<>();
        bsKeyIndexList.add(1);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 5; j++) {
                bsKeyIndexList.add(mColumnIndex[j] + i * 7);
            }
        }
        float keyHeight = (float) ViewUtils.divideExact(keyAreaHeight, 2.0);
        for (int i = 0; i < bsKeyIndexList.size(); i++) {
            int index = bsKeyIndexList.get(i);
            // Centred on the left edge of full key index, the boundary between keys index-1 and
            // index.
            float left = keyRects[index].left - keyHalfWidth;
            float top = keyRects[index].top;
            float right = keyRects[index].left + keyHalfWidth;
            // The fourth argument is keyHeight itself, so each short key spans y from topY down to
            // the coordinate keyHeight.
            KeyRect bsKeyReck = new KeyRect(left, top, right, keyHeight);
            bsKeyRects[i] = bsKeyReck;
        }
    }

    private void buildKeyRects() {
        // keyStep splits keyAreaWidth across the 52 keys, so the keys tile from marginX with no
        // gap.
        keyStep = (float) ViewUtils.divideExact(keyAreaWidth, keyRects.length);
        keyHalfWidth = (float) ViewUtils.divideExact(keyStep, 3.0);
        float left = marginX;
        float top = topY;
        float right = marginX + keyStep;
        float bottom = bottomY;
        keyRects[0] = new KeyRect(left, top, right, bottom);
        // Each key copies the previous one with both x edges shifted by keyStep; top and bottom
        // stay at topY and bottomY.
        for (int i = 1; i < keyRects.length; i++) {
            float iLeft = keyRects[i - 1].left + keyStep;
            float iTop = keyRects[i - 1].top;
            float iRight = keyRects[i - 1].right + keyStep;
            float iBottom = keyRects[i - 1].bottom;
            keyRects[i] = new KeyRect(iLeft, iTop, iRight, iBottom);
            // Key 23 is the labelled key. Its horizontal centre and vertical middle become centerX
            // and textY, where onDraw starts the label; centerLine runs from that middle down to
            // the key's bottom.
            if (i == 23) {
                centerLine = new Path();
                float centerX = (float) ViewUtils.divideExact(iLeft + iRight, 2.0);
                float startY = (float) ViewUtils.divideExact(iTop + iBottom, 2.0);
                float endY = keyRects[i].bottom;
                centerLine.moveTo(centerX, startY);
                centerLine.lineTo(centerX, endY);
                textY = startY;
                this.centerX = centerX;
            }
        }
    }


    /**
     * bgPaint fills and borderPaint strokes the outline, linePaint outlines full keys, and
     * keyBorderPaint fills short keys in dark grey. selectedPaint fills selections, highlightPaint
     * rings selected full keys, disabledPaint greys keys, and textPaint draws the label.
     */
    private void initPaintsAndOutline() {
        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#FEFFFF"));
        bgPaint.setStrokeWidth(padding);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#494A4B"));
        borderPaint.setStrokeWidth(padding);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#494A4B"));
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        keyBorderPaint = new Paint();
        keyBorderPaint.setColor(Color.parseColor("#494A4B"));
        keyBorderPaint.setStrokeWidth(strokeWidth);
        keyBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        keyBorderPaint.setStrokeJoin(Paint.Join.ROUND);
        keyBorderPaint.setAntiAlias(true);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#47D777"));
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.BLACK);
        highlightPaint.setStrokeWidth(5);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);

        disabledPaint = new Paint();
        disabledPaint.setColor(Color.parseColor("#CCCCCC"));
        disabledPaint.setStrokeWidth(strokeWidth);
        disabledPaint.setStyle(Paint.Style.FILL);
        disabledPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#33210F"));
        textPaint.setStrokeWidth(textStrokeWidth);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(20);
        textPaint.setAntiAlias(true);

        outlinePath = new Path();
        outlinePath.moveTo(marginX + cornerRadius, 0);

        // Each corner box is cornerRadius wide, so each arc has a horizontal radius of
        // cornerRadius/2 (25 px by default). The top boxes run from topY to cornerRadius, so they
        // are shorter than they are wide.
        cornerTopLeft = new RectF(marginX, topY, marginX + cornerRadius, cornerRadius);
        cornerTopRight = new RectF(viewWidth - marginX - cornerRadius, topY, viewWidth - marginX, cornerRadius);
        cornerBottomRight = new RectF(viewWidth - cornerRadius - marginX, bottomY - cornerRadius, viewWidth - marginX, bottomY);
        cornerBottomLeft = new RectF(marginX, bottomY - cornerRadius, marginX + cornerRadius, bottomY);

        // The outline runs clockwise on screen: top edge, top-right arc from 270°, right edge,
        // bottom-right arc from 0°, bottom edge, bottom-left arc from 90°, left edge, top-left arc
        // from 180°. Each arcTo joins the point before to its arc start with a straight line.
        outlinePath.moveTo(marginX + cornerRadius, topY);

        outlinePath.lineTo(viewWidth - marginX - cornerRadius, topY);
        outlinePath.arcTo(cornerTopRight, 270f, 90f);

        outlinePath.lineTo(viewWidth - marginX, cornerRadius);

        outlinePath.lineTo(viewWidth - marginX, bottomY - cornerRadius);
        outlinePath.arcTo(cornerBottomRight, 0f, 90f);

        outlinePath.lineTo(marginX + cornerRadius, bottomY);
        outlinePath.arcTo(cornerBottomLeft, 90f, 90f);

        outlinePath.lineTo(marginX, cornerRadius);
        outlinePath.arcTo(cornerTopLeft, 180f, 90f);

        outlinePath.lineTo(marginX + cornerRadius, topY);
    }

    private class KeyRect {
        private float left;
        private float top;
        private float right;
        private float bottom;

        public KeyRect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

    }

    /**
     * getAllKeyPathInfo rebuilds this on every draw. It is null until the first onDraw, so
     * setSelected expects the view to have drawn once.
     */
    List<KeyPathInfo> keyInfos;

    /**
     * One keyboard position: pathIndex points into keyPaths when primary is true, otherwise into
     * bsKeyPaths.
     */
    class KeyPathInfo {
        public int pathIndex;
        public boolean primary;

        public KeyPathInfo(int Index, boolean isPrimary) {
            pathIndex = Index;
            primary = isPrimary;
        }
    }

    /**
     * Builds 3 + 7*12 + 1 = 88 entries from left to right: full 0, short 0, full 1, seven groups
     * of twelve, then full 51.
     */
    private void getAllKeyPathInfo() {
        // The pattern for one group. Group 0 yields full 2, short 1, full 3, short 2, full 4, full
        // 5, short 3, full 6, short 4, full 7, short 5, full 8. Full indices advance by 7 per
        // group and short indices by 5.
        int[] mColumnIndex = {2, 1, 3, 2, 4, 5, 3, 6, 4, 7, 5, 8};
        keyInfos = new ArrayList<>();
        keyInfos.add(new KeyPathInfo(0, true));
        keyInfos.add(new KeyPathInfo(0, false));
        keyInfos.add(new KeyPathInfo(1, true));
        // Example: position 39 is group 3, j = 1, so it maps to full key 2 + 21 = 23, the labelled
        // key.
        for (int i = 0; i < 7; i++) {
            List<KeyPathInfo> keyPathInfoList = new ArrayList<>();
            StringBuilder path = new StringBuilder();
            for (int j = 1; j < 13; j++) {
                int pathIndex;
                if (j == 6) {
                    pathIndex = mColumnIndex[j - 1] + i * 7;
                    keyPathInfoList.add(new KeyPathInfo(pathIndex, true));
                } else if (j < 6) {
                    if (j % 2 == 0) {
                        pathIndex = mColumnIndex[j - 1] + i * 5;
                        keyPathInfoList.add(new KeyPathInfo(pathIndex, false));
                    } else {
                        pathIndex = mColumnIndex[j - 1] + i * 7;
                        keyPathInfoList.add(new KeyPathInfo(pathIndex, true));
                    }
                } else {
                    if (j % 2 == 0) {
                        pathIndex = mColumnIndex[j - 1] + i * 7;
                        keyPathInfoList.add(new KeyPathInfo(pathIndex, true));
                    } else {
                        pathIndex = mColumnIndex[j - 1] + i * 5;
                        keyPathInfoList.add(new KeyPathInfo(pathIndex, false));
                    }
                }
                path.append("," + pathIndex);
            }
            keyInfos.addAll(keyPathInfoList);
        }
        keyInfos.add(new KeyPathInfo(51, true));
        // This runs after keyPaths and bsKeyPaths are refilled, so the stored Path objects belong
        // to the current frame.
        allKeyPaths.clear();
        for (int i = 0; i < keyInfos.size(); i++) {
            allKeyPaths.add(keyInfos.get(i).primary == true ? keyPaths.get(keyInfos.get(i).pathIndex) : bsKeyPaths.get(keyInfos.get(i).pathIndex)
            );
        }
    }

    /**
     * keys are positions 0..87. Each goes to selectedKeyIndices if it holds a full key, otherwise
     * to selectedBsKeyIndices, keeping the position number. For [0, 1, 39], 0 and 39 are full and
     * 1 is short. Null or empty input clears every selection. A duplicate is drawn twice. A
     * position outside 0..87 makes keyInfos.get throw IndexOutOfBoundsException.
     */
    public void setSelected(List<Integer> keys, List<Integer> bsKeys) {
        selectedKeyIndices.clear();
        selectedBsKeyIndices.clear();
        grayedIndices.clear();
        if (keys != null && keys.size() > 0) {
            for (int i = 0; i < keys.size(); i++) {
                if (keyInfos.get(keys.get(i)).primary == true)
                    selectedKeyIndices.add(keys.get(i));
                else
                    selectedBsKeyIndices.add(keys.get(i));
            }
        }
        invalidate();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fill first and stroke second, so the border stays visible over the background.
        canvas.drawPath(outlinePath, bgPaint);
        canvas.drawPath(outlinePath, borderPaint);

        keyPaths.clear();
        for (int i = 0; i < keyRects.length; i++) {
            if (i == 0 || i == keyRects.length - 1) {
                // 首尾两个键按外框的圆角裁剪
                Rect mRect = new Rect((int) keyRects[i].left, (int) keyRects[i].top, (int) keyRects[i].right, (int) keyRects[i].bottom);
                Region mRectRegion = new Region();
                mRectRegion.setPath(outlinePath, new Region(mRect));
                Path mIKeyPath = mRectRegion.getBoundaryPath();
                canvas.drawPath(mIKeyPath, linePaint);
                keyPaths.add(mIKeyPath);
            } else {
                RectF keyRect = new RectF(keyRects[i].left, keyRects[i].top, keyRects[i].right, keyRects[i].bottom);
                canvas.drawRect(keyRect, linePaint);
                Path keyPath = new Path();
                keyPath.addRect(keyRect, Path.Direction.CW);
                keyPaths.add(keyPath);
            }

        }
        // allKeyPaths still holds the previous frame's Paths, since getAllKeyPathInfo runs later
        // in this method. The geometry never changes, so the shapes match. These are drawn before
        // the short keys, which then paint over the top of a selected full key.
        if (selectedKeyIndices.size() > 0) {
            for (int i = 0; i < selectedKeyIndices.size(); i++) {
                canvas.drawPath(allKeyPaths.get(selectedKeyIndices.get(i)), selectedPaint);
                canvas.drawPath(allKeyPaths.get(selectedKeyIndices.get(i)), highlightPaint);
            }
        }

        if (grayedIndices.size() > 0) {
            for (int i = 0; i < grayedIndices.size(); i++) {
                canvas.drawPath(keyPaths.get(grayedIndices.get(i)), disabledPaint);
            }
        }

        bsKeyPaths.clear();
        // Short keys are drawn after the full keys and their selections, so their dark fill covers
        // the boundaries they sit on.
        for (int i = 0; i < bsKeyRects.length; i++) {
            RectF keyRect = new RectF(bsKeyRects[i].left, bsKeyRects[i].top, bsKeyRects[i].right, bsKeyRects[i].bottom);
            canvas.drawRect(keyRect, keyBorderPaint);

            Path keyPath = new Path();
            keyPath.addRect(keyRect, Path.Direction.CW);
            bsKeyPaths.add(keyPath);
        }
        // Drawn last, so the green covers the dark fill; selected short keys get no highlight
        // ring.
        if (selectedBsKeyIndices.size() > 0) {
            for (int i = 0; i < selectedBsKeyIndices.size(); i++) {
                canvas.drawPath(allKeyPaths.get(selectedBsKeyIndices.get(i)), selectedPaint);
            }
        }
        // Refreshes the position map now that both Path lists have been rebuilt; the next frame's
        // selection drawing uses it.
        getAllKeyPathInfo();


        Rect bounds = new Rect();
        float charY = textY;
        // Stacks the label one character per line downward from textY. adjustedY = charY -
        // bounds.top puts each glyph's top at charY, because bounds.top is negative above the
        // baseline. charY then moves down by the glyph's height, and subtracting half of
        // measureText centres the glyph on centerX.
        for (int i = 0; i < label.length(); i++) {
            textPaint.getTextBounds(label, i, i + 1, bounds);
            float charWidth = textPaint.measureText("" + label.charAt(i));
            float adjustedY = charY - bounds.top;
            canvas.drawText("" + label.charAt(i), centerX - charWidth / 2, adjustedY, textPaint);
            charY += bounds.height();
        }
    }
}
