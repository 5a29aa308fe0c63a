/*
 * Draws pressed keys over a piano background image. The constructor works out an x position and a
 * bitmap for key indices in an 88-slot table, and onDraw paints the matching key image for each
 * pressed index in the drawable range. The key bitmaps are decoded once and shared by all
 * instances. Callers fill pressedKeys and invalidate; clearPressedKeys empties the list and
 * redraws.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zennolia.xsrmservice.R;

import java.util.ArrayList;
import java.util.List;

public class PianoKeyboardView extends View {

    double scale = 1;
    /**
     * There is one slot per key index. The constructor fills positions only for indices 14 to 74;
     * the rest keep (0, 0) and have no bitmap.
     */
    PointF[] keyPositions = new PointF[88];
    Bitmap[] keyBitmaps = new Bitmap[88];
    static Bitmap leftKeyBitmap, middleKeyBitmap, rightKeyBitmap, blackKeyBitmap;
    int whiteKeyWidth = 100;
    int blackKeyHeight = 50;
    float whiteKeyOffset, blackKeyOffset;
    float blackKeyHeightRatio;
    /**
     * onDraw ignores pressed indices outside firstKey to lastKey, inclusive.
     */
    int firstKey = 14;
    int lastKey = 65;
    /**
     * Holds key indices in the same numbering as keyPositions; duplicates are simply drawn twice.
     */
    List<Integer> pressedKeys = new ArrayList<>();

    public PianoKeyboardView(Activity activity, int keyboardWidth, double scale) {
        super(activity);
        for (int i=0; i<keyPositions.length; i++) {
            keyPositions[i] = new PointF();
        }
        if (leftKeyBitmap == null) {
            leftKeyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xs_img_left_key);
            middleKeyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xs_img_middle_key);
            rightKeyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xs_img_right_key);
            blackKeyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xs_img_black_key);
        }
        // Each white key is one thirty-first of the keyboard width. A width of 620 gives 20 px per
        // white key, and the line below gives black keys about 13.8 px.
        whiteKeyOffset = (float)(keyboardWidth/31.0);
        this.scale = scale;
        setBackgroundResource(R.drawable.xs_img_piano);
        float in1 = (float)(whiteKeyWidth*this.scale);
        blackKeyOffset = (float)(whiteKeyOffset*0.6904761904761905);
        float in3 = (float)(blackKeyHeight*this.scale);
        float in4 = 0.5426357f;
        blackKeyHeightRatio = in4;
        // These are the white key indices of one octave, offset from 12*octave. Octave 0 gives 15,
        // 17, 19, 20, 22, 24 and 26, and octave 4 ends at 74.
        int offset0[] = {15, 17, 19, 20, 22, 24, 26};
        Bitmap[] octaveKeys = {leftKeyBitmap, middleKeyBitmap, rightKeyBitmap, leftKeyBitmap, middleKeyBitmap, middleKeyBitmap, rightKeyBitmap};
        // Index 14 is the starting point at x 0. It gets no bitmap, so pressing it draws nothing.
        int idx = 14;
        keyPositions[idx].x = 0.0f;
        keyPositions[idx].y = in1*1;
        for (int octave=0; octave<5; octave++) {
            for (int i=0; i<offset0.length; i++) {
                int idx2 = 12*octave + offset0[i];
                // Each white key sits one white width to the right of the previous white key.
                keyPositions[idx2].x = keyPositions[idx].x + whiteKeyOffset;
                keyPositions[idx2].y = in1;
                keyBitmaps[idx2] = octaveKeys[i];
                // a whole tone between two white keys leaves room for a black key
                if (idx2 - idx == 2) {
                    // The black key starts at the lower white key's x plus blackKeyOffset. For
                    // example, after white 15 and 17, key 16 is placed at x(15) plus about 0.69 of
                    // a white width.
                    keyPositions[idx+1].x = keyPositions[idx].x + blackKeyOffset;
                    keyPositions[idx+1].y = in3;
                    keyBitmaps[idx+1] = blackKeyBitmap;
                }
                idx = idx2;
            }
        }
    }

    public void clearPressedKeys() {
        pressedKeys.clear();
        invalidate();
    }

    private RectF dstRect = new RectF(0, 0, 0, 0);
    private Rect srcRect = new Rect(0, 0, 0, 0);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i=0; i<pressedKeys.size(); i++) {
            int keyIndex = pressedKeys.get(i);
            // Indices outside the drawable range, and indices with no bitmap such as 14, are
            // skipped.
            if (keyIndex < firstKey || keyIndex > lastKey) continue;
            Bitmap bitmap = keyBitmaps[keyIndex];
            if (bitmap == null) continue;
            float left = keyPositions[keyIndex].x;
            float right = left + whiteKeyOffset;
            float bottom = 0.0f + getHeight();
            // Black keys are recognised by their bitmap. They are drawn narrower and only over the
            // top part of the view: a height of 200 ends them at about 108.5.
            if (bitmap == blackKeyBitmap) {
                right = left + blackKeyOffset;
                bottom = 0.0f + getHeight()*blackKeyHeightRatio;
            }
            // The whole source bitmap is scaled into the key's destination rect.
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            dstRect.set(left, 0.0f, right, bottom);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }

}
