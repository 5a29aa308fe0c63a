/*
 * A layout the user drags across the screen by touch, moved through translation rather than
 * layout. On ACTION_DOWN, onTouchEvent records where inside the view the finger landed. On each
 * ACTION_MOVE, updateViewPosition places the view so that point stays under the finger, clamped so
 * the view's width and height fit within the screen size read at construction. The view size comes
 * from a self-measure in the constructor unless setWidth and setHeight replace it.
 */
package com.sysavan.biggerteaching.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.sysavan.biggerteaching.R;

public class MovingView extends RelativeLayout {
    private Context context;
    private WindowManager wm;
    // 控件的宽度
    private int width;
    // 控件的高度
    private int height;
    // 屏幕宽度
    int sW;
    // 屏幕高度
    int sH;
    //触碰到屏幕的横坐标
    private float x;
    //触碰到屏幕的纵坐标
    private float y;
    private long mDownTime;
    private long mUpTime;
    private float mStartX;
    private float mStartY;
    private float mLastX;
    private float mLastY;
    private boolean isMove = false;

    private float mTouchStartX;
    private float mTouchStartY;

    private float oldRawX;
    private float oldRawY;


    public MovingView(Context context) {
        this(context,null);
        this.context=context;
    }

    public MovingView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MovingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wm = (WindowManager) getContext().getApplicationContext().getSystemService(getContext().WINDOW_SERVICE);
        sW = wm.getDefaultDisplay().getWidth();
        sH = wm.getDefaultDisplay().getHeight();
        statusHeight = getStatusHeight(context);
        // Measuring with unspecified specs gives the view a size before it is laid out; width and
        // height keep that result for the screen-edge clamping.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.measure(w, h);
         width = this.getMeasuredWidth();
         height = this.getMeasuredHeight();
    }
    private final int statusHeight;
    /**
     * Reads the internal status_bar_height dimension by reflection and returns its pixel size, or
     * -1 when the lookup throws.
     */
    public static int getStatusHeight(Context context) {
        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        x = event.getRawX();
        // The status bar height is subtracted from the raw y, so vertical positions count from
        // below the status bar; if the lookup failed, -1 is subtracted instead.
        y = event.getRawY()-statusHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //获取相对View的坐标，即以此View左上角为原点

                mTouchStartX = event.getX();
                // This offset is kept for the whole drag, so the view does not jump to put its
                // corner under the finger.
                mTouchStartY = event.getY();
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mDownTime=System.currentTimeMillis();

                LogUtils.e( " mTouchStartX = " + mTouchStartX + ";mStartX="+mStartX
                       + " ; mTouchStartY =  "  + mTouchStartY + " ; mStartY =  "+ mStartY);

                isMove = false;


                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition();
                isMove = true;

                break;
            case MotionEvent.ACTION_UP:

                mLastX = event.getRawX();
                mLastY = event.getRawY();


                mUpTime=System.currentTimeMillis();
                if(mUpTime-mDownTime<500&&Math.abs(mStartX - mLastX)<20&&Math.abs(mStartY - mLastY)<20){
                }
                break;
        }
        // Returning true for every action keeps the MOVE events of the gesture coming to this
        // view.
        return true;
    }

    //根据手指位置更新View的位置
    private void updateViewPosition() {
            // Subtracting the touch offset gives the view's new top-left corner.
            int xp=(int)(x-mTouchStartX);
            int yp=(int)(y-mTouchStartY);
            LogUtils.e("xp="+xp+";yp="+yp+";x="+x+";y="+y+";mX="+mTouchStartX+";my="+mTouchStartY+";width="+width+";sw="+sW );
            if(xp<=0){
                xp=0;
            }
            // Keeps the right edge on screen. For example, with sW 1080, width 300, the finger at
            // 1000 and an offset of 50, xp is 950, which leaves only 130 px, so it moves back to
            // 780.
            if(sW-xp<width){
                xp=sW-width;
            }
            if(yp<=0){
                yp=0;
            }
            // The same bound applies vertically, using the screen height read at construction.
            if(sH-yp<height){
                yp = sH - height;
            }


            setTranslationX(xp);
            setTranslationY(yp);
            isMove=true;




    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas) ;

        Paint paint=new Paint();
        paint.setStyle(Paint.Style.FILL);
        this.setBackgroundResource(R.drawable.shape_small_doodle_bg);
    }

    /**
     * Replaces the size measured in the constructor, which updateViewPosition uses to keep the
     * view inside the screen.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
