/*
 * Draws one score system in a child image view added to a parent layout, and moves a separate
 * indicator view to score x positions over it. applyDisplayWidth must run first, because the
 * scoreRect it sets is read by image drawing, the x mapping and the indicator size.
 * setParentLayout and addToLayout must come before setShown(true), since showing adds the image
 * child and brings noteView to the front. The image is either a FrameBuffer, turned into a cached
 * bitmap on first draw, or the piece's bitmap for this system. Doodle strokes are drawn on top
 * while the shared DrawState is dirty.
 */
package com.zennolia.xsrmservice.practice;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.doodle.DrawState;
import com.zennolia.xsrmservice.doodle.StrokeRenderer;
import com.zennolia.xsrmservice.doodle.Viewport;
import com.zennolia.xsrmservice.frame.FrameBuffer;
import com.zennolia.xsrmservice.holy.hview.StarView;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.MeasureDefaults;
import com.zennolia.xsrmservice.route.PieceData;

// one system line of the score: score image, note indicator bar and doodle overlay
public class ScoreView2 extends View {

    /**
     * Static, so one value is shared by every system view.
     */
    public static int labelTopMargin = 5;
    public static double scoreHeight = 0;
    /**
     * Multiplies noteHeadWidth for the indicator width: 10 * 1.5 + 0.5 truncates to 15 px.
     */
    public static double noteScale = 1;
    /**
     * Kept on each side only when the source image is wider than the display minus both margins.
     */
    public static int scoreMarginX = 50;
    public static int defaultWidth = 200;

	protected int system = 0; // index of this system in the score
	/**
	 * Receives systemIndex; setViewport passes it to Viewport.setWidth.
	 */
	protected int index = 0;
    protected FrameBuffer pixelImage;
    protected PieceData scoreData;
	protected Context context;
    protected Rect sourceRect = new Rect(); // score source image size
    private Rect destRect = new Rect(); // source rect of the scaled bitmap
    private Rect scoreRect = new Rect(); // rect of current system score
    public boolean currentSystem = false; // is the current review system
    float scrollTopOffset; // for scroll to current system a little margin

	SparseArray<LinkState> sprites = new SparseArray<LinkState>();
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    RelativeLayout parentLayout;

    protected View noteView; // indicator bar following the note
    private int noteHeadWidth = 10;
    private ObjectAnimator fadeAnimator;
    private StarView starView;
	/**
	 * True while the image child exists; changed only through setShown.
	 */
	boolean shown = false;
    boolean fillBackground = true;
	
	ScoreImageView imageView;

    DrawState doodleControl;
    Viewport viewport;
    int backgroundResId;
    /**
     * Shown on the indicator while a mode 1 blink runs.
     */
    int defaultBarResId = R.drawable.xs_indicator_bar_for_ai_error;

	/**
	 * Acts only on a change. Showing builds the image child; hiding recycles its cached bitmap and
	 * removes it.
	 */
	public void setShown(boolean show) {

    	if (shown != show) {
    		shown = show;
    		if (shown) {
                onLoadFinished();
    		} else { // save memory
    			if (imageView != null) {
                    if (imageView.bitmap != null) {
                        imageView.bitmap.recycle();
                    }
                    parentLayout.removeView(imageView);
                    imageView = null;
                }
    		}
    	}
	}

    /**
     * Keeps systemOffset as system, which picks the piece bitmap to draw, and systemIndex as
     * index.
     */
    public ScoreView2(Context context, int systemIndex, int systemOffset, PieceData data) {
        super(context);
        this.context = context; this.system = systemOffset; index = systemIndex;
        scoreData = data;
    }

    /**
     * With a FrameBuffer instead of piece data, the image is converted to a bitmap on the first
     * draw.
     */
    public ScoreView2(Context context, int systemIndex, int systemOffset, FrameBuffer buf) {
        super(context);
        this.context = context; this.system = systemOffset; index = systemIndex;
        pixelImage = buf;
    }

