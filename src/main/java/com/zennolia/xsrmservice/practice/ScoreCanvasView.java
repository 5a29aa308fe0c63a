/*
 * Draws one system of the score in layers, each painted over the last: doodle strokes, a
 * background tint, colored tempo bands from the practice notes and the left and right marks, the
 * score itself shifted right by ScoreView2.defaultWidth, note icons and flagged vertical lines. It
 * also serves as the coordinate mapper that StrokeRenderer uses, converting positions between
 * score space and the viewport. The marks, viewport, paint and svgDrawer come from ScoreDrawView,
 * and nothing is drawn until svgDrawer is set.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.doodle.DoodleStroke;
import com.zennolia.xsrmservice.doodle.DrawState;
import com.zennolia.xsrmservice.doodle.StrokeRenderer;
import com.zennolia.xsrmservice.doodle.Viewport;
import com.zennolia.xsrmservice.route.MeasureState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.TimedMeasureState;

import java.util.List;

public class ScoreCanvasView extends ScoreDrawView
  implements StrokeRenderer.CoordinateMapper
{
  @Override
  public double screenToScoreX(double paramDouble)
  {
    // Undoes the defaultWidth shift that onDraw applies before drawing the score, so an x on
    // screen maps to an x on the score.
    return paramDouble - ScoreView2.defaultWidth;
  }

  @Override
  public float scaleSize(float paramFloat)
  {
    Viewport localViewport = this.viewport;
    // Scales a size by the viewport's width: a viewport spanning 0.2 to 0.7 turns 100 into 50.
    return (float)((double)paramFloat * (localViewport.right - localViewport.left));
  }

  @Override
  public float toLocalX(float paramFloat)
  {
    // Shifts a point so it is measured from the viewport's left edge (and from its top edge in
    // toLocalY): x 150 with left 100 gives 50.
    return paramFloat - this.viewport.left;
  }

  @Override
  public float toLocalY(float paramFloat)
  {
    return paramFloat - this.viewport.top;
  }

  public ScoreCanvasView(Context paramContext, int paramInt1, int paramInt2, PieceData paramPieceData)
  {
    super(paramContext, paramInt1, paramInt2, paramPieceData);
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    // Until the shared svgDrawer exists, nothing is drawn, not even the background.
    if (svgDrawer == null)
      return;
    // The save and restore keep any canvas state the stroke renderer changes from affecting the
    // layers drawn after it. Strokes are drawn only while the doodle state is marked dirty.
    paramCanvas.save();
    DrawState localDrawState = this.doodleControl;
    if ((localDrawState != null) && (localDrawState.dirty))
    {
      List<DoodleStroke> localList1 = localDrawState.strokes;
      localDrawState.renderer.drawStrokes(this, paramCanvas, localList1, this.viewport, null);
    }
    paramCanvas.restore();
    // The current system is tinted with the highlight color at alpha 30 out of 255, and other
    // systems are filled with color 0, which is fully transparent. setAlpha has to follow
    // setColor, because setColor replaces the alpha.
    if (this.currentSystem)
    {
      this.paint.setStyle(Paint.Style.FILL);
      this.paint.setColor(this.highlightColor);
      this.paint.setAlpha(30);
    }
    else
    {
      this.paint.setStyle(Paint.Style.FILL);
      this.paint.setColor(0);
    }
    // The fill extends 10 px beyond the view's width and 4 px beyond its height.
    paramCanvas.drawRect(0.0F, 0.0F, 10 + getWidth(), 4 + getHeight(), this.paint);
    BoundingBox localBoundingBox1 = new BoundingBox();
    BoundingBox localBoundingBox2 = new BoundingBox();
    localBoundingBox1.reset();
    localBoundingBox2.reset();
    // box1 supplies the staff's edges and box2 supplies only its height. Every band and line below
    // reaches half that height above the top and below the bottom: top 100, bottom 200 and height
    // 40 give 80 to 220.
    svgDrawer.computeBounds(localBoundingBox2, localBoundingBox1);
    double d3 = localBoundingBox2.height();
    // Each practice note fills the full staff width in its tempoIndex color, and every note uses
    // the same rectangle.
    if ((this.practiceNotes != null) && (this.practiceNotes.size() > 0))
    {
      int i8 = this.practiceNotes.size();
      for (int i9 = 0; i9 < i8; i9++)
      {
        int i10 = this.practiceNotes.get(i9).tempoIndex;
        double d6 = localBoundingBox1.left;
        double d7 = localBoundingBox1.top;
        double d8 = d3 / 2.0D;
        double d9 = localBoundingBox1.right;
        double d10 = localBoundingBox1.bottom + d8;
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(i10);
        paramCanvas.drawRect((float)d6, (float)(d7 - d8), (float)d9, (float)d10, this.paint);
      }
    }
    if (this.leftMarks != null)
    {
      int i5 = this.leftMarks.size();
      for (int i6 = 0; i6 < i5; i6++)
      {
        TimedMeasureState localTimedMeasureState4 = this.leftMarks.get(i6);
        if (localTimedMeasureState4.visible)
        {
          MeasureState localMeasureState4 = findRightMarkById(localTimedMeasureState4.time);
          // A visible left mark's band starts half a spacing before the mark: startX 300 with
          // spacing 20 starts at 290.
          double d4 = localTimedMeasureState4.startX - localTimedMeasureState4.spacing / 2.0D;
          double d1 = localBoundingBox1.top;
          double d2 = d3 / 2.0D;
          double d6 = d1 - d2;
          double d5 = localBoundingBox1.right;
          double d7 = localBoundingBox1.bottom + d2;
          // The band runs to the matching right mark when there is one
          if (localMeasureState4 != null)
            d5 = localMeasureState4.startX + localMeasureState4.spacing / 2.0D;
          this.paint.setStyle(Paint.Style.FILL);
          this.paint.setColor(localTimedMeasureState4.tempoIndex);
          paramCanvas.drawRect((float)d4, (float)d6, (float)d5, (float)d7, this.paint);
        }
      }
    }
    if (this.rightMarks != null)
    {
      int i2 = this.rightMarks.size();
      for (int i3 = 0; i3 < i2; i3++)
      {
        TimedMeasureState localTimedMeasureState3 = this.rightMarks.get(i3);
        // A visible right mark with no left partner gets a band from the staff's left edge to half
        // a spacing past its own x.
        if ((localTimedMeasureState3.visible) && (findLeftMarkById(localTimedMeasureState3.time) == null))
        {
          double d1 = localBoundingBox1.left;
          double d2 = localBoundingBox1.top;
          double d4 = d3 / 2.0D;
          double d5 = localTimedMeasureState3.startX + localTimedMeasureState3.spacing / 2.0D;
          double d6 = localBoundingBox1.bottom + d4;
          this.paint.setStyle(Paint.Style.FILL);
          this.paint.setColor(localTimedMeasureState3.tempoIndex);
          paramCanvas.drawRect((float)d1, (float)(d2 - d4), (float)d5, (float)d6, this.paint);
        }
      }
    }
    // Everything above was drawn in unshifted view coordinates. The score, the icons and the flag
    // lines below are drawn shifted right by defaultWidth.
    paramCanvas.translate(ScoreView2.defaultWidth, 0.0F);
    svgDrawer.draw(paramCanvas, this.paint);
    // On the last view, a current type of 1 or 2 is posted to drawingHandler as message 18 with
    // the type in arg1, and this happens on every draw.
    if (this.lastView)
    {
      int i1 = svgDrawer.getCurrentType();
      if ((i1 == 1) || (i1 == 2))
      {
        Handler localHandler = this.drawingHandler;
        localHandler.sendMessage(localHandler.obtainMessage(18, i1, 0));
      }
    }
    if (this.iconMarks != null)
    {
      double d1 = svgDrawer.averageNodeSize();
      int k = this.iconMarks.size();
      for (int j = 0; j < k; j++)
      {
        MeasureState localMeasureState1 = this.iconMarks.get(j);
        // Each icon is a square twice the average node size, centered on startX. With node size
        // 10, startX 100, top 50 and endX 60, the rectangle is from (90,20) to (110,40).
        double d2 = d1 * 2.0D;
        double d9 = localMeasureState1.startX;
        double d4 = d2 / 2.0D;
        double d5 = d9 - d4;
        double d6 = localBoundingBox1.top;
        double d7 = localMeasureState1.endX;
        if (d7 < d6)
          d6 = d7;
        // Icon sits just above the staff top or the mark's end, whichever is higher
        double d8 = d6 - d2 - d4;
        this.iconRect.set((float)d5, (float)d8, (float)(d5 + d2), (float)(d8 + d2));
        // Index 4 draws noteIcon, index 5 draws noteIconAlt, and any other index is skipped.
        int i4 = localMeasureState1.index;
        Bitmap localBitmap1;
        if (i4 == 4)
        {
          localBitmap1 = noteIcon;
        }
        else
        {
          if (i4 != 5)
            continue;
          localBitmap1 = noteIconAlt;
        }
        paramCanvas.drawBitmap(localBitmap1, noteIconRect, this.iconRect, this.paint);
      }
    }
    // Flagged marks on both sides get a vertical line at their x, with stroke width equal to the
    // spacing and color taken from order. Butt caps make each line end exactly at the band's
    // vertical limits.
    if (this.leftMarks != null)
    {
      int m = this.leftMarks.size();
      for (int n = 0; n < m; n++)
      {
        TimedMeasureState localTimedMeasureState3 = this.leftMarks.get(n);
        if (localTimedMeasureState3.flagged)
        {
          double d4 = localTimedMeasureState3.startX;
          double d1 = localBoundingBox1.top;
          double d2 = d3 / 2.0D;
          double d5 = localBoundingBox1.bottom + d2;
          this.paint.setStyle(Paint.Style.STROKE);
          this.paint.setStrokeWidth((float)localTimedMeasureState3.spacing);
          this.paint.setColor(localTimedMeasureState3.order);
          this.paint.setStrokeCap(Paint.Cap.BUTT);
          paramCanvas.drawLine((float)d4, (float)(d1 - d2), (float)d4, (float)d5, this.paint);
        }
      }
    }
    if (this.rightMarks != null)
    {
      int i4 = this.rightMarks.size();
      for (int i5 = 0; i5 < i4; i5++)
      {
        TimedMeasureState localTimedMeasureState2 = this.rightMarks.get(i5);
        if (localTimedMeasureState2.flagged)
        {
          double d4 = localTimedMeasureState2.startX;
          double d1 = localBoundingBox1.top;
          double d2 = d3 / 2.0D;
          double d5 = localBoundingBox1.bottom + d2;
          this.paint.setStyle(Paint.Style.STROKE);
          this.paint.setStrokeWidth((float)localTimedMeasureState2.spacing);
          this.paint.setColor(localTimedMeasureState2.order);
          this.paint.setStrokeCap(Paint.Cap.BUTT);
          paramCanvas.drawLine((float)d4, (float)(d1 - d2), (float)d4, (float)d5, this.paint);
        }
      }
    }
  }

  @Override
  public void refreshOverlay()
  {
    // Redrawing is the whole refresh: the overlay shows its new state on the next onDraw.
    invalidate();
  }
}
