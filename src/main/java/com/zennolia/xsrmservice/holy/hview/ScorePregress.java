/*
 * Renders a score bar: a rounded track in one colour, plus a rounded fill sized to progress /
 * maxProgress of the measured width and shaded by a diagonal gradient from the left colour to the
 * right colour. Resource colours are defaults, and the ScorePregress attributes read in
 * readAttributes override them. setProgress clamps and invalidates, onDraw rebuilds the fill path
 * each frame, and onSizeChanged redoes the track and clears the cached gradient.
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

/**
 * 圆角渐变进度条
 */
public class ScorePregress extends View {
    Context context;
    Paint trackPaint; //背景色
    Paint progressPaint;//进度条
    Path progressPath, trackPath;
    LinearGradient gradient;
    /**
     * Fixed at 100 by readAttributes and not changed elsewhere in this class.
     */
    float maxProgress;
    float progress;
    int cornerRadius = 10 * 9;//圆角
    int leftColor, rightColor, normalColor;//渐变色

    public ScorePregress(Context context) {
        this(context, null);

    }

    public ScorePregress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // readAttributes below overwrites these three colors only where the XML sets them.
        leftColor = getResources().getColor(R.color.score_default);
        rightColor = getResources().getColor(R.color.score_default_nor);
        normalColor = getResources().getColor(R.color.colorLight);
        readAttributes(attrs);

    }

    public ScorePregress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        leftColor = getResources().getColor(R.color.score_default);
        rightColor = getResources().getColor(R.color.score_default_nor);
        normalColor = getResources().getColor(R.color.colorLight);
        readAttributes(attrs);
    }

    /**
     * Both attribute-taking constructors call this after setting the defaults. Besides the
     * colours, it creates every paint and path that onDraw needs.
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

        progressPath = new Path();
        trackPath = new Path();
        // Construction happens before measurement, so the measured size is 0 and this track is
        // empty until onSizeChanged builds it again.
        trackPath.addRoundRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth(), getMeasuredHeight(), cornerRadius, cornerRadius, Path.Direction.CCW);

    }

    /**
     * Built on the first draw after each size change. Its end point is the size at that time, and the gradient runs
     * corner to corner diagonally.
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
        // Clears the previous frame's fill; without it the reused path would collect one rectangle
        // per draw.
        progressPath.reset();
        canvas.drawPath(trackPath, trackPaint);//绘制背景
        //得到当前进度条的宽度
        float current = Math.abs(progress) / maxProgress * getMeasuredWidth();
        progressPaint.setShader(getLinearGradient());//重新绘制可以改变渐变属性
        // Example: progress 75 on a 400 px wide view gives current 300, so the fill spans from the
        // left padding to x = 300.
        progressPath.addRoundRect(getPaddingLeft(), getPaddingTop(), current, getMeasuredHeight(), cornerRadius, cornerRadius, Path.Direction.CCW);
        // setProgress stores 1 for 0 and negative input, so 1 means an empty bar and only the
        // track is painted; an explicit 1 is treated the same way.
        if (progress != 1) {
            canvas.drawPath(progressPath, progressPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the cached gradient makes the next onDraw rebuild it with an end point at the
        // new size.
        gradient = null;
        progressPath = new Path();
        trackPath = new Path();
        trackPath.addRoundRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth(), getMeasuredHeight(), cornerRadius, cornerRadius, Path.Direction.CCW);
    }

    public void setProgress(int progress) {
        // Clamps into 1..maxProgress: 120 becomes 100, 60 stays 60, and -1 or 0 become 1.
        if (progress > maxProgress)
            this.progress = (int) maxProgress;
        else if (progress > 0)
            this.progress = progress;
        else this.progress = 1;

        // The new value reaches the screen only through the onDraw that invalidate schedules.
        invalidate();
    }

}