    public int getSystemOffset() { return 0; }

    public void shouldSeek(double seconds) {};

    public void addPhraseLabel(double x, String labelString){
        // overrided in derived class
    }

    /**
     * Fades noteView between alpha 1.0 and 0.3 in 400 ms legs, reversing on each repeat.
     */
    public void onProgress(final int mode) {
        // Each call cancels the previous fadeAnimator before replacing it.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        fadeAnimator = ObjectAnimator
                .ofFloat(noteView, "alpha", 1.0f, 0.3f)
                .setDuration(400);
        // Mode 1 runs three legs (1, 0.3, 1, 0.3), 1200 ms in all, then restores the normal bar.
        // Mode 2 repeats until cancelled. Other modes run one 400 ms fade with no background
        // change.
        if (mode == 1) {
            fadeAnimator.setRepeatCount(2);
        } else if (mode == 2) {
            fadeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        fadeAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mode == 1) {
                    noteView.setBackgroundResource(defaultBarResId);
                } else if (mode == 2) {
                    noteView.setBackgroundResource(backgroundResId);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mode == 1) {
                    // With no recorded indicator background, the error bar stays at the faded
                    // alpha.
                    if (backgroundResId == 0) {
                        return;
                    }
                    noteView.setBackgroundResource(backgroundResId);
                    noteView.setAlpha(0.8f);
                } else if (mode == 2) {
                    // Cancelling an Android animator also calls onAnimationEnd, so
                    // stopBlinkAnimation on a mode 2 blink lands here and restores full alpha.
                    noteView.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        fadeAnimator.start();
    }

    /**
     * The height comes from scoreRect, so the indicator is 0 px tall until setScoreRect has run;
     * applyDisplayWidth resizes it later.
     */
    public void addToLayout(RelativeLayout layout, int resId) {
        noteView = new View(context);
        noteView.setAlpha(0.8f);
        backgroundResId = resId;
        noteView.setBackgroundResource(backgroundResId);
        int noteWidth = (int) (noteHeadWidth * noteScale + 0.5);
        // The bar covers 88% of the image height, centered: a 200 px image gives a 176 px bar 12
        // px from the top.
        double viewHeight = getBackgroundHeight() * 0.88;
        double topOffset = (getBackgroundHeight() - viewHeight) / 2;
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                noteWidth, (int) viewHeight);
        params2.topMargin = (int) topOffset;//! initial offset
        layout.addView(noteView, params2);
        // Starts hidden; setNoteVisibility(true) reapplies the normal background, which a blink
        // may have changed.
        setNoteVisibility(false);
    }

