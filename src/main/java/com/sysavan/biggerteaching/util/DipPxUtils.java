/*
 * Delegates to CommonTools.dip2px for the same rounded pixel count.
 */
package com.sysavan.biggerteaching.util;

import android.content.Context;

public class DipPxUtils {

    public static int dip2px(Context context, float dpValue) {
        return CommonTools.dip2px(context, dpValue);
    }
}
