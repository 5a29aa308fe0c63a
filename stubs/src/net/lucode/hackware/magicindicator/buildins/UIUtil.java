// Stand-in for MagicIndicator's UIUtil (the library is not served here).
package net.lucode.hackware.magicindicator.buildins;

import android.content.Context;

/** Unit conversion helpers. */
public final class UIUtil {
    private UIUtil() {
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(Context context, double dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
