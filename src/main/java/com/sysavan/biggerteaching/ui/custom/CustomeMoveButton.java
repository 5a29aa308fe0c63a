/*
 * An image view that the user drags around the screen and taps to trigger speech. onTouchEvent
 * turns each gesture into either a move or a tap. On a move, updateViewPosition translates the
 * view near the finger and reports the new offset through OnSpeakListener.onViewMove. On a tap,
 * onSpeakListener is called. The touch handler and updateViewPosition share the last raw finger
 * position in x and y, and the screen size read once in the constructor bounds both.
 */
package com.sysavan.biggerteaching.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sysavan.biggerteaching.app.App;
import com.sysavan.biggerteaching.util.CommonTools;

public class CustomeMoveButton extends ImageView {
    private Context context;
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;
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

    /**
     * Receives move and tap events; both calls are skipped while it is null.
     */
    private OnSpeakListener listener;

    public CustomeMoveButton(Context context) {
        this(context,null);
        this.context=context;
    }

    public CustomeMoveButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Screen width and height are read once here, so sW and sH keep those values for the life of
     * the view.
     */
    public CustomeMoveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        wm = (WindowManager) getContext().getApplicationContext().getSystemService(getContext().WINDOW_SERVICE);
        wmParams = ((App) getContext().getApplicationContext()).getMywmParams();
        sW = wm.getDefaultDisplay().getWidth();
        sH = wm.getDefaultDisplay().getHeight();
        statusHeight = getStatusHeight(context);
    }
    private final int statusHeight;
    /**
     * Looks up the internal status_bar_height dimension by reflection and converts that resource
     * id to pixels; any exception during the lookup is caught and yields -1.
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

        // Raw coordinates are screen-relative, so they do not shift as the view itself is
        // translated; both are capped at the screen size before use.
        x = event.getRawX();
        y = event.getRawY();
        if(x>=sW){
            x=sW;
        }
        if(y>=sH){
            y=sH;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //获取相对View的坐标，即以此View左上角为原点

                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mDownTime=System.currentTimeMillis();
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
                // A tap is a press shorter than 500 ms that moved less than 20 px on each axis;
                // for example, down at (300, 400) and up at (310, 405) after 200 ms counts, while
                // a 25 px drift on either axis does not.
                if(mUpTime-mDownTime<500&&Math.abs(mStartX - mLastX)<20&&Math.abs(mStartY - mLastY)<20){
                    //语音说话
                    if(listener!=null){
                        listener.onSpeakListener();
                    }
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what makes this view receive the MOVE
        // and UP events that follow in the same gesture.
        return true;
    }

    //根据手指位置更新View的位置
    private void updateViewPosition() {
        // Shifts the view 40 dp up and left of the finger. On each axis, a value above the screen
        // size minus 80 is held at that limit. For example, with sW
        // 1080, an mx of 1010 becomes 1000.
        int mx = (int) (x- CommonTools.dip2px(context,40));
        int my = (int) (y - CommonTools.dip2px(context,40));
        int ww = sW;
        int wh = sH;
        if (mx > ww - 80)
            mx = ww - 80;
        // The lower bound is 10 px on both axes, so the view is never pushed flush against the top
        // or left edge.
        if (mx < 10)
            mx = 10;
        if (my > wh - 80)
            my = wh - 80;
        if (my < 10)
            my = 10;
        setTranslationX(mx);
        setTranslationY(my);
        if (listener != null) {
            listener.onViewMove(mx, my);
        }
    }

    public interface OnSpeakListener {
        void onViewMove(int x, int y);
        void onSpeakListener();
    }

    public void setOnSpeakListener(OnSpeakListener listener) {
        this.listener = listener;
    }
}