    public void setNoteVisibility(boolean visible) {
        if (noteView != null) {
            if (visible) {
                noteView.setBackgroundResource(backgroundResId);
                noteView.setVisibility(View.VISIBLE);
            } else {
                noteView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Needs parentLayout and noteView set; bringToFront keeps the indicator above the image child
     * added after it.
     */
    protected void onLoadFinished(){
        imageView = new ScoreImageView(context);
        parentLayout.addView(imageView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        noteView.bringToFront();
    }

    public void setNoteX(double x) {
    }

    // record screen rect of score image and resize the note view to it
    public void applyDisplayWidth(int displayWidth) {
        setScoreRect(displayWidth);
        // align note view position to note head
        if (noteView != null) {
            int noteWidth = (int) (noteHeadWidth * noteScale + 0.5);
            double viewHeight = getBackgroundHeight() * 0.88;
            double topOffset = (getBackgroundHeight() - viewHeight) / 2;

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    noteWidth, (int) viewHeight);
            params2.topMargin = (int) topOffset;//! initial offset
            // New params replace the old ones, so leftMargin falls back to 0 until positionNote
            // runs again.
            noteView.setLayoutParams(params2);
        }
    }

    /**
     * Inverse of scoreToScreenX: with scoreRect left 50 and width 750, screen x 425 maps to 375 /
     * 0.5 = 750 plus the default offset.
     */
    public double screenToScoreX(double screenX) {
        return (screenX - scoreRect.left) / (scoreRect.width() / 1500.0)
                + MeasureDefaults.DEFAULT_SIZE.x;
    }

    public void onScoreStart() {}

    /**
     * The score spans 1500 units from MeasureDefaults.DEFAULT_SIZE.x, stretched to scoreRect's
     * width, so 300 units past the start lands 150 px right of the left edge when the width is
     * 750.
     */
    public double scoreToScreenX(double x) {
        return scoreRect.width() / 1500.0 * (x - MeasureDefaults.DEFAULT_SIZE.x) + scoreRect.left;
    }

    /**
     * Redraws the image child, which exists only while the view is shown.
     */
    public void refreshOverlay() {
        imageView.invalidate();
    }

    public void onScoreEnd() {}

    /**
     * Only leftMargin changes; the size and top offset set by addToLayout or applyDisplayWidth
     * stay.
     */
    public void positionNote(double x) {
        double thumbLeft = scoreToScreenX(x);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)noteView.getLayoutParams();
        params.leftMargin = (int) (thumbLeft + getNoteHeadOffset());
        noteView.setLayoutParams(params);
    }

    public void stopBlinkAnimation() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
    }

    public int getBackgroundHeight() {
        return scoreRect.height();
    }

    /**
     * Screen pixels per source pixel vertically: a 140 px rect over a 200 px source gives 0.7.
     */
    public float getImageYScale() {
        return (float)scoreRect.height() / sourceRect.height();
    }

    protected double getNoteHeadOffset() {
        return 0;
    }

    public RelativeLayout getParentLayout() {
        return parentLayout;
    }

    public int getScoreImageLeft() {
        return scoreRect.left;
    }

    public int getScoreImageWidth() {
        return scoreRect.width();
    }

    public float getScrollTopOffset() {
        return scrollTopOffset;
    }

    public int getSystem() {
        return system;
    }

    /**
     * When the size is unchanged and the source is immutable, Bitmap.createBitmap can return the
     * source itself, which the draw code checks before recycling.
     */
    static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / w;
        float scaleHeight = ((float) newHeight) / h;
        // scaling matrix
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return resizedBitmap;
    }

    public void setDoodleDrawingControl(DrawState control) {
        doodleControl = control;
    }

