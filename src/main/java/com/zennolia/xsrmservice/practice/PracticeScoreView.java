/*
 * Shows a practice score as a column of per-system drawing views built from a JSON piece
 * description and an SVG score, and lets the user mark a practice range between two notes. Loading
 * runs through onStatusMessage: the "json" status parses the piece and starts a silent SVG
 * download, and the "svg" status calls loadScoreImages to parse the SVG, build an optional header
 * view plus one framed ScoreDrawView per system page, and collect notes. relayout later resizes
 * those same views without recreating them. Range selection steps through selectMode: selectRange
 * places a start mark, then an end mark, orders the two and hands a Session to setPracticeRange,
 * which spreads marks across the systems between them. The range marks and positions are shared
 * state read by getRangeStartTime, getRangeEndTime, isPieceInRange and getRangeHandMode.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.chart.ChartLayout;
import com.zennolia.xsrmservice.chart.ChartSeries;
import com.zennolia.xsrmservice.chart.IndexTable;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.chart.SceneRenderer;
import com.zennolia.xsrmservice.chart.ScoreStats;
import com.zennolia.xsrmservice.chart.ScoreSvgParser;
import com.zennolia.xsrmservice.holy.hview.StarView;
import com.zennolia.xsrmservice.json.SPG;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.MeasureState;
import com.zennolia.xsrmservice.route.Options;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Session;
import com.zennolia.xsrmservice.route.SignalGroup;
import com.zennolia.xsrmservice.route.TimedMeasureState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every entry of systemViews is a ScoreDrawView because createScoreView builds them that way, and
 * the casts throughout this class depend on it.
 */
public class PracticeScoreView extends ScoreView {
    /**
     * Handed only to the last system view while loadScoreImages builds the views, so it has to be
     * set before loading for that view to receive it.
     */
    protected Handler drawingHandler;
    /**
     * Optional header view, built only when chart.calculateDefault returns a ratio above zero and
     * null otherwise; it is not part of systemViews, so invalidateAllSystems redraws it
     * separately.
     */
    protected ScoreDrawView firstStaffView;
    /**
     * Range start time returned by getRangeStartTime whenever hasCustomRanges is false.
     */
    private double rangeStartPos;
    /**
     * End time stored by setRangeTimes; it reaches rangeEndPos only when updateRangeTimes moves
     * the start earlier.
     */
    private double pendingRangeEndPos;
    /**
     * Range end time returned by getRangeEndTime whenever hasCustomRanges is false.
     */
    private double rangeEndPos;
    /**
     * Its beatCount holds the note index into allNotes and its barCount the system index; after
     * ordering in selectRange or setPracticeRangeByIndex it never lies after endMark.
     */
    TimedMeasureState startMark;
    /**
     * Stays null until a valid second note is chosen, so hasEndMark reports whether a complete
     * range exists.
     */
    TimedMeasureState endMark;
    /**
     * Result of the last SVG parse; relayout returns at once while it is false, since no system
     * views have been built.
     */
    protected boolean svgLoaded;
    /**
     * Parser for the piece SVG; its primary, up and down staves feed ChartLayout in both
     * loadScoreImages and relayout.
     */
    protected ScoreSvgParser scoreDocument = new ScoreSvgParser();
    /**
     * Shared by every renderer created here; canSelectSystem sets its scale to 2 or 3 and relayout
     * sets it back to 1.
     */
    protected IndexTable scoreDrawer = new IndexTable();
    /**
     * True until relayout runs; refreshLayoutState fixes measure maps and selects the first note
     * only while it is set, and canSelectSystem returns it.
     */
    boolean needsLayout = true;
    // 0: off, 1: choosing the start note, 2: choosing the end note, 3: range active
    private int selectMode = 0;
    /**
     * Read only while system views are being built, so changing it afterwards leaves touch
     * listeners on existing views as they are.
     */
    protected boolean boardClickable = true;
    /**
     * Created in the constructor with path collection on; it reads the "ns" asset, whose path
     * entries become ScoreStats.bars.
     */
    protected ScoreSvgParser layoutDocument;

