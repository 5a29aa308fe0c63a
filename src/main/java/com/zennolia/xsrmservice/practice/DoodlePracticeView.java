/*
 * Builds and re-lays-out a vertical stack of score canvases for doodle practice, and loads saved
 * doodle strokes onto them. loadScoreImages reads the layout assets and the piece's svg, creates
 * an optional first staff view plus one ScoreCanvasView per system page, sizes each from
 * ChartLayout ratios against the usable width, and records each system's top offset in systemTops.
 * relayout repeats the same sizing on the views already built, and canSelectSystem shifts those
 * tops when systems grow. loadDoodles parses a JSON doodle file with Gson and shifts every point
 * by the first system's image left edge. The static RenderConfig, ScoreStats and ScoreView2 fields
 * are shared by all of these steps.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zennolia.xsrmservice.doodle.DoodleStroke;
import com.zennolia.xsrmservice.doodle.DrawState;
import com.zennolia.xsrmservice.holy.hview.StarView;
import com.zennolia.xsrmservice.chart.ChartLayout;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.chart.ScoreStats;
import com.zennolia.xsrmservice.chart.SceneRenderer;
import com.zennolia.xsrmservice.json.DoodleAction;
import com.zennolia.xsrmservice.json.DoodleData;
import com.zennolia.xsrmservice.json.DoodlePoint;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.route.LinkState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DoodlePracticeView extends PracticeScoreView {

    @Override
    protected void loadScoreImages()
    {

        // The lists are replaced before the activity check, so an early return still leaves empty,
        // non-null lists behind.
        this.allNotes = new ArrayList<LinkState>();
        this.systemViews = new ArrayList<ScoreView2>();
        this.visibleNotes = new ArrayList<LinkState>();

        Activity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }

        updateScoreMargin();

        // Layout assets are read first because ScoreStats takes its static bar entries from them
        // and computes spacings before any renderer is created.
        this.layoutDocument.loadFromAssets(activity.getAssets(), "ns");
        ScoreStats.bars = this.layoutDocument.getPathEntries();
        ScoreStats.computeSpacings();

        String filePath =this.getBookFolder();
        // The svg path is the book folder plus the piece id, e.g. pieceId 12 gives
        // "<folder>/12.svg".
        String fileName = String.format("%d.svg", this.pieceId);
        String fullName = filePath + "/" + fileName;
        this.piece.clearNotes();
        this.scoreDocument.setLayout(this.piece);
        this.scoreDocument.setScaleEnabled(false);
        this.svgLoaded = this.scoreDocument.loadFromFile(fullName);
        if (this.svgLoaded)
        {

            // With ornaments, jumps or marks, visibleNotes gets its own empty list; otherwise it
            // is the same list object as allNotes, so filling allNotes later also fills
            // visibleNotes.
            this.visibleNotes = this.piece.hasOrnaments || this.piece.jumpList != null || this.piece.markList != null
                    ? new ArrayList<LinkState>() : this.allNotes;

            // Both ratios are zeroed so that the baseScale formula below reduces to the plain
            // average: pivotRatio * maxScale + 1 becomes 1.
            RenderConfig.edgeRatio = 0.0;
            RenderConfig.pivotRatio = 0.0;

            ChartLayout layout = new ChartLayout();
            layout.setDataSets(this.scoreDocument.getPrimaryStaves(),
                    this.scoreDocument.getUpStaves(),
                    this.scoreDocument.getDownStaves());

            // The usable width leaves a defaultWidth margin on each side, e.g. viewWidth 1080 and
            // defaultWidth 50 give 980.
            double staffWidth = this.viewWidth - ScoreView2.defaultWidth * 2;
            int size = this.piece.systemPages.size();
            // systemTops is written at index systemId, a key of systemPages, so every key must
            // stay below size + 1.
            this.systemTops = new int[size + 1];
            int top = 0;

            // calculateDefault gives the height-to-width ratio of the optional first staff; a
            // ratio of zero or less means no first staff view is built.
            double ratio = layout.calculateDefault((Set) null);
            double ratioSum = 0.0;
            if (ratio > 0.0) {
                // Rounded to the nearest pixel, e.g. ratio 0.25 with width 980 gives (int)(245.0 +
                // 0.5) = 245.
                int staffHeight = (int) (staffWidth * ratio + 0.5);
                layout.initTransform((int) staffWidth, staffHeight, 0, 0, true);
                SceneRenderer drawer = layout.createRenderer(this.scoreDrawer);

                // Built with system id 0 and kept in firstStaffView only, not in systemViews, so
                // loops over systemViews skip it.
                ScoreCanvasView view = new ScoreCanvasView(activity, this.viewWidth, 0, this.piece);
                this.firstStaffView = view;
                view.setSvgScoreDrawer(drawer);
                view.setFillBackground(false);
                view.setDoodleDrawingControl(this.doodleControl);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout2 = new RelativeLayout(activity);
                // Freshly created LayoutParams have zero margins, so the background height here
                // equals staffHeight.
                view.setBackgroundHeight(staffHeight - params.topMargin - params.bottomMargin);
                layout2.addView(view, params);
                this.pageContainer.addView(layout2, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, staffHeight));
                view.setParentLayout(layout2);
                view.addToLayout(layout2, this.indicatorColorResId);
                // Each view's viewport is the running top offset, which stacks the views without
                // overlap.
                view.setViewport(top);
                top += staffHeight;
            }
            else
            {
                this.firstStaffView = null;
            }

            // Systems are visited in systemPages index order; position i in systemViews matches
            // this order, which relayout and canSelectSystem rely on.
            for (int index = 0; index < size; ++index)
            {

                final int systemId = this.piece.systemPages.keyAt(index);
                SystemPageMapJson systemJson = this.piece.systemPages.valueAt(index);
                int voiceCount = this.piece.countRepeats(systemJson.s, systemJson.p);
                // The height is the calculateScale ratio times the usable width, rounded; the
                // count from countRepeats is one of its inputs.
                int staffHeight = (int) (layout.calculateScale(systemJson.p, voiceCount, null) * staffWidth + 0.5);
                // initTransform's return values are summed and then averaged over the systems for
                // RenderConfig.baseScale.
                ratioSum += layout.initTransform((int) staffWidth, staffHeight, 0, 0, true);
                SceneRenderer drawer = layout.createRenderer(this.scoreDrawer);
                ScoreCanvasView canvasView = new ScoreCanvasView(activity, this.viewWidth, systemId, this.piece);
                canvasView.setSvgScoreDrawer(drawer);
                canvasView.setFillBackground(false);
                canvasView.setDoodleDrawingControl(doodleControl);

                this.systemViews.add(canvasView);
                RelativeLayout systemLayout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                canvasView.setBackgroundHeight(staffHeight);
                systemLayout.addView(canvasView, params);

                //StarView specific
                if(openStarAnimator){
                    StarView starView = new StarView(systemLayout);
                    canvasView.setStarViewControl(starView);
                }

                this.pageContainer.addView(systemLayout,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, staffHeight));
                canvasView.setParentLayout(systemLayout);
                canvasView.addToLayout(systemLayout, indicatorColorResId);
                // The top is stored by system id so that canSelectSystem can later shift it.
                this.systemTops[systemId] = top;
                canvasView.setViewport(top);
                top += staffHeight;
                // The touch listener is attached only when the board is clickable; otherwise the
                // canvas gets none here.
                if (boardClickable)
                {
                    canvasView.setOnTouchListener(touchListener);
                }
            }

            List<ScoreView2> systems = this.systemViews;
            // Requires at least one system page. The last system view gets the drawing handler and
            // is flagged as last, and the cast requires ScoreCanvasView to be a ScoreDrawView.
            ScoreDrawView lastView = (ScoreDrawView)systems.get(systems.size() - 1);
            lastView.setDrawingHandler(this.drawingHandler);
            lastView.setLastView(true);
            ratioSum /= size;
            // With pivotRatio zeroed, baseScale is just the mean, e.g. transforms of 1.2 and 0.8
            // average to 1.0, and 1.0 * (0 * maxScale + 1) = 1.0.
            RenderConfig.baseScale = ratioSum * (RenderConfig.pivotRatio * RenderConfig.maxScale  + 1.0);
            // Fires the scroll handler once at position 0, so it runs before any real scroll
            // happens.
            this.onScrollChanged3(this.scrollView, 0, 0, 0, 0);
            // Flagged pieces use collectNotes and others use collectNotesChecked. Either failure
            // reports an error naming bookId-pieceId with type "json", then returns. With no
            // delegate a failure passes silently, because the onLoadFinished step below also needs
            // the delegate.
            if(this.piece.isFlagged())
            {
                if(!this.collectNotes(this.piece.handMode, this.allNotes))
                {
                    ScoreView.ScoreListener errorListener = this.delegate;
                    if(errorListener != null)
                    {
                        errorListener.onError2(
                                (new StringBuilder()).append("无法处理相关资源：")
                                        .append(this.bookId)
                                        .append("-")
                                        .append(this.pieceId)
                                        .toString(), "json", "");
                        return;
                    }
                }
            }else if(!this.collectNotesChecked(this.piece.handMode, this.allNotes)) {
                ScoreView.ScoreListener errorListener = this.delegate;
                if(errorListener != null) {
                    errorListener.onError2((new StringBuilder()).append("无法处理相关资源：").append(this.bookId).append("-").append(this.pieceId).toString(), "json", "");
                    return;
                }
            }
            // Reached when note collection succeeded, or when there is no delegate to tell about a
            // failure.
            ScoreView.ScoreListener listener = this.delegate;
            if(listener != null) {
                listener.onLoadFinished();
            }
        }
        else
        {
            // An unreadable svg is reported through onDownloadFailed, and no views are built.
            this.onDownloadFailed("无法读取相关资源", "svg", "");
        }

    }

    public DoodlePracticeView(Activity activity, RelativeLayout container, int display, int scrolllayoutInfo, int mode) {
        super(activity, container, display, scrolllayoutInfo, mode);
    }

    @Override
    protected ScoreView2 createScoreView(Context context, int systemId)
    {
        return new ScoreCanvasView(context, this.viewWidth, systemId, piece);
    }

    @Override
    public void relayout(RelativeLayout layout, LayoutInfo layoutInfo)
    {
        // Does nothing until the svg has loaded, because it reuses the views that loadScoreImages
        // built.
        if(!this.svgLoaded)
            return;

        super.relayout(layout,layoutInfo);
        // Cleared after the base relayout; canSelectSystem returns this flag.
        this.needsLayout = false;

        RenderConfig.edgeRatio = 0.0;
        RenderConfig.pivotRatio = 0.0;

        // The margin is a tenth of baseSize, capped at 50 when orientation is 1, e.g. baseSize 800
        // gives 80, then 50 in that orientation.
        ScoreView2.defaultWidth = (int)(layoutInfo.baseSize/10.0);
        if(this.orientation == 1 && ScoreView2.defaultWidth > 50)
        {
            ScoreView2.defaultWidth = 50;
        }

        ChartLayout layout1 = new ChartLayout();
        layout1.setDataSets(this.scoreDocument.getPrimaryStaves(),
                this.scoreDocument.getUpStaves(),
                this.scoreDocument.getDownStaves());

        double staffWidth = (double)(this.viewWidth - 2 * ScoreView2.defaultWidth);
        double ratio = layout1.calculateDefault((Set)null);
        int batchCount;
        double ratioSum = 0.0;
        if(ratio > 0.0D) {
            // Unlike loadScoreImages, heights here are truncated without the +0.5, and the first
            // block adds labelTopMargin, e.g. ratio 0.25 and width 980 give 245, and with a
            // labelTopMargin of 20 the block is 265 high.
            batchCount = (int)(ratio * staffWidth);
            int top = batchCount + ScoreView2.labelTopMargin;
            layout1.initTransform((int)staffWidth, batchCount, 0, 0, true);
            SceneRenderer item = layout1.createRenderer(this.scoreDrawer);
            // Relies on firstStaffView having been built, which happens when loadScoreImages saw a
            // positive ratio from the same staves.
            ScoreDrawView firstView = this.firstStaffView;
            firstView.setSvgScoreDrawer(item);
            firstView.setFillBackground(false);
            firstView.setDoodleDrawingControl(this.doodleControl);
            RelativeLayout.LayoutParams firstParams = (RelativeLayout.LayoutParams)firstView.getLayoutParams();
            firstView.setBackgroundHeight(top - firstParams.topMargin - firstParams.bottomMargin);
            firstView.getParentLayout().setLayoutParams(new LinearLayout.LayoutParams(-1, top));
            firstView.setViewport(0);
            // From here on batchCount is the running top offset, not the first staff height.
            batchCount = 0 + top;
        } else {
            this.firstStaffView = null;
            batchCount = 0;
        }

        int systemCount = this.piece.systemPages.size();
        double scaleSum = 0.0D;

        // Reuses systemViews by position i, in the same order in which loadScoreImages created
        // them.
        for(int i = 0; i < systemCount; ++i) {
            int systemId = this.piece.systemPages.keyAt(i);
            SystemPageMapJson systemJson = this.piece.systemPages.valueAt(i);
            int voiceCount = this.piece.countRepeats(systemJson.s, systemJson.p);
            int staffHeight = (int)(layout1.calculateScale(systemJson.p, voiceCount, null) * staffWidth);
            scaleSum += layout1.initTransform((int)staffWidth, staffHeight, 0, 0, true);
            SceneRenderer  item1 = layout1.createRenderer(this.scoreDrawer);
            ScoreDrawView drawer = (ScoreDrawView)this.systemViews.get(i);
            drawer.setSvgScoreDrawer(item1);
            drawer.setFillBackground(false);
            drawer.setDoodleDrawingControl(this.doodleControl);
            RelativeLayout.LayoutParams drawerParams = (RelativeLayout.LayoutParams)drawer.getLayoutParams();
            // Here the margins are read from the view's current params and subtracted.
            drawer.setBackgroundHeight(staffHeight - drawerParams.topMargin - drawerParams.bottomMargin);
            drawer.getParentLayout().setLayoutParams(new LinearLayout.LayoutParams(-1, staffHeight));
            drawer.setViewport(batchCount);
            this.systemTops[systemId] = batchCount;
            batchCount += staffHeight;
        }

        ratioSum = scaleSum / (double)systemCount;
        RenderConfig.baseScale = ratioSum * (RenderConfig.pivotRatio * RenderConfig.maxScale + 1.0);
        // Resets the drawer scale to 1; canSelectSystem later sets it to 2 or 3.
        this.scoreDrawer.scale = 1;
        this.viewportState.viewport.left = 0.0F;
        this.viewportState.viewport.top = 0.0F;
        this.viewportState.viewport.setWidth((float)staffWidth);
        // The viewport spans the staff width and the full stacked height, e.g. a 265 first block
        // plus two 245 systems gives 755.
        this.viewportState.viewport.setHeight(batchCount);
        this.invalidateAllSystems();

    }

    @Override
    public boolean loadDoodles(String file)
    {
        // Returns false before any views exist, since point x offsets come from the first system
        // view.
        if(systemViews.size() == 0)
        {
            return false;
        }
        File f = new File(file);
        if(!f.exists())
            return false;

        DoodleData doodleData;
        try {

            InputStream inputStream = new FileInputStream(file);
            byte[] buffer;
            try {
                // The whole file goes into one buffer and is decoded with the platform default
                // charset.
                int size = inputStream.available();
                buffer = new byte[size];
                inputStream.read(buffer);
            } finally {
                inputStream.close();
            }
            String string = new String(buffer);
            Gson gson = new GsonBuilder().create();
            doodleData = (DoodleData)gson.fromJson(string, DoodleData.class);

        } catch(IOException | JsonParseException e){
            e.printStackTrace();
            return false;
        }

        if(doodleData != null)
        {
            // A file with an empty action list counts as loaded and leaves the doodle layout
            // unchanged.
            if(doodleData.da.size() == 0)
            {
                return true;
            }

            // Stored x values are relative to the score image's left edge, so each is shifted by
            // the first system's image left while y is kept as is, e.g. left 50 and point x 120
            // give 170.
            int estimiteBaseX = systemViews.get(0).getScoreImageLeft();
            ArrayList<DoodleStroke> strokes = new ArrayList<>();
            List<DoodleAction> das = doodleData.da;

            int actionCount = das.size();
            for(int i = 0; i < actionCount; ++i)
            {
                DoodleAction action = das.get(i);
                // Each stroke takes its type, color, pen and width from the action's t, p, pc and
                // pw fields.
                DoodleStroke.StrokeBuilder builder = new DoodleStroke.StrokeBuilder(action.t)
                        .setColor(action.p).setPen(action.pc).setStrokeWidth(action.pw);
                int pl_l = action.pl.size();
                for(int j = 0; j < pl_l; ++j)
                {
                    DoodlePoint point = action.pl.get(j);
                    float x = 1.0F*(float)estimiteBaseX + (float)point.x;
                    float y = 1.0F*(float)point.y;
                    // point.i is passed through unchanged with each shifted point.
                    builder.addPoint(point.i, x, y);
                }
                strokes.add(builder.build());
            }
            // All strokes are stored in doodle slot 0 along with the file's ss value, replacing
            // that slot's content.
            doodleLayout.setStrokes(0, strokes, doodleData.ss);
            return true;
        }

        return false;
    }

    @Override
    public void setDoodleMode(boolean visible)
    {
        // Shares slot 0's strokes with the drawing state, then sets its dirty flag from visible
        // and redraws every system.
        this.doodleControl.strokes = this.doodleLayout.getStrokesOf(0);
        DrawState drawState = this.doodleControl;
        System.currentTimeMillis();
        drawState.getClass();
        this.doodleControl.dirty = visible;
        int scrollPos = this.viewportState.firstVisible;
        this.invalidateAllSystems();
    }

    @Override
    public boolean canSelectSystem(int displayMode)
    {
       // Mode 1 sets drawer scale 2 and redraws; mode 2 sets scale 3 and pushes tops down; any
       // other mode changes nothing. Every mode returns needsLayout.
       if(displayMode == 1)
        {

            this.scoreDrawer.scale = 2;
            this.invalidateAllSystems();


        }
        else if(displayMode == 2)
        {
            this.scoreDrawer.scale = 3;
            this.checkPracticeStates();

            int const_1 = this.systemViews.size();
            // diff accumulates the gaps of earlier systems, so each top moves by the total growth
            // above it, e.g. gaps 10, 0, 15 shift tops by 0, 10, 10.
            int diff = 0;

            for(int i = 0; i < const_1; ++i)
            {
                ScoreView2 view = this.systemViews.get(i);
                int gap = view.getSystemOffset();
                // Only a positive gap enlarges the panel, but every gap, negative ones included,
                // is added to diff below.
                if(gap > 0) {
                    RelativeLayout layout = view.getParentLayout();
                    LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    panelParams.height += gap;
                    layout.setLayoutParams(panelParams);
                    view.invalidate();
                }

                // keyAt(i) pairs position i with its system id, matching the order in which the
                // views were created.
                int systemId = this.piece.systemPages.keyAt(i);
                this.systemTops[systemId] += diff;
                view.setViewport(this.systemTops[systemId]);
                diff += gap;
            }

            // Layout state is refreshed only once, after all tops have moved.
            this.refreshLayoutState();

        }
        return needsLayout;
    }


}
