/*
 * Static helpers for timing math, view sizing, paints, animators, resources and Activity lookup,
 * with no shared state. buildMeasureBounds takes its length from beatDuration, and findActivity
 * and getStringRes go through BasePopupSDK.
 */
package com.zennolia.xsrmservice.route;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.DetectionConfig;
import razerdp.basepopup.BasePopupSDK;

import java.math.BigDecimal;

public class ViewUtils {
    public static double divideExact(double a, double b) {
        // Going through Double.toString divides the decimal text, so 0.1 stays 0.1 rather than its
        // binary value. 1.0 / 3.0 gives 0.3333333333, and a b of 0 throws ArithmeticException.
        BigDecimal bigA = new BigDecimal(Double.toString(a));
        BigDecimal bigB = new BigDecimal(Double.toString(b));
        // BigDecimal的除法，保留小数点后的10位，超出的部分，四舍五入
        return bigA.divide(bigB, 10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    public static double beatDuration(DetectionConfig cfg, int beatCount) {
        double tempo;
        // A bufferSizes[1] of 16 scales minLevel by 4 and 8 scales it by 2; any other value uses
        // minLevel as is.
        if (cfg.bufferSizes[1] == 16)
            tempo = 4 * cfg.minLevel;
        else if (cfg.bufferSizes[1] == 8)
            tempo = 2 * cfg.minLevel;
        else
            tempo = cfg.minLevel;

        // Example: minLevel 60 with bufferSizes[1] 16 gives 240, so 4 beats give 60 × 4 / 240 =
        // 1.0.
        return 60.0 * beatCount / tempo;
    }

    static public int dpToPx(Context context, float value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds half up for positive values: 10 dp at density 2.75 is
        // 27.5, which gives 28.
        return (int) (value * scale + 0.5f);
    }
    static public long getAnimatorDuration(Animator animator, long defaultDuration) {
        if (animator == null) return defaultDuration;
        long d;
        if (animator instanceof AnimatorSet) {
            AnimatorSet set = (AnimatorSet) animator;
            d = set.getDuration();
            // A negative set duration means the set has none of its own, so the longest child
            // duration is used. Children of 200 and 300 give 300, while an empty set stays
            // negative and falls back to defaultDuration.
            if (d < 0) {
                long max = d;
                for (Animator childAnimator : set.getChildAnimations()) {
                    long child = childAnimator.getDuration();
                    max = Math.max(max, child);
                }
                d = max;
            }
        } else {
            d = animator.getDuration();
        }
        return d >= 0 ? d : defaultDuration;
    }


    /**
     * Walks the ContextWrapper chain looking for an Activity. If none is found, it falls back to
     * the top activity only when maybeTopActivity is true, and otherwise returns null.
     */
    static public Activity findActivity(Context context, boolean maybeTopActivity) {
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
            return activity;
        }
        //不断通过 ContextWrapper 获取基础 Context，并判断是否是 Activity
        int searchCount = 0;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                return activity;
            }
            // Caps the walk at 21 getBaseContext calls, so a wrapper chain that never ends cannot
            // loop forever; the fallback below then applies.
            if (searchCount > 20) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
            searchCount++;
        }
        // Whether the chain ended in null or in a non-Activity Context, the result is the same:
        // the top activity when maybeTopActivity is true, otherwise null.
        if (context == null) {
            if (maybeTopActivity) {
                activity = BasePopupSDK.getInstance().getTopActivity();
                return activity;
            }
            return null;
        }
        if (!maybeTopActivity) {
            return null;
        }
        // 使用顶层Activity
        activity = BasePopupSDK.getInstance().getTopActivity();
        return activity;
    }


    /**
     * 创建画笔
     */
    static public Paint createPaint(int type) {
        Paint mOutPaint;
        mOutPaint = new Paint();
        // Type 0 is an anti-aliased round stroke. Type 1 adds white and DST_OUT, which clears
        // destination pixels under the stroke. Any other type returns a plain new Paint.
        if (type == 0) {
            // 设置画笔抗锯齿
            mOutPaint.setAntiAlias(true);
            // 设置空心
            mOutPaint.setStyle(Paint.Style.STROKE);
            // 设置外边框拐角连接处样式
            mOutPaint.setStrokeJoin(Paint.Join.ROUND);
            // 设置外边框笔头的样式
            mOutPaint.setStrokeCap(Paint.Cap.ROUND);
        } else if (type == 1) {
            // 设置画笔抗锯齿
            mOutPaint.setAntiAlias(true);
            // 设置画笔颜色
            mOutPaint.setColor(0xFFFFFFFF);
            // 设置空心
            mOutPaint.setStyle(Paint.Style.STROKE);
            // 设置外边框拐角连接处样式
            mOutPaint.setStrokeJoin(Paint.Join.ROUND);
            // 设置外边框笔头的样式
            mOutPaint.setStrokeCap(Paint.Cap.ROUND);
            // 设置DST_OUT混合模式
            mOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        return mOutPaint;
    }

    static public Bounds buildMeasureBounds(DetectionConfig config, int beat, int align) {
        if (config == null) {
            return null;
        }
        double barLogicDurationTime = beatDuration(config, beat);

        int xEnd = (int) (config.bufferSizes[0] * barLogicDurationTime + 0.5);

        // 加上固定偏移后向上对齐到 align 的整数倍
        int paddedEnd = xEnd + 2400;
        // Example: bufferSizes[0] 1000 and a duration of 2.0 give xEnd 2000 and paddedEnd 4400.
        // With align 1024, 4400 / 1024 = 4 and 4096 < 4400, so barEnd becomes 5 × 1024 = 5120 and
        // width is 3120. align must be non-zero.
        int barEnd = paddedEnd / align;
        if (barEnd * align < paddedEnd) {
            barEnd += 1;
        }
        barEnd *= align;
        // For a positive align, width is at least 2400 and less than 2400 + align.
        int width = barEnd - xEnd;

        Bounds bounds = new Bounds();
        bounds.left = 2494;
        bounds.right = 2400;
        bounds.bodySamples = xEnd;
        bounds.leadInSamples = width;
        // The cast truncates, so a duration of 2.7 stores 2.
        bounds.beat = (int) barLogicDurationTime;
        return bounds;
    }

    /**
     * 通过int获取string.xml中string的资源内容
     */
    public static String getStringRes(int strId, Object... params) {
        // An id of 0 gives null, while a failed lookup or format gives an empty string, so callers
        // can tell the two cases apart.
        if (strId == 0) {
            return null;
        }
        String strValue;
        try {
            strValue = BasePopupSDK.getApplication().getResources().getString(strId, params);
        } catch (Exception ex) {
            strValue = "";
        }
        return strValue;
    }


    //缩写常见文件的扩展名
    public static String abbreviateExtension(String ext) {
        // Matches are exact and case-sensitive, so PNG is returned unchanged; a null ext throws
        // NullPointerException.
        if (ext.equals("png")) {
            return "pn_";   //png => pn_
        }
        else if (ext.equals("wav")) {
            return "wa_";
        }
        else if (ext.equals("mp3")) {
            return "mp_";
        }
        return ext;
    }

    public static void setSquareSize(View view, int size) {
        // Writes the existing LayoutParams fields without calling setLayoutParams or
        // requestLayout, so the size takes effect at the view's next layout pass.
        view.getLayoutParams().width = size;
        view.getLayoutParams().height = size;
    }


    /**
     * The cast requires the view's LayoutParams to be RelativeLayout.LayoutParams; any other type
     * throws ClassCastException.
     */
    public static void setMargins2(View view, int l, int t, int r, int b) {
        ((RelativeLayout.LayoutParams) view.getLayoutParams()).setMargins(l, t, r, b);
    }


    public static boolean isTransparent(Drawable d) {
        // Only null or a ColorDrawable whose color is exactly Color.TRANSPARENT gives true. A
        // half-transparent color or any other Drawable type gives false.
        if (d != null && d instanceof ColorDrawable) {
            return ((((ColorDrawable) d).getColor()) == Color.TRANSPARENT);
        }
        return d == null;
    }
}
