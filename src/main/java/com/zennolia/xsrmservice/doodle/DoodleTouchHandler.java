/*
 * Turns raw MotionEvents into doodle actions with a four-state machine (idle, drawing, dragging,
 * pinching) held in touchState. A first finger down in idle starts a stroke on the listener, moves
 * extend it in segments once they pass 4 px, and lifting the finger finishes it; a second finger
 * ends a stroke in progress or turns a drag into a pinch. The listener is called as a
 * DoodleLayout, so setListener must be given one, and setTouchState lets the owner enter the
 * dragging state from outside.
 */
package com.zennolia.xsrmservice.doodle;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * 功能：应用手势操作
 * 页面：笔记
 */

public class DoodleTouchHandler {

    /**
     * Per-axis test with a fixed 4 px threshold: (0,0) to (4,3) is not moved, (0,0) to (5,0) is.
     */
    public static boolean isMoved(float x1,float y1,float x2,float y2){
        return isMovedBeyond(x1,y1,x2,y2,4);
    }

    private static boolean isMovedBeyond(float x1,float y1,float x2,float y2,float delta){

        // Strict greater-than on either axis; distance along a diagonal is not combined.
        return (Math.abs(x1 - x2) > delta || Math.abs(y1 - y2) > delta );
    }

    // 触摸状态：0 空闲，1 画线，2 拉屏，3 捏屏
    private int touchState;
    /**
     * Set on each first-finger down and when a pinch falls back to one finger; finishTouch
     * compares the lift point with it.
     */
    private float startX;
    private float startY;
    /**
     * Last point accepted by a move; small moves below the threshold do not change it, so they add
     * up until one crosses it.
     */
    private float lastX;
    private float lastY;
    /**
     * TouchListener declares no methods, so every call goes through a cast to DoodleLayout; any
     * other implementation throws ClassCastException.
     */
    private TouchListener listener;
    private double pinchDistance;
    private PointF pinchCenter;

    public void setTouchState(int state){
        touchState = state;
    }

    public void setListener(TouchListener l){
        listener = l;
    }

    public interface TouchListener{
    }

    /**
     * Ends the current gesture; a stroke in progress gets a closing segment or a single point,
     * then finishStroke, and the state returns to idle.
     */
    private void finishTouch(MotionEvent e){
        float x = e.getX();
        float y = e.getY();

        switch (touchState){
            case 0:
                // Idle returns before the reset below, so lastX and lastY keep their values.
                return;
            case 1: {
                if (listener != null){
                    // Measured from the down point, not the last point: down at (100,100) and up
                    // at (103,101) calls drawPoint even if the finger moved away and came back.
                    if (isMovedBeyond(x,y,startX,startY,4)){
                        ((DoodleLayout) listener).updateStroke(lastX,lastY,x,y);
                    }else {
                        ((DoodleLayout) listener).drawPoint(x,y);
                    }

                    ((DoodleLayout) listener).finishStroke();
                }
                // Dragging and pinching states are not changed here; only drawing returns to idle.
                touchState = 0;
            }
            break;
        }

        // Cleared so a later gesture cannot join a segment to this one's end point.
        lastX = 0;
        lastY = 0;
    }

    private double getPinchDistance(MotionEvent e){
        // Distance between pointers 0 and 1, e.g. (0,0) and (6,8) gives 10; with fewer than two
        // pointers getX(1) throws, hence the try blocks around callers.
        float v = e.getX(0) - e.getX(1);
        float v2 = e.getY(0) - e.getY(1);
        return Math.sqrt(v * v + v2 * v2);
    }

    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();// 点击
        // Masking with 0xFF strips the pointer index, so 0, 1, 2, 5 and 6 are DOWN, UP, MOVE,
        // POINTER_DOWN and POINTER_UP.
        switch(action & 0xFF) {
            case 0: {
                lastX = startX = e.getX();
                lastY = startY = e.getY();    //ACTION_DOWN(单点触摸动作），记录点击位置的坐标
                // Only idle turns into drawing; a dragging or pinching state set earlier is kept
                // and no stroke begins.
                if (touchState == 0) {
                    touchState = 1;
                }

                if (listener != null) {
                    if (touchState == 1) {
                        ((DoodleLayout) listener).beginStroke(startX, startY);
                    }
                }
            }break;
            case 1: {
                this.finishTouch(e);//抬起
                break;
            }
            case 2: {
                float x = e.getX();
                float y = e.getY();
                //x,y则是点击时的两个坐标
                if (touchState == 1 && isMovedBeyond(lastX, lastY, x, y, 4)) { //move移动超过4px，命名为移动一笔
                    if (listener != null) {
                        ((DoodleLayout) listener).updateStroke(lastX, lastY, x, y);    //更新画线
                    }
                }
                else if (touchState == 2 && isMovedBeyond(lastX, lastY, x, y, 12)) { //拖动超过12px，命名为拖动瓦有效
                    // 仅记录新的位置
                }
                else {
                    if (touchState == 3 && listener != null) {
                        //捏动屏幕
                        try {
                            this.getPinchDistance(e);
                        } catch(Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                    // 未达到移动阈值时不更新最后位置
                    return true;
                }

                // Reached only after a threshold was crossed, so last moves to the point a segment
                // was drawn to or a drag reached.
                lastX = x;
                lastY = y;
                break;
            }
            case 5: {  //ACTION_POINTER_DOWN(多点触摸动作）
                // A pointer-down with one pointer left nothing to pair with, so it changes no
                // state.
                if(e.getPointerCount() <= 1) {  //如果点数不超过1
                    break;
                }
                switch(touchState) {
                    case 1: {  //如果状态是画线
                        // A second finger ends the stroke in progress, using the first pointer's
                        // position, and leaves the handler idle.
                        this.finishTouch(e);  //抬起
                        break;
                    }
                    case 2: {  //如果状态是拉屏
                        touchState = 3;  //改变状态，捏屏状态
                        try {
                            pinchDistance = this.getPinchDistance(e);  //距离为两点之间的距离（多点触摸的两个点的距离）
                            // Midpoint of the two fingers, e.g. (0,0) and (6,8) gives (3,4).
                            pinchCenter = new PointF((e.getX(0) + e.getX(1)) / 2.0f, (e.getY(0) + e.getY(1)) / 2.0f);  //获得中心点位置，在这里获得坐标
                        }
                        catch(Exception exc) {  //抓取异常
                            exc.printStackTrace();  //打印异常堆栈
                            // On failure the pinch state is still entered, with zero distance and
                            // no center.
                            pinchDistance = 0.0;
                            pinchCenter = null;
                        }
                    }
                }
                break;
            }
            case 6: {
                // ACTION_POINTER_UP(多点松开动作）
                if(touchState == 3 && e.getPointerCount() <= 2) {
                    touchState = 2;  //改变状态为拉屏
                    if(e.getPointerCount() == 2) {
                        // With two pointers the indexes are 0 and 1: lifting 0 leaves 1 and
                        // lifting 1 leaves 0.
                        int pointerIndex = 1 - e.getActionIndex();  //另一触点的索引
                        lastX = startX = e.getX(pointerIndex);
                        // Start and last restart at the remaining finger so the drag continues
                        // from it rather than from a stale point.
                        lastY = startY = e.getY(pointerIndex);  //剩余触点的坐标
                    }
                }
                break;
            }
        }
        // Every event is reported as consumed, including unhandled actions.
        return true;
    }
}