    public void setFillBackground(boolean fill) {
        this.fillBackground = fill;
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setIsCurrentSystem(boolean isCurrentSystem) {
        boolean changed = currentSystem != isCurrentSystem;
        currentSystem = isCurrentSystem;
        if (changed) invalidate();
    }

    public void setNoteInvisible(int key) {
    }

    public void setParentLayout(RelativeLayout parentLayout) {
        this.parentLayout = parentLayout;
    }

    /**
     * Never scales up. A 1000 px source on a 1200 px display fits inside the 50 px margins and is
     * centered at left 100. On an 800 px display it shrinks to 700 px at left 50, and a 200 px
     * tall source becomes 140 px.
     */
    protected void setScoreRect(int displayWidth) {
        int left;
        int width;
        if (displayWidth - 2 * scoreMarginX >= sourceRect.width()) {
            left = (displayWidth - sourceRect.width()) / 2;
            width = sourceRect.width();
        } else {
            left = scoreMarginX;
            width = displayWidth - 2 * scoreMarginX;
        }
        int top = 0;
        double h = (double) width * sourceRect.height() / sourceRect.width();
        scoreRect.set(left, top, left + width, (int) h + top);
    }

    public void setScrollTopOffset(float offset) {
        // The offset arrives in source pixels and is stored in screen pixels through the vertical
        // image scale.
        scrollTopOffset = offset * getImageYScale();
    }

    public void setStarViewControl(StarView starView) {
        this.starView = starView;
    }

    /**
     * The viewport starts at x 0 and at y equal to the given height, and takes this system's
     * scaled image height.
     */
    public void setViewport(int backgroundHeight) {
        viewport = new Viewport();
        viewport.left = 0;
        viewport.top = backgroundHeight;
        viewport.setWidth(index);
        viewport.setHeight(getBackgroundHeight());
    }

    /**
     * Maps doodle coordinates into this view for StrokeRenderer: sizes scale by the viewport
     * width, and positions shift by the viewport origin.
     */
    public class ScoreImageView extends View implements
            StrokeRenderer.CoordinateMapper
    {
        /**
         * Cached conversion of the FrameBuffer; not used for piece bitmaps.
         */
        Bitmap bitmap;

        public ScoreImageView(Context context) {super(context); }

        @Override
        public float scaleSize(float scoreSize) {
            return (float) (scoreSize * (viewport.right - viewport.left));
        }

        @Override
        public float toLocalX(float x) {
            return x - viewport.left;
        }

        @Override
        public float toLocalY(float y) {
            return y - viewport.top;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint pt = paint;
            canvas.save();

            // The white band spans the full view width over the score rows, beneath the image.
            if (fillBackground) {
                Rect rect = new Rect();
                rect.left = 0;
                rect.top = scoreRect.top;
                rect.right = rect.left + getWidth() - 1;
                rect.bottom = rect.top + scoreRect.height() - 1;
                pt.setStyle(Paint.Style.FILL);
                pt.setColor(Color.WHITE);
                canvas.drawRect(rect, pt);
            }

            // prepare bitmap
            boolean hasScore = true;
            Bitmap source = null;
            if (pixelImage != null) {
                // convert pixel image to bitmap
                if (bitmap == null)
                {
                    // Built once and cached. Each FrameBuffer value's low byte becomes the alpha
                    // channel with RGB 0, so the score shows as black at that opacity over the
                    // white fill.
                    Bitmap created = Bitmap.createBitmap(pixelImage.width, pixelImage.height, Bitmap.Config.ARGB_8888);
                    int len = pixelImage.width * pixelImage.height;
                    int[] colors = new int[len];
                    for (int i = 0; i < len; i++)
                    {
                        int gray = pixelImage.pixels[i];
                        colors[i] = (gray << 24);
                    }
                    created.setPixels(colors, 0/* offset */, pixelImage.width /* stride */, 0, 0, pixelImage.width, pixelImage.height);
                    bitmap = created;
                }

                // A bitmap that has been recycled is skipped rather than drawn.
                if (bitmap == null || bitmap.isRecycled()) {
                    hasScore = false;
                } else {
                    source = bitmap;
                }
            } else if (scoreData == null) {
                hasScore = false;
            } else {
                // Piece data holds one bitmap per system, picked by the system offset.
                source = scoreData.bitmaps.get(system);
            }

            if (hasScore) {
                // scoreRect must be non-empty here, because a bitmap cannot be created with zero
                // size. The scaled copy is rebuilt on every draw and recycled right after, unless
                // it is the source bitmap itself.
                Bitmap scaled = ScoreView2.scaleBitmap(source, scoreRect.width(), scoreRect.height());
                // destRect covers the whole scaled bitmap, so it is copied 1:1 into scoreRect.
                destRect.set(0, 0, scoreRect.width(), scoreRect.height());
                canvas.drawBitmap(scaled, destRect, scoreRect, pt);
                if (scaled != source) {
                    scaled.recycle();
                }
            }

            DrawState control = doodleControl;
            // Strokes are drawn only while the shared control is dirty, with this view mapping
            // their coordinates.
            if (control != null && control.dirty) {
                control.renderer.drawStrokes(this, canvas, control.strokes, viewport,
                        null);
            }
            canvas.restore();
        }
    }
}
