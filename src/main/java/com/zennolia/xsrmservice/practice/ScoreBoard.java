/*
 * A ScoreView2 board whose two constructors size the source rectangle from the image in use,
 * either the lesson bitmap or the frame buffer, before calling setScoreRect.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Bitmap;

import com.zennolia.xsrmservice.frame.FrameBuffer;
import com.zennolia.xsrmservice.route.PieceData;

/**
 * 显示乐谱内容的画板
 * <p/>
 */
public class ScoreBoard extends ScoreView2 {

    public ScoreBoard(Context activity, int width, int height, PieceData lesson) {
        super(activity, width, height, lesson);

        // 以图片尺寸作为源区域
        if (scoreData != null && scoreData.bitmaps != null && scoreData.bitmaps.size() > system) {
            Bitmap bitmap = scoreData.bitmaps.get(system);
            if (bitmap != null && !bitmap.isRecycled()) {
                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        }
        setScoreRect(index);
    }

    public ScoreBoard(Context activity, int width, int height, FrameBuffer frame) {
        super(activity, width, height, frame);
        if (pixelImage != null) {
            sourceRect.set(0, 0, pixelImage.width, pixelImage.height);
        }
        setScoreRect(index);
    }

}
