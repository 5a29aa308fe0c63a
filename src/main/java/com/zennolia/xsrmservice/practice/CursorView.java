/*
 * Draws a cursor bitmap as a vertical strip that ends at a horizontal position set by the caller
 * and is inset top and bottom by a fraction of the view height. The bitmap is decoded once and
 * shared by all instances through static fields. setBallPosition steps through a list of ball
 * positions and requests a redraw.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zennolia.xsrmservice.BallPosition;
import com.zennolia.xsrmservice.R;

import java.util.ArrayList;
import java.util.List;

public class CursorView extends View {
	private double bounceUpPos = 0.0;
	
	public CursorView(Context context) {
		super(context);
		// The first view constructed decodes the shared bitmap and its source rect, and later
		// views reuse them.
		if (cursorBitmap == null) {
			cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xs_img_cursor);
			cursorRect = new Rect(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight());
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		double margin = marginRatio * getHeight();
		// The strip's right edge is bounceUpPos and its width is durMinWidth. For example, height
		// 200 gives margin 20, so bounceUpPos 300 draws into (150, 20, 300, 180).
		drawRect.set((float)(bounceUpPos - durMinWidth), (float)(0.0+margin), (float)(bounceUpPos), (float)(getHeight()-margin));
		canvas.drawBitmap(cursorBitmap, cursorRect, drawRect, paint);
	}
	
	private RectF drawRect = new RectF(0, 0, 0, 0);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public void setDurMinWidth(double durMinWidth) {
		this.durMinWidth = durMinWidth;
	}

	public void setBounceUpPos(double bounceUpPos) {
		this.bounceUpPos = bounceUpPos;
	}

	double durMinWidth = 150;
	double marginRatio = 0.1f;
	
	static Bitmap cursorBitmap;
	static Rect cursorRect;

	public void setHandMode(int handMode) {
	}

	public void setBeatPerMeasure(int beatsInUnit) {
	}
	
	/**
	 * A positive beat advances to the next ball. Running past the last ball clears currentBall, so
	 * later calls return at once. A zero or negative beat only redraws.
	 */
	public void setBallPosition(int beat) {
		if (currentBall == null) return;
		int measureNumber = currentBall.measureIndex;
		if (beat > 0) {
			ballIndex++;
			if (ballIndex == ballPositions.size()) {
				currentBall = null;
				return;
			}
			currentBall = ballPositions.get(ballIndex);
		}
		invalidate();
	}

	List<BallPosition> ballPositions = new ArrayList<BallPosition>();;
	int ballIndex = 0;
	BallPosition currentBall = null;
}
