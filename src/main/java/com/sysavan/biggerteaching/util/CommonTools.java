package com.sysavan.biggerteaching.util;

import android.content.Context;

public class CommonTools {

    /**
     * dp to pixels for the screen's density, rounded: 40 dp at density 2 gives 80.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dip2px(Context context, int dpValue) {
        return dip2px(context, (float) dpValue);
    }
}
