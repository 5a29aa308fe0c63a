/*
 * Draws one score system from a `SceneRenderer`, with colored practice feedback around it. Callers
 * add marks through `setPracticeMark` and `setPracticeAll`. Index 1 and 2 marks become left and
 * right band edges, index 4 and 5 become icons above the line, and the rest are whole-width bands.
 * `onDraw` paints these in layers under and over the rendered score. `getSystemOffset` grows
 * `backgroundHeight` to fit the content and sizes `noteView` to match. `setSvgScoreDrawer` must be
 * called before any method that uses `svgDrawer`; only `onDraw` guards against it being null.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.chart.SceneRenderer;
import com.zennolia.xsrmservice.route.MeasureState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.TimedMeasureState;

import java.util.ArrayList;
import java.util.List;

public class ScoreDrawView extends ScoreView2 {

	protected SceneRenderer svgDrawer;
	protected RectF iconRect;
	protected boolean lastView;
	protected Handler drawingHandler;
	/**
	 * Static, so the bitmap is decoded once and shared by every instance. `noteIconAlt` points at
	 * the same bitmap.
	 */
	protected static Bitmap noteIcon;
	protected static Bitmap noteIconAlt;
	protected static Rect noteIconRect;
	protected List<MeasureState> iconMarks;
	protected int backgroundHeight;
	/**
	 * Whole-system bands added by `setPracticeAll`; null until the first one is added.
	 */
	protected List<TimedMeasureState> practiceNotes = null;
	protected List<TimedMeasureState> leftMarks;
	protected List<TimedMeasureState> rightMarks;
	protected int highlightColor;
	
	/**
	 * Indicator width as a fraction of `RenderConfig.defaultSize`. It is shared by all instances
	 * unless a subclass overrides `getIndicatorWidthRatio`.
	 */
	public static double indicatorRatio = 0.6;
	
	public ScoreDrawView(Context context , int index, int size, PieceData piece) {
		super(context, index, size, piece);
		iconRect = new RectF(0,0,0,0);
		highlightColor = Color.rgb(221,165,0);
		if (noteIcon == null) {
			noteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.sdk_icon_kadun);
			noteIconRect = new Rect(0,0,noteIcon.getWidth(),noteIcon.getHeight());
			noteIconAlt = noteIcon;
		}
	}
	@Override
	public int getSystemOffset() {
		BoundingBox bbox1 = new BoundingBox();
		BoundingBox bbox2 = new BoundingBox();
		bbox1.reset();
		bbox2.reset();
		// The first box is `bbox2` (height `h`), used as the margin unit; `bbox1` (height `h2`)
		// positions `noteView`.
		svgDrawer.computeBounds(bbox2, bbox1);
		double h = bbox2.height();
		double h2 = bbox1.height();
		double offset = 0;
		// grow the background so the system and its margins fit
		if (h2 + h * 2 > backgroundHeight) {
			// Example: `backgroundHeight` 100, `h` 10 and `h2` 90 give 90+20 = 110 > 100, so
			// `offset` becomes 10.
			offset += h2 + h * 2 - backgroundHeight;
		}
		// Second check: `bbox1`'s bottom, shifted down by half the offset plus one margin, must
		// still fit in the enlarged background; any overflow is added to `offset`.
		if (bbox1.bottom + offset / 2 + h > backgroundHeight + offset) {
			offset += bbox1.bottom + offset / 2 + h - (backgroundHeight + offset);
		}
		double x = bbox1.top + offset / 2;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) noteView.getLayoutParams();
		lp.topMargin = (int) (x + labelTopMargin - h / 2);
		// Mutates state, so `backgroundHeight` keeps the growth for later calls and
		// `getBackgroundHeight`.
		backgroundHeight += (int) offset;
		lp.height = (int) (bbox1.height() + h);
		int w = (int) (RenderConfig.defaultSize * getIndicatorWidthRatio());
		// Clamped to at least 3 px so the indicator stays visible at very small sizes.
		if (w < 3) {
			w = 3;
		}
		lp.width = w;
		noteView.setLayoutParams(lp);
		// Scrolls the content by the same amount the background grew, keeping the drawing aligned
		// with `noteView`.
		svgDrawer.scroll(offset);
		return (int) offset;
	}

	/**
	 * Linear scan: if several marks share the `time`, the last match wins. Returns null when the
	 * list is null or has no match.
	 */
	protected TimedMeasureState findRightMarkById(long id) {
		TimedMeasureState m = null;
		if(rightMarks != null){
		int count = rightMarks.size();
		for (int i = 0; i < count; i++) {
			TimedMeasureState mark = rightMarks.get(i);
			if (mark.time == id) {
				m = mark;
			}
		}
		}
		
		return m;
	}

	@Override
	public void shouldSeek(double x) {
		svgDrawer.hideAbove(x);
	}
	public void removeMark(MeasureState mark){
		// Routes by `index` the same way `setPracticeMark` does; other index values are ignored.
		if(mark.index == 1){
			if(leftMarks != null){
				leftMarks.remove(mark);
			}
		}
		if(mark.index == 2){
			if(rightMarks != null){
				rightMarks.remove(mark);
			}
		}
		
		if(mark.index == 4 || mark.index == 5){
			if(iconMarks != null){
				iconMarks.remove(mark);
			}
		}
	}
	/**
	 * Filters in place: a copy is taken and the list is refilled with only the elements whose
	 * `phase` equals `type`, keeping their order. Elements must be `MeasureState`.
	 */
	protected void filterMarksByType(List all,int type){
		List<MeasureState> copy = new ArrayList<MeasureState>(all);
		all.clear();
		int count = copy.size();
		for (int i = 0; i < count; i++) {
			MeasureState e = copy.get(i);
			if (e.phase == type) {
				all.add(e);
			}
		}
	}
	
	/**
	 * Same last-match linear scan as `findRightMarkById`, over `leftMarks`.
	 */
	protected TimedMeasureState findLeftMarkById(long id) {
		TimedMeasureState m = null;
		if(leftMarks != null){
			int count = leftMarks.size();
			for (int i = 0; i < count; i++) {
				TimedMeasureState mark = leftMarks.get(i);
				if (mark.time == id) {
					m = mark;
				}
			}
		}
		
		return m;
	}

	@Override
	protected void onLoadFinished() {
		noteView.bringToFront();
	}

	@Override
	public void setNoteX(double x) {
		svgDrawer.hideBelow(x);
	}

	@Override
	public double screenToScoreX(double sx) {
		return sx;
	}
	@Override
	public void onScoreStart() {
		svgDrawer.setAllHidden(true);		
	}
	@Override
	public double scoreToScreenX(double sx) {
		// Screen x is score x shifted by `defaultWidth`, while `screenToScoreX` is the identity,
		// so the two are not inverses of each other.
		return defaultWidth + sx;
	}
	@Override
	public void onScoreEnd() {
		svgDrawer.setAllHidden(false);
		
	}
	@Override
	public int getBackgroundHeight() {
		return backgroundHeight;
	}
	@Override
	public float getImageYScale() {
		return 1;
	}
	protected double getIndicatorWidthRatio(){
		return indicatorRatio;
	}
	
	@Override
	protected double getNoteHeadOffset() {
		// Centers the indicator on a note: with ratio 0.6 the remaining 0.4 of `defaultSize` is
		// split, giving 0.2 × `defaultSize`.
		return RenderConfig.defaultSize * (1.0 - getIndicatorWidthRatio()) / 2;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		if (svgDrawer == null) {
			return;
		}
		// The current system gets a faint tint: `highlightColor` at alpha 30 of 255.
		if (currentSystem == true) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(highlightColor);
			paint.setAlpha(30);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.TRANSPARENT);
		}

		canvas.drawRect(0.0f, 0.0f, getWidth() + 10, getHeight() + 4, paint);
		BoundingBox lineBounds = new BoundingBox();
		BoundingBox syllBounds = new BoundingBox();
		lineBounds.reset();
		syllBounds.reset();
		svgDrawer.computeBounds(lineBounds, syllBounds);
		// Every band extends half of this height above and below the second box's top and bottom.
		double extra = lineBounds.height();
		double w = syllBounds.left;
		double top = syllBounds.top;
		double right = syllBounds.right;
		double height = syllBounds.bottom;
		if(practiceNotes != null && practiceNotes.size()>0){
			int pc = practiceNotes.size();
			for (int i = 0; i < pc; i++) {
				int color = practiceNotes.get(i).tempoIndex;
				w = syllBounds.left;
				top = syllBounds.top;
				right = syllBounds.right;
				height = syllBounds.bottom;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
				top = top - extra/2;
				height = height + extra/2;
				// Each whole-system band spans the full second-box width; with several, they
				// overlap and the last one drawn shows on top.
				canvas.drawRect((float) w, (float) top, (float) right, (float) height, paint); 
			}
		}
		if(leftMarks!=null){
			int count = leftMarks.size();
			for(int i = 0 ; i <count ; i++){
				TimedMeasureState mark = leftMarks.get(i);
				if(mark.visible){
					MeasureState mark2 = findRightMarkById(mark.time);
					// A left mark starts half its `spacing` before `startX`. It ends at its paired
					// right mark, matched by `time`, or at the system's right edge if no pair
					// exists.
					w = mark.startX  - mark.spacing/2 ;
					top = syllBounds.top -extra/2;
					right = syllBounds.right;
					height = syllBounds.bottom +extra/2;
					if(mark2 != null){
						right = mark2.startX + mark2.spacing/2;
					}
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(mark.tempoIndex);
					canvas.drawRect((float) w, (float) top, (float) right, (float) height, paint); 
				}

			}
		}
		if(rightMarks!=null){
			int count = rightMarks.size();
			for(int i = 0 ; i <count ; i++){
				TimedMeasureState mark = rightMarks.get(i);
				if(mark.visible){
					TimedMeasureState mark2 = findLeftMarkById(mark.time);
					// Right marks that have a paired left mark were already drawn by the loop
					// above. Only unpaired ones are drawn here, from the system's left edge to
					// half a `spacing` past the mark.
					if(mark2 == null){
						w = syllBounds.left;
						top = syllBounds.top -extra/2;
						right =  mark.startX + mark.spacing/2;
						height = syllBounds.bottom+extra/2;
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(mark.tempoIndex);
						canvas.drawRect((float) w, (float) top, (float) right, (float) height, paint); 						
					}

				}

			}
		}
		svgDrawer.draw(canvas, paint);
		// Requires `setDrawingHandler` to have been called when `lastView` is true. Otherwise
		// `drawingHandler` is null here.
		if(lastView){
			int type = svgDrawer.getCurrentType();
			if(type == 1 || type == 2)
			drawingHandler.sendMessage(drawingHandler.obtainMessage(18,type, 0));
		}
		if (iconMarks != null) {
			double averageNodeSize = svgDrawer.averageNodeSize();
			int iconMarkCount = iconMarks.size();
			for (int i = 0; i < iconMarkCount; i++) {
				MeasureState mark = iconMarks.get(i);
				// Example: `averageNodeSize` 10 gives a 20 px square centered on `startX` 100, so
				// x spans 90–110. With top 50 and `endX` 60, y starts at 50 and moves up 30 to 20.
				double w1 = averageNodeSize * 2;
				double x = mark.startX - w1 / 2;
				double y = syllBounds.top;
				if (mark.endX < y) {
					y = mark.endX;
				}
				y = y - w1 - w1 / 2;
				iconRect.set((float) x, (float) y, (float) (x + w1), (float) (y + w1));
				Bitmap icon = null;
				if (mark.index == 4) {
					icon = noteIcon;
				} else if (mark.index == 5) {
					icon = noteIconAlt;
				} else {
					// Only index 4 and 5 marks get an icon.
					continue;
				}
				canvas.drawBitmap(icon, noteIconRect, iconRect, paint);
			}
		}
		if (leftMarks != null) {
			int count = leftMarks.size();
			for (int i = 0; i < count; i++) {
				TimedMeasureState mark = leftMarks.get(i);
				if(mark.flagged){
					w = mark.startX;
				top = syllBounds.top -extra/2;
				right = mark.startX ;
				height = syllBounds.bottom+extra/2 ;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth((float)mark.spacing);
				paint.setColor(mark.order);
				paint.setStrokeCap(Paint.Cap.BUTT);
				// Start and end x are equal, so this is a vertical line across the band height,
				// `spacing` wide. `BUTT` caps keep it from extending past the band.
				canvas.drawLine((float) w, (float) top, (float) right, (float) height, paint);

				}
				
			}
		}
		
		
		if (rightMarks != null) {
			int count = rightMarks.size();
			for (int i = 0; i < count; i++) {
				TimedMeasureState mark = rightMarks.get(i);
				if(mark.flagged){
				w = mark.startX;
				top = syllBounds.top -extra/2;
				right = mark.startX ;
				height = syllBounds.bottom+extra/2 ;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth((float)mark.spacing);
				paint.setColor(mark.order);
				paint.setStrokeCap(Paint.Cap.BUTT);
				canvas.drawLine((float) w, (float) top, (float) right, (float) height, paint);					
				}
				

			}
		}
		
		
	}

	public void setBackgroundHeight(int height) {
		backgroundHeight = height;
	}


	public void setDrawingHandler(Handler drawingHandler) {
		this.drawingHandler = drawingHandler;
	}
	public void setLastView(boolean lastView) {
		this.lastView = lastView;
	}
	@Override
	public void setNoteInvisible(int lineIndex) {
		svgDrawer.applyFilter(lineIndex);
	}
	public void setPracticeAll(TimedMeasureState m){
		if(practiceNotes == null){
			practiceNotes = new ArrayList<TimedMeasureState>();
		}
		// Stores a new mark that copies only `phase` and `tempoIndex`. `barCount` records this
		// view's system.
		TimedMeasureState mark = new TimedMeasureState(3);
		mark.phase = m.phase;
		mark.tempoIndex = m.tempoIndex;
		mark.barCount = system;
		practiceNotes.add(mark);
	}
	public void setPracticeMark(MeasureState m){
		// Index 1 and 2 marks must actually be `TimedMeasureState`, or the cast throws
		// `ClassCastException`.
		if(m.index == 1){
			if(leftMarks == null){
				leftMarks = new ArrayList<TimedMeasureState>();
			}
			leftMarks.add((TimedMeasureState) m);
		}
		if(m.index == 2){
			if(rightMarks == null){
				rightMarks = new ArrayList<TimedMeasureState>();
			}
			rightMarks.add((TimedMeasureState) m);
		}
		if(m.index == 4 || m.index == 5){
			if(iconMarks == null){
				iconMarks = new ArrayList<MeasureState>();
			}
			iconMarks.add(m);
		}
	}
	public void setSvgScoreDrawer(SceneRenderer svgScoreDrawer) {
		svgDrawer = svgScoreDrawer;

		// Scales the renderer to this system as soon as it is attached.
		svgDrawer.scaleToScreen(system);
	}
}
