/*
 * Draws a short wavy stroke that previews the pen chosen from the doodle palette. The setters
 * store the indices wrapped by the palette array lengths, and each onDraw reads the width and
 * color through them, building the wave into one reused Path.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.zennolia.xsrmservice.doodle.DoodlePalette;

public class PenPreviewView extends View
{
	Paint paint = new Paint();
	Path path = new Path();
	int penColorIndex = 0;
	int penWidthIndex = 0;
	
	public PenPreviewView(Context context)
	{
		super(context);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path p = path;
		// draw a wave
		float x0 = getWidth() * 38f / 160f;
		float y0 = getHeight() * 120f / 160f;
		p.moveTo(x0, y0);
		paint.setStrokeWidth(DoodlePalette.PEN_WIDTHS[this.penWidthIndex]);
		paint.setStyle(Paint.Style.STROKE);
		// The wave spans 75/160 of the view width, rounded, so a 320 px wide view gets 150 points.
		int baseWidth = (int) (getWidth() * 75.0 / 160.0 + .5);
		float x = x0, y = y0;
		for (int i = 1; i < baseWidth; i++)
		{
			// The amplitude is 2 px, and a full sine period takes about 31 px.
			double wave = Math.sin(i / 5.0) * 2;
			float x1 = x0 + i;
			float y1 = (float)(y0 + wave);
			// Each step curves to the midpoint of the previous and new sample, with the previous
			// sample as control, which smooths the samples into one stroke.
			p.quadTo(x, y, (x + x1)/2, (y + y1)/2);
			x = x1;
			y = y1;
		}
		paint.setColor(DoodlePalette.COLORS[penColorIndex]);
		canvas.drawPath(p, paint);
		// Clearing the path keeps the next draw from appending to this wave.
		p.reset();
	}
	
	public void setPenColorIndex(int colorIndex)
    {
		penColorIndex = colorIndex % DoodlePalette.COLORS.length;
	}
	
	public void setPenWidthIndex(int widthIndex)
	{
		penWidthIndex = widthIndex % DoodlePalette.PEN_WIDTHS.length;
	}
}
