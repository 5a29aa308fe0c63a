/*
 * An image view that reports a tap through CallBack.click when a press is short and nearly still.
 * onTouchEvent stores the raw start position and time on ACTION_DOWN and tracks the latest raw
 * position while the finger moves. On ACTION_UP it compares the end position and time against the
 * start.
 */
package com.sysavan.biggerteaching.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class TestCycleImageView extends AppCompatImageView {

    float mX;
    float mY;
    private float downX;
    private float downY;
    private Context mContent;
    private long mDownTime;
    private long mUpTime;
    private float mStartX;
    private float mStartY;
    private float mLastX;
    private float mLastY;
    public TestCycleImageView(Context context) {
        super(context);
        mContent = context;
    }

    public TestCycleImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContent=context;
    }

    public interface CallBack{
        void click();
    }
    /**
     * Receives tap events; while it is unset, taps are ignored.
     */
    CallBack callBack;

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:


                downX = event.getRawX();
                downY = event.getRawY();
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mDownTime=System.currentTimeMillis();

                break;
            case MotionEvent.ACTION_MOVE:
                mX = event.getRawX();
                mY = event.getRawY();
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                float viewX = getTranslationX();
                float viewY = getTranslationY();


                // downX and downY move to the current position after each move event, so each
                // delta is measured from the previous event rather than from the press.
                downX = event.getRawX();
                downY = event.getRawY();

                break;
            case MotionEvent.ACTION_UP:
                downX = event.getRawX();
                downY = event.getRawY();

                mLastX = event.getRawX();
                mLastY = event.getRawY();


                mUpTime=System.currentTimeMillis();
                // Tap rule: under 500 ms and less than 20 px on each axis from mStartX and
                // mStartY; for example, a 15 px slide counts but a 30 px slide does not.
                if(mUpTime-mDownTime<500&&Math.abs(mStartX - mLastX)<20&&Math.abs(mStartY - mLastY)<20){
                   if(callBack!=null){
                       callBack.click();
                   }
                }
                break;
        }
        return true;
    }
}