    /**
     * Handles a tap on a note of system index, where map turns the tap into an x position and its
     * timestamp is a note id looked up in noteIndexById. In mode 1 it places a hidden start mark,
     * in mode 2 an end mark that completes and orders the range, and otherwise it repositions
     * playback. It returns false when the tap is rejected, leaving the existing marks in place.
     */
    @Override
    protected boolean selectRange(LinearMap map, int index) {
        if (selectMode == 1) {
            // Half of RenderConfig.defaultSize is added to the interpolated x so the stored startX
            // sits at the note head centre.
            double position = map.interpolate(map.startPos);
            int noteIndex = noteIndexById.get(map.timestamp).intValue();
            // Only notes with a side matching ChartConfig.mode may start a range; any other note
            // shows a toast and returns before startMark is replaced.
            if (!allNotes.get(noteIndex).hasSide(ChartConfig.mode)) {
                Toast.makeText(getContext(), "\u8bf7\u5728\u53ef\u7ec3\u4e60\u97f3\u7b26\u4e0a\u9009\u62e9\u5f00\u59cb\u97f3", 0).show();
                return false;
            }
            ScoreDrawView drawView = (ScoreDrawView) systemViews.get(index);
            TimedMeasureState mark = new TimedMeasureState(1);
            startMark = mark;
            mark.time = 43981L;
            mark.phase = 2;
            double defaultSize = RenderConfig.defaultSize;
            mark.startX = position + defaultSize / 2.0;
            mark.spacing = defaultSize * 1.5;
            mark.barCount = index;
            mark.flagged = true;
            mark.order = markColor;
            // The start mark stays hidden until an end mark is placed, at which point both are
            // made visible.
            mark.visible = false;
            mark.tempoIndex = rangeColor;
            mark.beatCount = noteIndex;
            drawView.setPracticeMark(mark);
            drawView.invalidate();
            return true;
        } else if (selectMode == 2) {
            double position = map.interpolate(map.startPos);
            double startX = startMark.startX;
            double defaultSize = RenderConfig.defaultSize;
            // startX was stored with half a head added, so subtracting it back gives the start
            // note x to compare with the tap. With defaultSize 10, a start note at 100 stores 105;
            // a tap at 115 gives a distance of -15, whose size is below 20, so the tap is
            // rejected.
            double distance = startX - defaultSize / 2.0 - position;
            // an end note too close to the start note is ignored
            if ((distance < 0.0 ? -distance : distance) < defaultSize * 2.0) {
                // Clearing endMark keeps hasEndMark false, so getRangeHandMode falls back to the
                // piece hand mode.
                endMark = null;
                return false;
            }
            int noteIndex = noteIndexById.get(map.timestamp).intValue();
            if (!allNotes.get(noteIndex).hasSide(ChartConfig.mode)) {
                Toast.makeText(getContext(), "\u8bf7\u5728\u53ef\u7ec3\u4e60\u97f3\u7b26\u4e0a\u9009\u62e9\u7ed3\u675f\u97f3", 0).show();
                return false;
            }
            ScoreDrawView drawView = (ScoreDrawView) systemViews.get(index);
            TimedMeasureState mark = new TimedMeasureState(2);
            endMark = mark;
            mark.time = 43981L;
            mark.phase = 2;
            double markSize = RenderConfig.defaultSize;
            // endX is kept to decide below whether the end lies before the start on the same
            // system.
            double endX = mark.startX = position + markSize / 2.0;
            mark.spacing = markSize * 1.5;
            mark.barCount = index;
            mark.flagged = true;
            mark.order = markColor;
            mark.visible = true;
            mark.tempoIndex = rangeColor;
            mark.beatCount = noteIndex;
            // The start mark becomes visible only now that it is paired with a visible end mark.
            startMark.visible = true;
            int startBar = startMark.barCount;
            // Swap is 1 when the end is on an earlier system, or on the same system at a smaller
            // x. For example a start on system 3 and an end on system 2 gives 1; both on system 2
            // with end x 40 and start x 60 also gives 1.
            int swap = index < startBar || index == startBar && endX < startMark.startX ? 1 : 0;
            ((ScoreDrawView) systemViews.get(startBar)).removeMark(startMark);
            Session session;
            if (swap == 0) {
                session = new Session();
            } else {
                // the end note lies before the start note: swap them
                TimedMeasureState oldStart = startMark;
                TimedMeasureState newStart = startMark = endMark;
                endMark = oldStart;
                // The index fields follow the swap so the mark now first carries 1 and the mark
                // now second carries 2.
                newStart.index = 1;
                oldStart.index = 2;
                session = new Session();
            }
            session.primaryBand = startMark;
            session.secondaryBand = endMark;
            setPracticeRange(session);
            // Redraws each system from the start mark's system to the end mark's system so the new
            // range appears.
            invalidateRange();
            return true;
        } else if (isRangeSelectable()) {
            // Outside range selection, the tap moves playback to the tapped x in that system.
            positionSystem(index, map.interpolate(map.startPos), true);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Runs filterMarksByType with fromIndex over the left, right, practice-note and icon mark
     * lists of every system view, and sets any list left empty to null so that a null list always
     * stands for no marks of that kind. The header view is not visited.
     */
    public void removeMarksFrom(int fromIndex) {
        int size = systemViews.size();
        for (int index = 0; index < size; index++) {
            ScoreDrawView drawView = (ScoreDrawView) systemViews.get(index);
            List<TimedMeasureState> list = drawView.leftMarks;
            if (list != null) {
                drawView.filterMarksByType(list, fromIndex);
                if (drawView.leftMarks.size() == 0) {
                    drawView.leftMarks = null;
                }
            }
            List<TimedMeasureState> list1 = drawView.rightMarks;
            if (list1 != null) {
                drawView.filterMarksByType(list1, fromIndex);
                if (drawView.rightMarks.size() == 0) {
                    drawView.rightMarks = null;
                }
            }
            List<TimedMeasureState> list2 = drawView.practiceNotes;
            if (list2 != null) {
                drawView.filterMarksByType(list2, fromIndex);
                if (drawView.practiceNotes.size() == 0) {
                    drawView.practiceNotes = null;
                }
            }
            List<MeasureState> list3 = drawView.iconMarks;
            if (list3 != null) {
                drawView.filterMarksByType(list3, fromIndex);
                if (drawView.iconMarks.size() == 0) {
                    drawView.iconMarks = null;
                }
            }
        }
    }

    /**
     * Empties and drops all four mark lists on every system view, leaving the header view
     * untouched. Each list is cleared before the field is nulled, so any other holder of the same
     * list object also sees it empty.
     */
    public void clearAllMarks() {
        int size = systemViews.size();
        for (int index = 0; index < size; index++) {
            ScoreDrawView drawView = (ScoreDrawView) systemViews.get(index);
            List<TimedMeasureState> list = drawView.leftMarks;
            if (list != null) {
                list.clear();
                drawView.leftMarks = null;
            }
            List<TimedMeasureState> list1 = drawView.rightMarks;
            if (list1 != null) {
                list1.clear();
                drawView.rightMarks = null;
            }
            List<TimedMeasureState> list2 = drawView.practiceNotes;
            if (list2 != null) {
                list2.clear();
                drawView.practiceNotes = null;
            }
            List<MeasureState> list3 = drawView.iconMarks;
            if (list3 != null) {
                list3.clear();
                drawView.iconMarks = null;
            }
        }
    }

    // Scans for the first note whose group applies to the primary side; the result is not used.
    protected void checkPracticeStates() {
        int count = visibleNotes.size();
        for (int index = 0; index < count; index++) {
            LinkState link = visibleNotes.get(index);
            Options primary = link.primary;
            SignalGroup group;
            int found;
            if (primary == null || (group = primary.detail) == null || !group.applyPrimary()) {
                Options secondary = link.secondary;
                if (secondary != null) {
                    SignalGroup group2 = secondary.detail;
                    if (group2 != null && group2.applyPrimary()) {
                        found = 1;
                    } else {
                        found = 0;
                    }
                } else {
                    found = 0;
                }
            } else {
                found = 1;
            }
            if (found != 0) {
                break;
            }
        }
    }

    /**
     * For each visible note, recomputes the average of the primary and secondary groups and,
     * unless a group's kind is -1, sets kind to the left edge of its primary node's draw bounds
     * truncated to an int. It then lays out the notes, with the first-layout steps guarded by
     * needsLayout.
     */
    protected void refreshLayoutState() {
        int size = visibleNotes.size();
        for (int index = 0; index < size; index++) {
            LinkState link = visibleNotes.get(index);
            Options primary = link.primary;
            if (primary != null) {
                SignalGroup group = primary.detail;
                if (group != null) {
                    group.recomputeAverage();
                    SignalGroup group2 = link.primary.detail;
                    // A kind of -1 is left as it is; any other kind is overwritten only when a
                    // primary node exists.
                    if (group2.kind != -1) {
                        ChartSeries series = group2.primaryNode;
                        if (series != null) {
                            group2.kind = (int) series.drawBounds.left;
                        }
                    }
                }
            }
            Options secondary = link.secondary;
            if (secondary != null) {
                SignalGroup group = secondary.detail;
                if (group != null) {
                    group.recomputeAverage();
                    SignalGroup group2 = link.secondary.detail;
                    if (group2.kind != -1) {
                        ChartSeries series = group2.primaryNode;
                        if (series != null) {
                            group2.kind = (int) series.drawBounds.left;
                        }
                    }
                }
            }
        }
        if (needsLayout) {
            // Runs before layoutNotes and only while needsLayout is true, which relayout clears,
            // so later calls skip it.
            piece.fixMeasureMaps();
        }
        layoutNotes();
        if (needsLayout && shouldUpdateLayout()) {
            // On the first layout this also selects the first note, since shouldUpdateLayout
            // returns true here.
            selectFirstNote();
        }
    }

    /**
     * Builds the whole view tree once the SVG file is available: it resets the note and view
     * lists, loads bar paths from the "ns" asset, parses "<pieceId>.svg" from the book folder into
     * piece, then creates the header view and one framed view per system page, stacking their
     * tops. On success it collects notes and calls onLoadFinished; on a failed parse it reports a
     * failure with type "svg".
     */
    @Override
    protected void loadScoreImages() {
        allNotes = new ArrayList<>();
        this.systemViews = new ArrayList<>();
        scrollOffsets = new ArrayList<>();
        Activity activity = activityRef.get();
        // With the activity gone no views can be built, so the lists stay empty and svgLoaded
        // keeps its previous value.
        if (activity == null) {
            return;
        }
        updateScoreMargin();
        layoutDocument.loadFromAssets(activity.getAssets(), "ns");
        // ScoreStats.bars is assigned before computeSpacings is called.
        ScoreStats.bars = layoutDocument.getPathEntries();
        ScoreStats.computeSpacings();
        String path = getBookFolder() + "/" + String.format("%d.svg", Integer.valueOf(pieceId));
        // The parser is given piece as its layout target, so the old notes are cleared first.
        piece.clearNotes();
        scoreDocument.setLayout(piece);
        scoreDocument.setScaleEnabled(false);
        if (svgLoaded = scoreDocument.loadFromFile(path)) {
            // Without ornaments or route data, visibleNotes is the same list object as allNotes, so
            // filling one fills the other.
            visibleNotes = piece.hasOrnaments || piece.jumpList != null || piece.markList != null
                    ? new ArrayList<>() : allNotes;
            // Both ratios are reset to zero before measuring; the baseScale factor further down
            // reads pivotRatio.
            RenderConfig.edgeRatio = 0.0;
            RenderConfig.pivotRatio = 0.0;
            ChartLayout chart = new ChartLayout();
            chart.setDataSets(scoreDocument.getPrimaryStaves(), scoreDocument.getUpStaves(), scoreDocument.getDownStaves());
            // Width left after the side margin on each side; a view width of 800 with defaultWidth
            // 50 leaves 700.
            double availableWidth = viewWidth - ScoreView2.defaultWidth * 2;
            double ratio = chart.calculateDefault((Set) null);
            int systemTop;
            if (ratio > 0.0) {
                // Adding 0.5 before the int cast rounds to nearest; a ratio of 0.25 on a width of
                // 700 gives 175, and the frame adds twice labelTopMargin to that.
                int contentHeight = (int) (ratio * availableWidth + 0.5);
                int frameHeight = contentHeight + ScoreView2.labelTopMargin * 2;
                chart.initTransform((int) availableWidth, contentHeight, 0, 0, true);
                SceneRenderer renderer = chart.createRenderer(scoreDrawer);
                ScoreDrawView drawView = (ScoreDrawView) createScoreView(activity, 0);
                firstStaffView = drawView;
                drawView.setSvgScoreDrawer(renderer);
                drawView.setFillBackground(false);
                RelativeLayout layout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                params.rightMargin = params.leftMargin = ScoreView2.defaultWidth;
                int labelMargin = ScoreView2.labelTopMargin;
                params.topMargin = labelMargin;
                params.bottomMargin = labelMargin;
                drawView.setBackgroundHeight(frameHeight - labelMargin - labelMargin);
                layout.addView(drawView, params);
                pageContainer.addView(layout, new LinearLayout.LayoutParams(-1, frameHeight));
                drawView.setParentLayout(layout);
                // The header frame height becomes the top of the first system; without a header
                // the first system starts at 0.
                systemTop = frameHeight + 0;
            } else {
                firstStaffView = null;
                systemTop = 0;
            }
            int size = piece.systemPages.size();
            systemTops = new int[size];
            double scaleSum = 0.0;
            // Each page key indexes systemTops, which has one slot per page, so keys are expected
            // to lie between 0 and size minus 1. Every page gets a height scaled by its repeat
            // count, its own renderer and a frame that adds twice labelTopMargin.
            for (int index = 0; index < size; index++) {
                int key = piece.systemPages.keyAt(index);
                SystemPageMapJson json = piece.systemPages.valueAt(index);
                int repeats = piece.countRepeats(json.s, json.p);
                int scaledHeight = (int) (chart.calculateScale(json.p, repeats, null) * availableWidth + 0.5);
                int rowHeight = scaledHeight + ScoreView2.labelTopMargin * 2;
                // The transform scale of every system is summed here so baseScale can use the mean
                // below.
                scaleSum += chart.initTransform((int) availableWidth, scaledHeight, 0, 0, true);
                SceneRenderer renderer = chart.createRenderer(scoreDrawer);
                ScoreDrawView drawView = (ScoreDrawView) createScoreView(activity, key);
                drawView.setSvgScoreDrawer(renderer);
                drawView.setFillBackground(false);
                this.systemViews.add(drawView);
                RelativeLayout layout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                params.rightMargin = params.leftMargin = ScoreView2.defaultWidth;
                int labelMargin = ScoreView2.labelTopMargin;
                params.topMargin = labelMargin;
                params.bottomMargin = labelMargin;
                drawView.setBackgroundHeight(rowHeight - labelMargin - labelMargin);
                layout.addView(drawView, params);
                if (openStarAnimator) {
                    // A star view is attached only when openStarAnimator is set at build time.
                    drawView.setStarViewControl(new StarView(layout));
                }
                pageContainer.addView(layout, new LinearLayout.LayoutParams(-1, rowHeight));
                drawView.setParentLayout(layout);
                drawView.addToLayout(layout, indicatorColorResId);
                // Each top is the sum of the frame heights above it; with a header of 200 and rows
                // of 300, tops are 200, 500, 800.
                systemTops[key] = systemTop;
                systemTop += rowHeight;
                if (boardClickable) {
                    drawView.setOnTouchListener(touchListener);
                }
            }
            List<ScoreView2> views = this.systemViews;
            // Only the last system view receives the drawing handler and the last-view flag; this
            // step expects at least one system page.
            ScoreDrawView drawView = (ScoreDrawView) views.get(views.size() - 1);
            drawView.setDrawingHandler(drawingHandler);
            drawView.setLastView(true);
            // baseScale is the mean transform scale of all systems times pivotRatio multiplied by
            // maxScale plus one.
            RenderConfig.baseScale = scaleSum / size
                    * (RenderConfig.pivotRatio * RenderConfig.maxScale + 1.0);
            // Runs the base scroll handling once with every offset zero, as for the top of the
            // scroll view, so the new views start in step with it.
            super.onScrollChanged3(scrollView, 0, 0, 0, 0);
            ScoreView.ScoreListener callback;
            StringBuilder builder;
            // Flagged pieces collect notes with collectNotes and others with collectNotesChecked;
            // when either fails and a delegate exists, an error with type "json" is reported and
            // the method returns before onLoadFinished.
            if (piece.isFlagged()) {
                if (!collectNotes(piece.handMode, allNotes)) {
                    callback = delegate;
                    if (callback != null) {
                        builder = new StringBuilder();
                        callback.onError2(builder.append("\u65e0\u6cd5\u5904\u7406\u76f8\u5173\u8d44\u6e90\uff1a").append(bookId)
                                .append("-").append(pieceId).toString(), "json", "");
                        return;
                    }
                }
            } else if (!collectNotesChecked(piece.handMode, allNotes)) {
                callback = delegate;
                if (callback != null) {
                    builder = new StringBuilder();
                    callback.onError2(builder.append("\u65e0\u6cd5\u5904\u7406\u76f8\u5173\u8d44\u6e90\uff1a").append(bookId).append("-")
                            .append(pieceId).toString(), "json", "");
                    return;
                }
            }
            ScoreView.ScoreListener done = delegate;
            if (done != null) {
                done.onLoadFinished();
            }
        } else {
            // Reached only when the SVG file could not be parsed; no views are built and svgLoaded
            // stays false.
            onDownloadFailed("\u65e0\u6cd5\u8bfb\u53d6\u76f8\u5173\u8d44\u6e90", "svg", "");
        }
    }

    public PracticeScoreView(Activity activity, RelativeLayout layout, int width, int height, int flags) {
        // layoutDocument gets path collection here, before loadScoreImages reads its path entries.
        super(activity, layout, width, height, flags);
        (layoutDocument = new ScoreSvgParser()).setCollectPaths(true);
    }

    /**
     * Each system view is a ScoreDrawView sized to viewWidth and bound to the page key and the
     * current piece.
     */
    protected ScoreView2 createScoreView(Context context, int index) {
        return new ScoreDrawView(context, this.viewWidth, index, piece);
    }

    /**
     * When the new start is earlier than the stored one, the start moves back and the end becomes
     * the value held by setRangeTimes; otherwise only the end takes endPos. With a stored start 5
     * and pending end 9, (3, 7) gives start 3 and end 9, while (6, 7) keeps start 5 and sets end
     * 7.
     */
    public void updateRangeTimes(double startPos, double endPos) {
        if (startPos < rangeStartPos) {
            rangeStartPos = startPos;
            this.rangeEndPos = pendingRangeEndPos;
        } else {
            this.rangeEndPos = endPos;
        }
    }

    /**
     * Seeks system index to position and, when redraw is set, invalidates that system and every
     * later one.
     */
    @Override
    public void onPositionChanged(int index, double position, boolean redraw) {
        systemViews.get(index).shouldSeek(position);
        if (redraw) {
            int size = systemViews.size();
            for (; index < size; index++) {
                systemViews.get(index).invalidate();
            }
        }
    }

    /**
     * Builds the same pair of marks that two taps in selectRange would, but from note indices into
     * allNotes, taking each mark's system from startIndex and its x from getBestIndex, and reading
     * range times from findNoteTime on each note's serial. It skips the side and minimum distance
     * checks of selectRange and does not call invalidateRange.
     */
    public void setPracticeRangeByIndex(int startNote, int endNote) {
        LinkState startLink = allNotes.get(startNote);
        int startBar = startLink.startIndex;
        int startBeat = startLink.getBestIndex();
        ScoreDrawView startDrawView = (ScoreDrawView) systemViews.get(startBar);
        TimedMeasureState startState = new TimedMeasureState(1);
        this.startMark = startState;
        startState.time = 43981L;
        startState.phase = 2;
        startState.startX = startBeat;
        startState.spacing = RenderConfig.defaultSize * 1.5;
        startState.barCount = startBar;
        startState.flagged = true;
        startState.order = markColor;
        startState.visible = false;
        startState.tempoIndex = rangeColor;
        startState.beatCount = startNote;
        startDrawView.setPracticeMark(startState);
        rangeStartPos = findNoteTime(startLink.serial);
        LinkState endLink = allNotes.get(endNote);
        int endBar = endLink.startIndex;
        int endBeat = endLink.getBestIndex();
        TimedMeasureState endState = new TimedMeasureState(2);
        endMark = endState;
        endState.time = 43981L;
        endState.phase = 2;
        endState.startX = endBeat;
        endState.spacing = RenderConfig.defaultSize * 1.5;
        endState.barCount = endBar;
        endState.flagged = true;
        endState.order = markColor;
        endState.visible = true;
        endState.tempoIndex = rangeColor;
        endState.beatCount = endNote;
        this.startMark.visible = true;
        rangeEndPos = findNoteTime(endLink.serial);
        MeasureState endRef = endMark;
        int endBarCount = endRef.barCount;
        MeasureState start = this.startMark;
        int startBarCount = start.barCount;
        // Same ordering rule as selectRange: the end comes first when its system is earlier, or
        // the same with a smaller x.
        int swap = endBarCount < startBarCount || endBarCount == startBarCount && endRef.startX < start.startX ? 1 : 0;
        ((ScoreDrawView) systemViews.get(startBarCount)).removeMark(this.startMark);
        Session session;
        if (swap == 0) {
            session = new Session();
        } else {
            TimedMeasureState oldStart = this.startMark;
            TimedMeasureState newStart = this.startMark = endMark;
            endMark = oldStart;
            newStart.index = 1;
            oldStart.index = 2;
            session = new Session();
        }
        session.primaryBand = this.startMark;
        session.secondaryBand = endMark;
        setPracticeRange(session);
    }

    @Override
    public void onScrollChanged3(View view, int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged3(view, left, top, oldLeft, oldTop);
    }

    /**
     * Resizes the existing views after a layout change, following the same steps as
     * loadScoreImages without creating views: side margin, header height, per-system heights,
     * systemTops and baseScale. Heights here are truncated instead of rounded, so a frame can come
     * out one pixel shorter than at load.
     */
    @Override
    public void relayout(RelativeLayout layout, LayoutInfo config) {
        if (!svgLoaded) {
            return;
        }
        super.relayout(layout, config);
        int index = 0;
        needsLayout = false;
        RenderConfig.edgeRatio = 0.0;
        RenderConfig.pivotRatio = 0.0;
        // The margin is a tenth of the config width, capped at 50 when orientation is 1. For
        // example, a width of 800 gives 80, which becomes 50.
        int margin = ScoreView2.defaultWidth = (int) (config.width / 10.0);
        if (orientation == 1 && margin > 50) {
            ScoreView2.defaultWidth = 50;
        }
        ChartLayout chart = new ChartLayout();
        chart.setDataSets(scoreDocument.getPrimaryStaves(), scoreDocument.getUpStaves(), scoreDocument.getDownStaves());
        double availableWidth = viewWidth - ScoreView2.defaultWidth * 2;
        double ratio = chart.calculateDefault((Set) null);
        int systemTop;
        if (ratio > 0.0) {
            int contentHeight = (int) (ratio * availableWidth);
            int frameHeight = contentHeight + ScoreView2.labelTopMargin * 2;
            chart.initTransform((int) availableWidth, contentHeight, 0, 0, true);
            SceneRenderer renderer = chart.createRenderer(scoreDrawer);
            ScoreDrawView firstView = this.firstStaffView;
            firstView.setSvgScoreDrawer(renderer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) firstView.getLayoutParams();
            layoutParams.rightMargin = layoutParams.leftMargin = ScoreView2.defaultWidth;
            int labelMargin = ScoreView2.labelTopMargin;
            layoutParams.topMargin = labelMargin;
            layoutParams.bottomMargin = labelMargin;
            firstView.setBackgroundHeight(frameHeight - labelMargin - labelMargin);
            firstView.getParentLayout().setLayoutParams(new LinearLayout.LayoutParams(-1, frameHeight));
            systemTop = frameHeight + 0;
        } else {
            this.firstStaffView = null;
            systemTop = 0;
        }
        int size = piece.systemPages.size();
        double scaleSum = 0.0;
        for (; index < size; index++) {
            int key = piece.systemPages.keyAt(index);
            SystemPageMapJson json = piece.systemPages.valueAt(index);
            int repeats = piece.countRepeats(json.s, json.p);
            int scaledHeight = (int) (chart.calculateScale(json.p, repeats, null) * availableWidth);
            int rowHeight = scaledHeight + ScoreView2.labelTopMargin * 2;
            scaleSum += chart.initTransform((int) availableWidth, scaledHeight, 0, 0, true);
            SceneRenderer renderer = chart.createRenderer(scoreDrawer);
            // Views are matched to pages by position, so systemViews must be in the same order as
            // systemPages, as loadScoreImages builds them.
            ScoreDrawView drawView = (ScoreDrawView) this.systemViews.get(index);
            drawView.setSvgScoreDrawer(renderer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
            layoutParams.rightMargin = layoutParams.leftMargin = ScoreView2.defaultWidth;
            int labelMargin = ScoreView2.labelTopMargin;
            layoutParams.topMargin = labelMargin;
            layoutParams.bottomMargin = labelMargin;
            drawView.setBackgroundHeight(rowHeight - labelMargin - labelMargin);
            drawView.getParentLayout().setLayoutParams(new LinearLayout.LayoutParams(-1, rowHeight));
            systemTops[key] = systemTop;
            systemTop += rowHeight;
        }
        RenderConfig.baseScale = scaleSum / size
                * (RenderConfig.pivotRatio * RenderConfig.maxScale + 1.0);
        // Resets the drawer scale that canSelectSystem may have raised to 2 or 3.
        scoreDrawer.scale = 1;
        invalidateAllSystems();
    }

    /**
     * Places one mark on the system whose index is stored in the mark's barCount.
     */
    public void addPracticeMark(MeasureState mark) {
        int barCount = mark.barCount;
        ((ScoreDrawView) systemViews.get(barCount)).setPracticeMark(mark);
    }

    /**
     * For "json", loads "<pieceId>.json" into a new PieceData, applies its start position and
     * render mode, reports onPieceLoaded and starts a silent SVG download with this view as
     * callback. For "svg", clears the task and the JSON loading flag and builds the views.
     */
    @Override
    public void onStatusMessage(String type, String message, String extra) {
        if (type.equals("json")) {
            String jsonPath = getBookFolder() + "/" + String.format("%d.json", Integer.valueOf(pieceId));
            // piece is replaced by the new PieceData even when loading fails, before the error is
            // reported.
            if (!(piece = new PieceData()).loadFile(jsonPath)) {
                ScoreView.ScoreListener callback = this.delegate;
                if (callback != null) {
                    callback.onError2("\u65e0\u6cd5\u89e3\u6790\u76f8\u5173\u8d44\u6e90\uff1a" + bookId + "-" + pieceId, type, extra);
                }
                return;
            }
            PieceData loaded = piece;
            SPG spg = loaded.startPosition;
            if (spg != null) {
                double tm = spg.tm;
                // A tm of 0 to 1 is used as given and one above 1 becomes 1.0, so 1.5 gives 1.0. A
                // negative tm leaves scrollRatio unchanged.
                if (tm >= 0.0) {
                    scrollRatio = tm;
                    if (tm > 1.0) {
                        scrollRatio = 1.0;
                    }
                }
            }
            RenderConfig.renderMode = 0;
            // Render mode 3 needs the 2 bit of staffCount and chordStaffs equal to 1; staffCount 3
            // with chordStaffs 1 gives 3, while staffCount 1 leaves 0.
            if ((loaded.staffCount & 2) != 0 && loaded.chordStaffs == 1) {
                RenderConfig.renderMode = 3;
            }
            ScoreView.ScoreListener callback = this.delegate;
            if (callback != null) {
                callback.onPieceLoaded(loaded);
            }
            DownloadTask task = new DownloadTask();
            loadTask = task;
            task.resourceId = bookId;
            task.fileId = pieceId;
            task.fileType = "svg";
            task.silent = true;
            task.setCallback(this);
            task.execute(new Void[0]);
        } else if (type.equals("svg")) {
            loadTask = null;
            loadingJson = false;
            loadScoreImages();
        }
    }

    @Override
    public void onLoadingChanged(boolean redraw) {
        int size = systemViews.size();
        for (int index = 0; index < size; index++) {
            ScoreView2 view = systemViews.get(index);
            view.onScoreEnd();
            if (redraw) {
                view.invalidate();
            }
        }
    }

    /**
     * Mode 0 accepts every position and mode 3 accepts one whose time, position times the piece
     * valid time, lies in the range with 0.001 of slack at each end; modes 1 and 2 accept none.
     * With a range of 10 to 20 and a valid time of 100, position 0.2 gives 20 and is in, while
     * 0.21 gives 21 and is out.
     */
    public boolean isPieceInRange(double position) {
        int mode = selectMode;
        boolean z = true;
        if (mode == 0) {
            return true;
        }
        if (mode == 3) {
            double rangeStartTime = getRangeStartTime();
            double rangeEndTime = getRangeEndTime();
            double time = position * getPieceValidTime();
            return !(time + 0.001d >= rangeStartTime) || !(time - 0.001d <= rangeEndTime) ? false : z;
        }
        return false;
    }

    /**
     * The start takes effect at once; the end is only held until updateRangeTimes copies it.
     */
    public void setRangeTimes(double startPos, double endPos) {
        rangeStartPos = startPos;
        this.pendingRangeEndPos = endPos;
    }

    @Override
    public void onSeekPositionChanged(int systemIndex, double position, boolean redraw) {
        systemViews.get(systemIndex).setNoteX(position);
        if (redraw) {
            for (int i = 0; i <= systemIndex; i++) {
                systemViews.get(i).invalidate();
            }
        }
    }

    @Override
    public void onSystemSelected(int index, boolean redraw) {
        int size = systemViews.size();
        for (; index < size; index++) {
            ScoreView2 view = systemViews.get(index);
            view.onScoreStart();
            if (redraw) {
                view.invalidate();
            }
        }
    }

    @Override
    public void onPageVisibility(int flags, boolean redraw) {
        for (int i = 0; i < flags; i++) {
            ScoreView2 view = systemViews.get(i);
            view.onScoreStart();
            if (redraw) {
                view.invalidate();
            }
        }
    }

    /**
     * Mode 1 sets the drawer scale to 2 and redraws everything. Mode 2 sets it to 3, grows each
     * system frame by its getSystemOffset, shifts systemTops to match and refreshes the layout
     * state. Any other mode changes nothing, and every mode returns needsLayout.
     */
    @Override
    public boolean canSelectSystem(int mode) {
        if (mode == 1) {
            scoreDrawer.scale = 2;
            invalidateAllSystems();
        } else if (mode == 2) {
            scoreDrawer.scale = 3;
            checkPracticeStates();
            int size = systemViews.size();
            int offset = 0;
            // grow each system by its extra height and shift the following tops
            for (int index = 0; index < size; index++) {
                ScoreView2 view = systemViews.get(index);
                int extra = view.getSystemOffset();
                if (extra > 0) {
                    RelativeLayout parentLayout = view.getParentLayout();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parentLayout.getLayoutParams();
                    layoutParams.height += extra;
                    parentLayout.setLayoutParams(layoutParams);
                    view.invalidate();
                }
                // The shift is applied before adding this system's own extra, so each top moves by
                // the extras of the systems above it; extras 0, 10 and 5 shift the tops by 0, 0
                // and 10.
                systemTops[index] += offset;
                offset += extra;
            }
            refreshLayoutState();
        }
        return needsLayout;
    }

    @Override
    public void invalidateAllSystems() {
        View firstView = this.firstStaffView;
        if (firstView != null) {
            firstView.invalidate();
        }
        super.invalidateAllSystems();
    }

    /**
     * Returns the allNotes index of the end note, or -1 when no end mark exists.
     */
    public int getEndBeatIndex() {
        MeasureState end = endMark;
        if (end != null) {
            return end.beatCount;
        }
        return -1;
    }

    @Override
    protected double getNoteHeadWidth() {
        return RenderConfig.defaultSize;
    }

    /**
     * hasCustomRanges takes precedence over the locally selected end.
     */
    public double getRangeEndTime() {
        if (hasCustomRanges) {
            return rangeEndTime;
        }
        return rangeEndPos;
    }

    /**
     * With a complete range whose end index is greater than its start, ORs 1 for notes with side 1
     * and 2 for notes with side 2 over the inclusive span, stopping once both bits are set; sides
     * 1, 1, 2 give 3, and a span with neither side gives 0. Otherwise it returns the piece hand
     * mode, or 3 without a piece.
     */
    public int getRangeHandMode() {
        int startBeatIndex;
        int endBeatIndex;
        if (hasEndMark()) {
            startBeatIndex = getStartBeatIndex();
            endBeatIndex = getEndBeatIndex();
        } else {
            startBeatIndex = -1;
            endBeatIndex = -1;
        }
        int mask = 0;
        if (startBeatIndex != -1 && endBeatIndex != -1 && endBeatIndex > startBeatIndex && allNotes != null) {
            for (; startBeatIndex <= endBeatIndex; startBeatIndex++) {
                LinkState link = allNotes.get(startBeatIndex);
                if (link.hasSide(1)) {
                    mask |= 1;
                }
                if (link.hasSide(2)) {
                    mask |= 2;
                }
                if (mask == 3) {
                    break;
                }
            }
            return mask;
        }
        PieceData piece = this.piece;
        if (piece != null) {
            return piece.handMode;
        }
        return 3;
    }

    /**
     * hasCustomRanges takes precedence over the locally selected start.
     */
    public double getRangeStartTime() {
        if (hasCustomRanges) {
            return rangeStartTime;
        }
        return rangeStartPos;
    }

    /**
     * Returns the allNotes index of the start note, or -1 when no start mark exists.
     */
    public int getStartBeatIndex() {
        MeasureState start = this.startMark;
        if (start != null) {
            return start.beatCount;
        }
        return -1;
    }

    public boolean hasEndMark() {
        return endMark != null;
    }

    /**
     * Returns true here, so a tap outside modes 1 and 2 always repositions playback in
     * selectRange.
     */
    protected boolean isRangeSelectable() {
        return true;
    }

    /**
     * Only views built after this call pick up the new value.
     */
    protected void setBoardClickable(boolean boardClickable) {
        this.boardClickable = boardClickable;
    }

    /**
     * Must be called before loadScoreImages for the last system view to receive the handler.
     */
    public void setDrawingHandler(Handler drawingHandler) {
        this.drawingHandler = drawingHandler;
    }

    /**
     * Sets the primary band on its system and the secondary band on its own, then, when the
     * primary band is visible, marks every system strictly between them with setPracticeAll. Bands
     * on systems 2 and 5 fill 3 and 4; bands on the same or adjacent systems fill none. Callers
     * order the bands so the primary system is not after the secondary one.
     */
    protected void setPracticeRange(Session session) {
        int startBar = session.primaryBand.barCount;
        ((ScoreDrawView) systemViews.get(startBar)).setPracticeMark(session.primaryBand);
        int endBar = session.secondaryBand.barCount;
        ((ScoreDrawView) systemViews.get(endBar)).setPracticeMark(session.secondaryBand);
        if (session.primaryBand.visible) {
            while (++startBar < endBar) {
                ((ScoreDrawView) systemViews.get(startBar)).setPracticeAll(session.primaryBand);
            }
        }
    }

    /**
     * Applies each session in list order; an empty list changes nothing.
     */
    public void setPracticeRanges(List<Session> sessions) {
        int size = sessions.size();
        for (int index = 0; index < size; index++) {
            setPracticeRange(sessions.get(index));
        }
    }

    /**
     * For mode 0, invalidateRange runs while the marks are still set, because it uses them to
     * choose which systems to redraw; the marks and times are reset only afterwards.
     */
    public void setSelectRangeMode(int mode) {
        selectMode = mode;
        if (mode == 0) {
            clearAllMarks();
            invalidateRange();
            rangeStartPos = 0.0;
            rangeEndPos = 0.0;
            startMark = null;
            endMark = null;
        }
    }

    /**
     * Invalidates the systems from the start mark's system to the end mark's system inclusive;
     * only the start system when there is no end mark, and none when there is no start mark. A
     * start on 2 and an end on 4 redraws 2, 3 and 4.
     */
    protected void invalidateRange() {
        MeasureState start = this.startMark;
        int bar = 0;
        int last;
        if (start != null) {
            bar = start.barCount;
            last = bar + 1;
        } else {
            last = 0;
        }
        MeasureState end = endMark;
        if (end != null) {
            last = end.barCount + 1;
        }
        for (; bar < last; bar++) {
            systemViews.get(bar).invalidate();
        }
    }

    /**
     * Returns true here, so refreshLayoutState selects the first note whenever needsLayout is
     * still set.
     */
    protected boolean shouldUpdateLayout() {
        return true;
    }
}
