package com.zennolia.xsrmservice.doodle;

import android.content.Context;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The callback a small board (DoodleToolbar) is handed by the layout that hosts it, and the display
 * helpers of the doodle layers.
 */
public class DoodleCallbacks {

    public interface DoodleCallback {
    }

    public static class DisplayUtils {

        public static DisplayMetrics getDisplayMetrics(Context context) {
            return context.getResources().getDisplayMetrics();
        }

        /**
         * One matrix per display rotation (Surface.ROTATION_0 to ROTATION_270), each mapping a
         * point of the rotated screen back to the screen's natural orientation.
         */
        public static Matrix[] createRotationMatrices(WindowManager windowManager) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            boolean turned = rotation == 1 || rotation == 3;
            float width = turned ? metrics.heightPixels : metrics.widthPixels;
            float height = turned ? metrics.widthPixels : metrics.heightPixels;
            float[][] offsets = {{0, 0}, {0, height}, {width, height}, {width, 0}};
            Matrix[] matrices = new Matrix[4];
            for (int i = 0; i < 4; i++) {
                matrices[i] = new Matrix();
                matrices[i].setRotate(-90 * i);
                matrices[i].postTranslate(offsets[i][0], offsets[i][1]);
            }
            return matrices;
        }

        public static Matrix[] createViewRotationMatrices(WindowManager windowManager) {
            return createRotationMatrices(windowManager);
        }
    }
}
