/*
 * Draws a horizontal progress bar: a rounded track in one flat colour, with a rounded fill on top
 * whose width is the progress share of the measured width, painted with a two-colour gradient.
 * Colours start from resource defaults, and readAttributes replaces any that XML sets. setProgress
 * clamps the value and calls invalidate so onDraw repaints. onSizeChanged rebuilds the track path
 * and drops the cached gradient, so the next onDraw recreates both at the new size.
 */
package com.zennolia.xsrmservice.holy.hview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zennolia.xsrmservice.R;

public class GradientProgress extends View {
    Context context;
    Paint trackPaint; //背景色
    Paint progressPaint;//进度条
    Path progressPath, trackPath;
    LinearGradient gradient;
    /**
     * Set to 100 in readAttributes and not changed anywhere else in this class, so setProgress
     * values act as percentages.
     */
    float maxProgress;
    /**
     * Starts at 0 from readAttributes; after any setProgress call it holds a whole number from 1
     * to maxProgress.
     */
    float progress;
    int cornerRadius = 90;//圆角
    int leftColor, rightColor, normalColor;//渐变色

    public GradientProgress(Context context) {
        this(context, null);
    }

    public GradientProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // readAttributes below replaces a color only when its attribute is set in XML; a missing
        // attribute keeps the resource default.
        leftColor = getResources().getColor(R.color.tab_select_text_color);
        rightColor = getResources().getColor(R.color.tab_normal_text_color);
        normalColor = getResources().getColor(R.color.t_9a);
        readAttributes(attrs);

    }

    public GradientProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        leftColor = getResources().getColor(R.color.tab_select_text_color);
        rightColor = getResources().getColor(R.color.tab_normal_text_color);
        normalColor = getResources().getColor(R.color.t_9a);
        readAttributes(attrs);
    }

    /**
     * Reads the ScorePregress styleable, so this view takes the same left, right and normal colour
     * attributes as ScorePregress. It also creates the paints and paths that onDraw uses, so every
     * constructor has to reach it before the first draw.
     */
    private void readAttributes(AttributeSet attrs) {
        //get attribure values from XML
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScorePregress);
        leftColor = ta.getColor(R.styleable.ScorePregress_left_color, leftColor);
        rightColor = ta.getColor(R.styleable.ScorePregress_right_color, rightColor);
        normalColor = ta.getColor(R.styleable.ScorePregress_normal_color, normalColor);
        ta.recycle();
        progress = 0;
        maxProgress = 100;
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(normalColor);
        trackPaint.setAntiAlias(true);//抗锯齿
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
//path指定轨迹  progressPath进度条轨迹  trackPath 背景轨迹
        progressPath = new Path();
        // The view is not yet measured during construction, so getMeasuredWidth and
        // getMeasuredHeight return 0 here. This track has no area until onSizeChanged rebuilds it.
        trackPath = new Path();
        //添加圆角矩形轨迹
        trackPath.addRoundRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth(), getMeasuredHeight(), cornerRadius, cornerRadius, Path.Direction.CCW);

    }

    /**
     * Created on the first draw and reused until the size changes. Its end point is the measured width and
     * height at that moment, so the gradient runs diagonally to the bottom-right corner.
     */
    private LinearGradient getLinearGradient() {
        //由左向右渐变 Linear Gradient: 线性渐变
        if (gradient == null)
            //该方法的作用是指定一条线，梯度沿着直线的方向发生。
            // 此线条定义索引=0.0和索引=1.0的位置，从0.0到1.0的所有梯度偏移索引
            gradient = new LinearGradient(0, 0, getMeasuredWidth(), getMeasuredHeight(), leftColor, rightColor, Shader.TileMode.CLAMP);
        return gradient;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // progressPath is reused across frames; without this reset each draw would add one more
        // rectangle to it.
        progressPath.reset();
        canvas.drawPath(trackPath, trackPaint);//绘制背景
        //得到当前进度条的宽度
        float current = Math.abs(progress) / maxProgress * getMeasuredWidth();
        // The gradient spans the whole view, not just the filled part, so a short fill shows only
        // colours near the left colour.
        progressPaint.setShader(getLinearGradient());//重新绘制可以改变渐变属性
        // The fill runs from the left padding to current: progress 40 of 100 on a 300 px view
        // gives current 120, so the right edge sits at x = 120 with no padding offset.
        progressPath.addRoundRect(getPaddingLeft(), getPaddingTop(), current, getMeasuredHeight(), cornerRadius, cornerRadius, Path.Direction.CCW);
        //进度为1时不绘制进度条
        if (progress != 1) {
            // setProgress turns 0 and negative requests into 1, so 1 marks an empty bar. A request
            // of exactly 1 is also left undrawn, and only the track shows.
            canvas.drawPath(progressPath, progressPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        progressPath = new Path();
        trackPath = new Path();
        trackPath.addRoundRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth(), getMeasuredHeight(), cornerRadius, cornerRadius, Path.Direction.CCW);
        // Nulling the cache makes getLinearGradient build a new gradient, with an end point that
        // matches the new size, on the next draw.
        gradient = null;
    }

    public void setProgress(int progress) {
        // Clamps into 1..maxProgress: 150 stores 100, 40 stores 40, and 0 or -3 store 1.
        if (progress > maxProgress)
            this.progress = (int) maxProgress;
        else if (progress > 0)
            this.progress = progress;
        else this.progress = 1;

        invalidate();
    }

}
