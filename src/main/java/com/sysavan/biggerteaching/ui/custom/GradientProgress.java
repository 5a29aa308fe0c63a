/*
 * A horizontal progress bar drawn as a filled rounded track with a gradient-filled rounded bar on
 * top, whose length follows progress out of progressMax. iniView reads the three colors and sets
 * up the paints and paths. onSizeChanged rebuilds the track path and drops the cached gradient
 * whenever the size changes. onDraw redraws both shapes from the current progress.
 */
package com.sysavan.biggerteaching.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.sysavan.biggerteaching.R;

public class GradientProgress extends View {
    /**
     * Corner radius in pixels, shared by the track and the bar.
     */
    int radius =90;
    Path backPath;
    Paint backPaint;
    int gradientLeftColor;//渐变的左边的颜色
    int gradientRightColor;//渐变的尾部颜色
    int normalColor;//未渐变的尾部颜色
    Context mContext;

    float progress;//实时进度
    float progressMax;//进度最大值
    LinearGradient linearGradient;
    Paint forPaint;
    Path forPath;

    public GradientProgress(Context context) {
        super(context);
        mContext=context;
        iniView(null);
    }

    public GradientProgress(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext=context;
        gradientLeftColor = getResources().getColor(R.color.tab_select_text_color);
        gradientRightColor = getResources().getColor(R.color.tab_normal_text_color);
        normalColor = getResources().getColor(R.color.colorLight);
        iniView(attrs);
    }
    public GradientProgress(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        mContext=context;
        iniView(attrs);

    }

    private void iniView(AttributeSet attrs){
        //get gradientLeftColor,gradientRightColor,normalColor
        TypedArray typedArray= mContext.obtainStyledAttributes(attrs,R.styleable.ProgressCirce);
        // Styleable index 0 gives the left gradient color, 2 the tail color and 1 the track color;
        // a missing attribute gives -1.
        gradientLeftColor=typedArray.getColor(0,-1);
        gradientRightColor=typedArray.getColor(2,-1);
        normalColor=typedArray.getColor(1,-1);
        typedArray.recycle();

        progress=0;
        progressMax=100;
        backPaint=new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(normalColor);
        backPaint.setAntiAlias(true);//抗锯齿

        //前景
        forPaint=new Paint();
        forPaint.setAntiAlias(true);
        forPaint.setStyle(Paint.Style.FILL);

        forPath=new Path();//进度路径
        backPath=new Path();//背景路径，进度条形状必须在其中
        // The measured size is still zero at construction, so this first path is empty until
        // onSizeChanged rebuilds it with the real size.
        backPath.addRoundRect(getPaddingLeft(),getPaddingTop(),
                getMeasuredWidth(),getMeasuredHeight(),radius,radius, Path.Direction.CCW);

    }

    private LinearGradient getLinearGradient(){
        // Built on the first draw after each size change and then reused. It spans the size measured at that moment.
        if (linearGradient == null) {
            linearGradient = new LinearGradient(0, 0, getMeasuredWidth(), getMeasuredHeight(),
                    gradientLeftColor, gradientRightColor, Shader.TileMode.CLAMP);
        }
        return linearGradient;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        linearGradient = null;

        forPath=new Path();//进度路径
        backPath=new Path();//背景路径，进度条形状必须在其中
        backPath.addRoundRect(getPaddingLeft(),getPaddingTop(),
                getMeasuredWidth(),getMeasuredHeight(),radius,radius, Path.Direction.CCW);
    }

    public int getProgress(){
        return (int) progress;
    }

    //设置进度，不大于最大进度
    public void setProgress(int p){
        if (p> progressMax) {
            progress = (int) progressMax;
        }else if(p<=0){
            progress=1;
        }else{
            progress=p;
        }
        invalidate();//重绘
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //绘制背景
        forPath.reset();
        canvas.drawPath(backPath,backPaint);

        //绘制进度
        float width=Math.abs(progress)/progressMax*(getMeasuredWidth());//进度条长度
        //前景与进度条
        forPaint.setShader(getLinearGradient());
        forPath.addRoundRect(getPaddingLeft(),getPaddingTop(),width,
                getMeasuredHeight(),radius,radius, Path.Direction.CCW);
        // Progress 1 is the value stored for empty input, so in that case only the track is drawn.
        if(progress!=1)
        canvas.drawPath(forPath,forPaint);
    }


}
