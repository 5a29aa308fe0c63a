/*
 * Shows a practice score as a vertical stack of per-system image strips in a scroll view, and
 * moves a note indicator over them from taps, seeks or playback time. Loading runs in order.
 * startDownload fetches the piece JSON, onStatusMessage("json") parses it and starts the image
 * download, and onStatusMessage("png") runs loadScoreImages. That method crops the pages into
 * ScoreBoard systems, collects the notes (optionally reordered into a played route) and lets
 * layoutNotes build LinearMap ranges. handleNoteTap, seekToNote and setIndicatorByProgress share
 * those ranges through currentRangeIndex, while positionSystem keeps selectedSystem and lastSystem
 * in step. Doodles on an overlay layer are saved and reloaded as JSON.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.doodle.DoodleLayout;
import com.zennolia.xsrmservice.doodle.DoodleStroke;
import com.zennolia.xsrmservice.doodle.DrawState;
import com.zennolia.xsrmservice.doodle.Viewport;
import com.zennolia.xsrmservice.frame.FrameBuffer;
import com.zennolia.xsrmservice.json.DoodleAction;
import com.zennolia.xsrmservice.json.DoodleData;
import com.zennolia.xsrmservice.json.DoodlePoint;
import com.zennolia.xsrmservice.json.SPG;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.MeasureDefaults;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.SelectionRule;
import com.zennolia.xsrmservice.route.Summary;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.view.XSScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * No drawing method is overridden, so this view draws nothing itself; the constructor builds the
 * whole visible hierarchy inside the ribbon layout it is given. It is the DownloadTask callback
 * for both download stages and the scroll listener of its own XSScrollView.
 */
public class ScoreView extends View implements DownloadTask.DownloadCallback, XSScrollView.ScrollChangedListener {

    /**
     * touchListener returns scrollEnabled || consumeTouch for every event on a system view. While
     * either flag is true the event counts as consumed, so the board's own touch handling does not
     * run.
     */
    protected boolean scrollEnabled = true;
    protected boolean consumeTouch = false;
    protected boolean hasCustomRanges;
    /**
     * Set only by setCustomRanges, from the first range's startPos and the last range's endPos.
     */
    protected double rangeStartTime;
    protected double rangeEndTime;

    /**
     * Assigned 0 in the static initializer rather than at its declaration.
     */
    public static final int ZERO_INDEX;

    /**
     * While hasCustomRanges is true, getNoteRanges and getPieceValidTime use these in place of
     * noteRanges and pieceEndTime.
     */
    private List<LinearMap> customNoteRanges;
    private double customPieceTime;
    public XSScrollView scrollView;
    PieceData piece;
    DoodleLayout doodleLayout;
    public ScoreListener delegate;
    RelativeLayout contentLayout;
    DownloadTask loadTask;
    LinearLayout pageContainer;
    ImageView titleImage;
    /**
     * Window of systems kept shown around the scroll position in onScrollChanged3. With these
     * defaults, system 5 found there gives systems 4 to 10, clamped to the list.
     */
    int preloadBefore = 2;
    int preloadAfter = 4;
    NoteTable renderHelper;
    float touchDownX;
    float touchDownY;
    /**
     * Position in this list is the system number: LinkState.startIndex, LinearMap.endIndex and the
     * systemTops index all refer to it.
     */
    List<ScoreView2> systemViews = new ArrayList<>();
    /**
     * Holds one range per enabled note of visibleNotes, in route order, and is rebuilt by
     * layoutNotes; the last range's endPos becomes pieceEndTime.
     */
    List<LinearMap> noteRanges = new ArrayList<>();
    /**
     * allNotes receives each collected note that has path data. visibleNotes is the route-filtered
     * list that layoutNotes reads, or the very same list object as allNotes (see loadScoreImages).
     */
    List<LinkState> allNotes;
    List<LinkState> visibleNotes;
    /**
     * Maps a note's serial to its index in the destination list; it is cleared and refilled on
     * each collection.
     */
    Map<Long, Integer> noteIndexById;
    double pieceEndTime;
    WeakReference<Activity> activityRef;
    /**
     * Top y of each system's layout inside pageContainer, ascending. It is filled while stacking
     * in loadScoreImages and relayout, and read by findSystemIndex and every scroll computation.
     */
    int[] systemTops;
    /**
     * Cursor into getNoteRanges shared by handleNoteTap, seekToNote, selectFirstNote and
     * setIndicatorByProgress; during playback it can reach ranges.size() once the last range has
     * been passed.
     */
    int currentRangeIndex;
    /**
     * System whose indicator is shown, or -1 when none is; hideIndicator skips on -1.
     */
    int selectedSystem;
    int lastSystem = 0;
    ViewportState viewportState;
    int scrollMargin = 10;
    /**
     * One offset per crop, filled only when the piece has beatTimes and the crops are made in the
     * current load. Otherwise it stays empty and no board gets a scroll top offset.
     */
    List<Float> scrollOffsets;
    /**
     * Score positions are divided by this to get playback time, and playback time is multiplied by
     * it to get score positions. At 0.5, a range starting at 10 is reached at time 20.
     */
    float tempoFactor = 1f;
    /**
     * Blend used when scrolling, between the selected system's top (0) and the target system's top
     * (1); onStatusMessage keeps the value from the piece data within 0..1.
     */
    double scrollRatio = 1.0;
    int bookId;
    int pieceId;
    int orientation;
    boolean needsLabel = true;
    boolean loadingJson;
    /**
     * In indicatorStyle, bit 1 makes setIndicatorByProgress jump to each range start and bit 2
     * makes it glide inside ranges. The exact value 1 also limits visibleNotes to active notes in
     * updateNoteSelection.
     */
    int indicatorColorResId;
    int indicatorStyle;
    boolean useNonUniformTempo;

    protected int markColor = Color.argb(153, 71, 215, 119);

    protected int rangeColor = Color.argb(51, 71, 215, 119);
    protected boolean openStarAnimator = false;
    /**
     * The listener compares raw screen coordinates between down and up. These stay in screen space
     * even if the board moves with the scroll container during the gesture; the board-local getX
     * is used only for the hit position.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float upX = event.getRawX();
                float upY = event.getRawY();
                float diffX = upX - touchDownX;
                float diffY = upY - touchDownY;
                // A tap (no real movement) selects the note under the finger
                if ((diffX < 0 ? -diffX : diffX) < 5 && (diffY < 0 ? -diffY : diffY) < 5 && !XSRMService.isBusy()) {
                    // The listener is set on the ScoreBoard views made in loadScoreImages, which
                    // is what the cast relies on. screenToScoreX turns the board-local x into the
                    // x that LinearMap min and max values use.
                    ScoreView2 scoreView = (ScoreView2) v;
                    double noteX = scoreView.screenToScoreX(event.getX());
                    handleNoteTap(scoreView.getSystem(), noteX);
                }
            }
            return scrollEnabled || consumeTouch;
        }
    };
    int viewWidth;
    int viewHeight;
    DrawState doodleControl;

    static {
        ZERO_INDEX = 0;
        Color.rgb(249, 241, 230);
    }

    /**
     * Hook called from handleNoteTap after the delegate allowed the seek; returning false
     * suppresses onRangeChanged. This version moves the indicator to the x at the range start,
     * scrolls there and returns true.
     */
    protected boolean selectRange(LinearMap n, int system) {
        positionSystem(system, n.interpolate(n.startPos), true);
        return true;
    }

    public void setUseNonUniformTempo(boolean nonUniform) {
        this.useNonUniformTempo = nonUniform;
    }

    /**
     * Turns visibleNotes into noteRanges. Each range maps a time span (startPos..endPos, counted
     * from piece.startTime) onto an x span (startValue..endValue) on one system, with
     * minValue..maxValue as its tap area. Times come from note weights multiplied by the time per
     * weight unit at the tempo in force. Needs weights set by updateNoteSelection and at least one
     * visible note.
     */
    protected void layoutNotes() {
        int n = this.visibleNotes.size();

        for (int i = 0; i < n; i++) {
            LinkState n1 = this.visibleNotes.get(i);
            // With useNonUniformTempo each note takes its tempo from detail.scale. The secondary
            // detail is read second, so it wins when both exist.
            if (this.useNonUniformTempo) {
                if (n1.primary != null && n1.primary.detail != null) {
                    n1.score = n1.primary.detail.scale;
                }
                if (n1.secondary != null && n1.secondary.detail != null) {
                    n1.score = n1.secondary.detail.scale;
                }
            }
        }

        // Seeds the first note with piece.tempo, then copies each zero score forward from the
        // previous note, so each note carries a tempo as long as piece.tempo is non-zero.
        if (n > 0) {
            LinkState first = this.visibleNotes.get(0);
            if (first.score == 0.0) {
                first.score = this.piece.tempo;
            }
        }

        LinkState previous = null;
        for (int i = 0; i < n; i++) {
            LinkState n2 = this.visibleNotes.get(i);
            if (n2.score == 0.0 && previous != null) {
                n2.score = previous.score;
            }
            previous = n2;
        }

        List<LinkState> note = this.visibleNotes;
        if (this.noteRanges == null) {
            this.noteRanges = new ArrayList<>();
        } else {
            this.noteRanges.clear();
        }

        double startPosition = this.piece.startTime + 0.0;
        double headWidth = this.getNoteHeadWidth();
        double tempo = this.piece.tempo;
        // Time per weight unit: with tempo 120 and minInterval 0.25, spb = 60/120*0.25 = 0.125, so
        // two notes 4 weight units apart start 0.5 apart.
        double spb = 60.0 / tempo * this.piece.minInterval;
        // Measure length in quarter units, passed to isAtValue: 3/4 gives ba 1 and ml 3, and 6/8
        // gives ba 0.5 and ml 3.
        double ba = 4.0 / this.piece.beatDenominator;
        double ml = this.piece.beatNumerator * ba;
        int count = note.size();
        LinearMap n2;
        LinkState prevTimestamp;
        if (count > 0) {
            prevTimestamp = note.get(0);
            double score = prevTimestamp.score;
            // A note's own tempo applies to the gap that follows it: spb is switched here, before
            // the next range's start is computed from it.
            if (score != 0.0 && score != tempo) {
                spb = 60.0 / score * this.piece.minInterval;
                tempo = score;
            }

            // The first range starts at piece.startTime and list index 0 whether or not its note
            // is enabled. endIndex holds the note's system, count its measure index and timestamp
            // its serial.
            n2 = new LinearMap();
            n2.timestamp = prevTimestamp.serial;
            n2.startIndex = 0;
            n2.endIndex = prevTimestamp.startIndex;
            n2.count = prevTimestamp.index;
            // With the default head width 25, the plain case starts half a head (12.5) left of
            // getBestIndex, and the tap area reaches another half head further left.
            if (prevTimestamp.isAtValue(ml)) {
                n2.startValue = prevTimestamp.getBestIndex()
                        - (prevTimestamp.getIndex() - prevTimestamp.getBestIndex() - headWidth * 2.0);
            } else {
                n2.startValue = prevTimestamp.getBestIndex() - headWidth / 2.0;
            }

            n2.minValue = n2.startValue - 0.5 * headWidth;
            n2.startPos = startPosition;
            this.noteRanges.add(n2);
        } else {
            n2 = null;
            prevTimestamp = null;
        }

        for (int i1 = 1; i1 < count; i1++) {
            LinkState n4 = note.get(i1);
            boolean enabled;
            // Only notes whose primary or secondary detail is enabled get a range. A skipped note
            // leaves prevTimestamp alone, so the next enabled note's start is measured from the
            // last enabled one and the skipped gap still counts.
            if (n4.primary != null && n4.primary.detail != null && n4.primary.detail.enabled) {
                enabled = true;
            } else {
                enabled = n4.secondary != null && n4.secondary.detail != null && n4.secondary.detail.enabled;
            }

            if (enabled) {
                // New start = previous start + weight gap × spb: weights 8 and 12 at spb 0.125 put
                // this range 0.5 after the previous one.
                double sm = n2.startPos + (n4.weight - prevTimestamp.weight) * spb;
                n2 = new LinearMap();
                n2.timestamp = n4.serial;
                n2.startIndex = i1;
                n2.endIndex = n4.startIndex;
                n2.count = n4.index;
                if (n4.isAtValue(ml)) {
                    // A note one measure after the previous note and on the same system starts one
                    // head width right of the previous note's getIndex.
                    n2.startValue = n4.startIndex == prevTimestamp.startIndex && n4.index - prevTimestamp.index == 1
                            ? prevTimestamp.getIndex() + headWidth
                            : n4.getBestIndex() - (n4.getIndex() - n4.getBestIndex() - headWidth * 2.0);
                } else {
                    n2.startValue = n4.getBestIndex() - headWidth / 2.0;
                }

                // Later ranges extend their tap area only a third of a head (about 8.3 for 25) to
                // the left, against half a head for the first range.
                n2.minValue = n2.startValue - headWidth * 0.3333333333333333;
                n2.startPos = sm;
                this.noteRanges.add(n2);
                double newTempo = n4.score;
                if (newTempo != 0.0 && newTempo != tempo) {
                    spb = 60.0 / newTempo * this.piece.minInterval;
                    tempo = newTempo;
                }

                prevTimestamp = n4;
            }
        }

        // Closes each range but the last against its successor. If the successor is on the same
        // system, lies to the right and is less than two measures later, the ranges abut: endValue
        // takes its startValue and maxValue its minValue, so the tap areas neither overlap nor
        // leave a gap. Otherwise the end comes from the note's getIndex less half a head, or two
        // heads past the start when getIndex is -1.
        int lastIndex = this.noteRanges.size() - 1;

        int next;
        for (int idx = 0; idx < lastIndex; idx = next) {
            LinearMap current = this.noteRanges.get(idx);
            next = idx + 1;
            LinearMap following = this.noteRanges.get(next);
            if (following.endIndex == current.endIndex && following.count - current.count < 2
                    && following.startValue < current.startValue) {
                String message = "Note range " + next + " confilits with previous range! s: " + following.endIndex
                        + ", m: " + following.count;
            }

            if (following.endIndex == current.endIndex && following.startValue > current.startValue
                    && following.count - current.count < 2) {
                current.endValue = following.startValue;
                current.maxValue = following.minValue;
            } else {
                int endX = note.get(current.startIndex).getIndex();
                double maxValue;
                if (endX == -1) {
                    current.endValue = current.startValue + headWidth * 2.0;
                    maxValue = current.minValue + headWidth * 2.0;
                } else {
                    maxValue = endX - headWidth / 2.0;
                    current.endValue = maxValue;
                }
                current.maxValue = maxValue;
            }

            if (current.endValue < current.startValue) {
                String message = "Note range " + idx + " has an inverse order! s: " + current.endIndex + ", m: "
                        + current.count;
            }

            // endPos equals the successor's startPos, so the time spans tile with no gap;
            // computeSlope runs only after both ends are set.
            current.endPos = following.startPos;
            current.computeSlope();
        }

        // The last range is ended from the final note of the list and the tempo of the last
        // enabled note. Its length uses the larger level of the labelled details, or 0 if neither
        // detail has a label.
        LinkState lastNote = note.get(note.size() - 1);
        double lastScore = prevTimestamp.score;
        if (lastScore != 0.0 && lastScore != tempo) {
            spb = 60.0 / lastScore * this.piece.minInterval;
        }

        LinearMap twh = this.noteRanges.get(this.noteRanges.size() - 1);
        boolean hasSecondary = lastNote.secondary != null && lastNote.secondary.detail != null
                && lastNote.secondary.detail.label != null;
        boolean hasPrimary = lastNote.primary != null && lastNote.primary.detail != null
                && lastNote.primary.detail.label != null;
        double level = hasSecondary ? lastNote.secondary.detail.level : 0.0;
        double primaryLevel = hasPrimary ? lastNote.primary.detail.level : 0.0;
        if (hasSecondary && hasPrimary) {
            if (primaryLevel > level) {
                level = primaryLevel;
            }
        } else if (hasPrimary) {
            level = primaryLevel;
        } else if (!hasSecondary) {
            level = 0.0;
        }

        // level/minInterval × spb reduces to level × 60/tempo, so level 1 at tempo 120 adds 0.5
        // whatever minInterval is.
        twh.endPos = twh.startPos + level / this.piece.minInterval * spb;
        int endX = lastNote.getIndex();
        double maxValue;
        if (endX == -1) {
            twh.endValue = twh.startValue + headWidth * 2.0;
            maxValue = twh.minValue + headWidth * 2.0;
        } else {
            // Unlike the other ranges, the last one ends at getIndex itself, without subtracting
            // half a head.
            maxValue = endX;
            twh.endValue = maxValue;
        }
        twh.maxValue = maxValue;

        twh.computeSlope();
        this.pieceEndTime = twh.endPos - 0.0;
    }

    /**
     * Builds the notes into a SparseArray, whose values are read back in ascending key order. Bit
     * 2 of need selects leftNotes and trackNotes1ByMeasure, bit 1 rightNotes and
     * trackNotes2ByMeasure, and 3 takes both. Each note's cost is its weight gap to the previous
     * note (0 for the first), and rankB is its position; updateNoteSelection uses both to
     * re-weight a route. Returns false when a note points at a system beyond systemViews.
     */
    protected boolean collectNotes(int need, List<LinkState> dest) {
        SparseArray<LinkState> map = new SparseArray<>();
        boolean allowMerge = this.allowNoteCollection();
        boolean v1 = (need & 2) != 0;
        if (v1) {
            ChartBuilder.buildNodesFromList(this.piece, this.piece.leftNotes, map, true, this.renderHelper, -1, allowMerge);
        }

        boolean v2 = (need & 1) != 0;
        if (v2) {
            ChartBuilder.buildNodesFromList(this.piece, this.piece.rightNotes, map, false, this.renderHelper, -1, allowMerge);
        }

        if (v1) {
            ChartBuilder.buildNodeMap(this.piece, this.piece.trackNotes1ByMeasure, map, true, this.renderHelper);
        }

        if (v2) {
            ChartBuilder.buildNodeMap(this.piece, this.piece.trackNotes2ByMeasure, map, false, this.renderHelper);
        }

        List<LinkState> allNotes = new ArrayList<>();
        LinkState lastNote = map.valueAt(0);
        int n = map.size();

        for (int i1 = 0; i1 < n; i1++) {
            LinkState current = map.valueAt(i1);
            current.cost = current.weight - lastNote.weight;
            allNotes.add(current);
            current.rankB = i1;
            lastNote = current;
        }

        this.updateNoteSelection(allNotes);
        int size = allNotes.size();
        if (this.noteIndexById == null) {
            this.noteIndexById = new HashMap<>();
        } else {
            this.noteIndexById.clear();
        }

        for (int i1 = 0; i1 < size; i1++) {
            LinkState current = allNotes.get(i1);
            // Notes without path data stay out of dest and of the per-system sprites. A kept note
            // is registered in its system's sprites under its index in dest, the same index
            // noteIndexById stores.
            if (current.hasPathData()) {
                int systemIndex = current.startIndex;
                if (systemIndex >= this.systemViews.size()) {
                    return false;
                }

                ScoreView2 system = this.systemViews.get(systemIndex);
                int index = dest.size();
                system.sprites.append(index, current);
                this.noteIndexById.put(current.serial, index);
                dest.add(current);
            }
        }

        return true;
    }

    /**
     * Builds the visible score once both downloads have finished. It computes a crop box for each
     * system, cuts each page image into strips, and adds a title strip and one ScoreBoard per
     * system. It then collects notes, lays out ranges, calls onLoadFinished and selects the first
     * note. A page that fails to load reports onError2 with type "png" and stops before any view
     * is added.
     */
    protected void loadScoreImages() {
        this.allNotes = new ArrayList<>();
        this.systemViews = new ArrayList<>();
        this.scrollOffsets = new ArrayList<>();
        List<FrameBuffer> frames = new ArrayList<>();
        PieceData pieceData = this.piece;
        String bookFolder = this.getBookFolder();
        List<Float> elevations = this.scrollOffsets;
        // When Config.paused, each crop is reduced to an alpha-only FrameBuffer. Otherwise the
        // crops are kept as bitmaps in pieceData.bitmaps.
        if (Config.paused) {
            // Systems of a page must be consecutive in systemPages key order: a new group starts
            // whenever p differs from the previous entry, and put would replace an earlier group
            // for the same page.
            SparseArray<SystemPageMapJson> pages = pieceData.systemPages;
            SparseArray<List<BoundingBox>> groupedBounds = new SparseArray<>();
            List<BoundingBox> pageBounds = new ArrayList<>();
            int lastPage = -1;

            for (int i = 0; i < pages.size(); i++) {
                SystemPageMapJson system = pages.valueAt(i);
                int page = system.p;
                if (page != lastPage) {
                    pageBounds = new ArrayList<>();
                    groupedBounds.put(page, pageBounds);
                    lastPage = page;
                }

                // With non-zero t and b, top is t and height is b+1-t. Otherwise a non-zero
                // systemHeight is centred on y, and failing that, the height from h plus a fixed
                // amount is centred on y. Width is a fixed 1500 from the default left edge.
                double height = system.h + 208.39999999999998;
                double left = MeasureDefaults.DEFAULT_SIZE.x;
                double y = system.y;
                double centeredTop = y - height / 2.0;
                double top = system.t;
                if (top != 0.0 && system.b != 0.0) {
                    height = system.b + 1.0 - top;
                } else if (pieceData.systemHeight != 0) {
                    height = pieceData.systemHeight;
                    top = y - height / 2.0;
                } else {
                    top = centeredTop;
                }

                BoundingBox bbox = new BoundingBox();
                bbox.left = left;
                bbox.top = top;
                bbox.right = left + 1500.0;
                bbox.bottom = top + height;
                pageBounds.add(bbox);
            }

            int pageCount = groupedBounds.size();
            for (int i = 0; i < pageCount; i++) {
                List<BoundingBox> bounds = groupedBounds.valueAt(i);
                // The first strip of each page is pinned to a fixed top, a different one on the
                // first page. Neighbours are split at the integer midpoint: upper bottom 400 and
                // lower top 380 give bottom 390 and top 391, so the strips tile the page without
                // overlap.
                bounds.get(0).top = i == 0 ? 225.0 : 152.0;
                int last = bounds.size() - 1;
                int i1 = 0;
                while (i1 < last) {
                    BoundingBox upper = bounds.get(i1);
                    i1++;
                    BoundingBox lower = bounds.get(i1);
                    upper.bottom = (int) ((upper.bottom + lower.top) / 2.0);
                    lower.top = upper.bottom + 1.0;
                }
            }

            int[] pixelBuffer = null;
            boolean loaded = true;
            for (int i = 0; i < pageCount; i++) {
                int keyAt = groupedBounds.keyAt(i);
                // Page images are named pieceId-(key+1) in the book folder, so page key 0 of piece
                // 12 reads 12-1, with the extension from ViewUtils.abbreviateExtension.
                String imageName = String.valueOf(pieceData.pieceId) + "-" + String.valueOf(keyAt + 1);
                try {
                    Bitmap scanMeasures;
                    if (bookFolder != null) {
                        String file = bookFolder + "/" + imageName + "." + ViewUtils.abbreviateExtension("png");
                        try (FileInputStream in = new FileInputStream(file)) {
                            scanMeasures = BitmapFactory.decodeStream(in);
                        }
                    } else {
                        scanMeasures = null;
                    }

                    if (scanMeasures == null) {
                        String cannotLoadError = "Cannot load score picture for" + bookFolder + "/" + imageName + "."
                                + ViewUtils.abbreviateExtension("png");
                        loaded = false;
                        break;
                    }

                    List<BoundingBox> bounds = groupedBounds.valueAt(i);
                    int boundCount = bounds.size();
                    for (int i1 = 0; i1 < boundCount; i1++) {
                        BoundingBox bound = bounds.get(i1);
                        // Crop edges are inclusive, hence the +1 on width and height. The +0.2
                        // before truncation lets a left of 80.85 become 81, while 80.5 stays 80.
                        int normalLeft = (int) (bound.left + 0.2);
                        int normalTop = (int) bound.top;
                        int normalRight = (int) (bound.right + 0.2);
                        int width = normalRight - normalLeft + 1;
                        int height = (int) bound.bottom - normalTop + 1;
                        Bitmap cropped = Bitmap.createBitmap(scanMeasures, normalLeft, normalTop, width, height);
                        // beatTimes is indexed by the running crop count, so the nth crop across
                        // all pages uses beatTimes[n]; its offset is the box top minus that value.
                        if (elevations != null && pieceData.beatTimes != null) {
                            float offset = pieceData.beatTimes.get(frames.size()).floatValue();
                            elevations.add((float) (bound.top - offset));
                        }

                        // One int buffer is reused across crops and reallocated only when a crop's
                        // pixel count differs.
                        if (pixelBuffer == null) {
                            pixelBuffer = new int[width * height];
                        } else if (pixelBuffer.length != width * height) {
                            pixelBuffer = new int[width * height];
                        }

                        cropped.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
                        FrameBuffer frame = new FrameBuffer(width, height);
                        int length = pixelBuffer.length;
                        // keep only the alpha channel of each pixel
                        for (int i2 = 0; i2 < length; i2++) {
                            // The arithmetic shift brings alpha into the low byte and the byte
                            // cast drops the rest, so 0x80FFFFFF yields (byte)0x80.
                            frame.pixels[i2] = (byte) (pixelBuffer[i2] >> 24);
                        }

                        frames.add(frame);
                        // Each crop, and each page bitmap after its crops, is recycled once
                        // copied, so only the alpha frames remain.
                        cropped.recycle();
                    }

                    scanMeasures.recycle();
                } catch (Exception e) {
                    String cannotLoadError = "Cannot load score picture for" + bookFolder + "/" + imageName + "."
                            + ViewUtils.abbreviateExtension("png");
                    e.printStackTrace();
                    loaded = false;
                    break;
                }
            }

            if (!loaded) {
                ScoreListener delegate = this.delegate;
                if (delegate != null) {
                    delegate.onError2("无法读取图片", "png", "");
                }
                return;
            }
        } else {
            boolean loaded = true;
            // Crops are cached in pieceData.bitmaps and rebuilt only after releaseBitmaps has set
            // it to null; on a cached run scrollOffsets stays empty.
            if (pieceData.bitmaps == null) {
                pieceData.bitmaps = new ArrayList<>();
                SparseArray<SystemPageMapJson> pages = pieceData.systemPages;
                SparseArray<List<BoundingBox>> groupedBounds = new SparseArray<>();
                List<BoundingBox> pageBounds = new ArrayList<>();
                int lastPage = -1;

                for (int i = 0; i < pages.size(); i++) {
                    SystemPageMapJson system = pages.valueAt(i);
                    int page = system.p;
                    if (page != lastPage) {
                        pageBounds = new ArrayList<>();
                        groupedBounds.put(page, pageBounds);
                        lastPage = page;
                    }

                    double height = system.h + 208.39999999999998;
                    double left = MeasureDefaults.DEFAULT_SIZE.x;
                    double y = system.y;
                    double centeredTop = y - height / 2.0;
                    double top = system.t;
                    if (top != 0.0 && system.b != 0.0) {
                        height = system.b + 1.0 - top;
                    } else if (pieceData.systemHeight != 0) {
                        height = pieceData.systemHeight;
                        top = y - height / 2.0;
                    } else {
                        top = centeredTop;
                    }

                    BoundingBox bbox = new BoundingBox();
                    bbox.left = left;
                    bbox.top = top;
                    bbox.right = left + 1500.0;
                    bbox.bottom = top + height;
                    pageBounds.add(bbox);
                }

                int pageCount = groupedBounds.size();
                for (int i = 0; i < pageCount; i++) {
                    List<BoundingBox> bounds = groupedBounds.valueAt(i);
                    BoundingBox first = bounds.get(0);
                    if (i == 0) {
                        first.top = 225.0;
                    } else {
                        first.top = 152.0;
                    }
                    int last = bounds.size() - 1;
                    int i1 = 0;
                    while (i1 < last) {
                        BoundingBox upper = bounds.get(i1);
                        i1++;
                        BoundingBox lower = bounds.get(i1);
                        upper.bottom = (int) ((upper.bottom + lower.top) / 2.0);
                        lower.top = upper.bottom + 1.0;
                    }
                }

                for (int i = 0; i < pageCount; i++) {
                    int keyAt = groupedBounds.keyAt(i);
                    String imageName = String.valueOf(pieceData.pieceId) + "-" + String.valueOf(keyAt + 1);
                    try {
                        Bitmap scanMeasures;
                        if (bookFolder != null) {
                            String file = bookFolder + "/" + imageName + "." + ViewUtils.abbreviateExtension("png");
                            try (FileInputStream in = new FileInputStream(file)) {
                                scanMeasures = BitmapFactory.decodeStream(in);
                            }
                        } else {
                            scanMeasures = null;
                        }

                        if (scanMeasures == null) {
                            String cannotLoadError = "Cannot load score picture for" + bookFolder + "/" + imageName
                                    + "." + ViewUtils.abbreviateExtension("png");
                            loaded = false;
                            break;
                        }

                        List<BoundingBox> bounds = groupedBounds.valueAt(i);
                        int boundCount = bounds.size();
                        for (int i1 = 0; i1 < boundCount; i1++) {
                            BoundingBox bound = bounds.get(i1);
                            int normalLeft = (int) (bound.left + 0.2);
                            int normalTop = (int) bound.top;
                            Bitmap cropped = Bitmap.createBitmap(scanMeasures, normalLeft, normalTop,
                                    (int) (bound.right + 0.2) - normalLeft + 1, (int) bound.bottom - normalTop + 1);
                            if (elevations != null && pieceData.beatTimes != null) {
                                float offset = pieceData.beatTimes.get(pieceData.bitmaps.size()).floatValue();
                                elevations.add((float) (bound.top - offset));
                            }
                            pieceData.bitmaps.add(cropped);
                        }

                        scanMeasures.recycle();
                    } catch (Exception e) {
                        String cannotLoadError = "Cannot load score picture for" + bookFolder + "/" + imageName + "."
                                + ViewUtils.abbreviateExtension("png");
                        e.printStackTrace();
                        loaded = false;
                        break;
                    }
                }
            }

            if (!loaded) {
                ScoreListener delegate = this.delegate;
                if (delegate != null) {
                    delegate.onError2("无法读取图片", "png", "");
                }
                return;
            }
        }

        pieceData = this.piece;
        bookFolder = this.getBookFolder();

        boolean coverLoaded = true;
        // The title strip is cut from page 1 at a fixed rectangle and cached in thumbnails. A read
        // failure only drops the title: no error is reported and loading goes on.
        if (pieceData.thumbnails == null) {
            pieceData.thumbnails = new ArrayList<>();
            String coverName = String.valueOf(pieceData.pieceId) + "-1";
            Bitmap cover = null;
            if (bookFolder != null) {
                try {
                    String coverFile = bookFolder + "/" + coverName + "." + ViewUtils.abbreviateExtension("png");
                    try (FileInputStream in = new FileInputStream(coverFile)) {
                        cover = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    String cannotLoadError = "Cannot load score picture for" + bookFolder + "/" + coverName + "."
                            + ViewUtils.abbreviateExtension("png");
                    e.printStackTrace();
                    coverLoaded = false;
                }
            }

            if (coverLoaded && cover != null) {
                int offset = (int) 80.2;
                Bitmap thumbnail = Bitmap.createBitmap(cover, offset, offset, (int) 1500.2, (int) 145.2);
                pieceData.thumbnails.add(thumbnail);
            }
        }

        // Without ornaments or route data, visibleNotes is the same list object as allNotes, so
        // clearing or filling one changes the other.
        this.visibleNotes = this.piece.hasOrnaments || this.piece.jumpList != null || this.piece.markList != null
                ? new ArrayList<>() : this.allNotes;
        // If the activity is gone, the crops stay loaded but no views are built and no notes are
        // collected.
        Activity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        this.updateScoreMargin();
        int top;
        if (coverLoaded && this.piece.thumbnails != null && this.piece.thumbnails.size() > 0) {
            Bitmap image = this.piece.thumbnails.get(0);
            int height = image.getHeight();
            int width = image.getWidth();
            // The title keeps its aspect ratio when the content width is narrower than the image:
            // width 1000 and margin 50 give 900, so a 1500×145 image gets height 900×145/1500 =
            // 87.
            int available = this.viewWidth - ScoreView2.scoreMarginX * 2;
            if (available < width) {
                height = (int) ((double) available * image.getHeight() / width);
            }

            this.titleImage = new ImageView(activity);
            this.titleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.titleImage.setImageBitmap(image);
            this.pageContainer.addView(this.titleImage, new LinearLayout.LayoutParams(-1, height));
            top = 0 + height;
        } else {
            top = 0;
        }

        // Expects at least systemCount crops in frames or pieceData.bitmaps, one per system in the
        // same order. Each board sits in its own RelativeLayout as tall as its background, stacked
        // in pageContainer, and systemTops[i] is the sum of all heights above it, title included.
        this.systemTops = new int[this.piece.systemCount];
        for (int i = 0; i < this.piece.systemCount; i++) {
            ScoreBoard board;
            if (Config.paused) {
                FrameBuffer frame = frames.get(i);
                board = new ScoreBoard(activity, this.viewWidth, i, frame);
            } else {
                board = new ScoreBoard(activity, this.viewWidth, i, this.piece);
            }

            board.setFillBackground(false);
            board.setDoodleDrawingControl(this.doodleControl);
            this.systemViews.add(board);
            int backgroundHeight = board.getBackgroundHeight();
            board.setViewport(top);
            RelativeLayout parentLayout = new RelativeLayout(activity);
            parentLayout.addView(board, new RelativeLayout.LayoutParams(-1, -1));
            this.pageContainer.addView(parentLayout, new LinearLayout.LayoutParams(-1, backgroundHeight));
            board.setParentLayout(parentLayout);
            board.addToLayout(parentLayout, this.indicatorColorResId);
            this.systemTops[i] = top;
            if (this.scrollOffsets.size() > 0) {
                float offset = this.scrollOffsets.get(i).floatValue();
                if (offset > 0.0F) {
                    board.setScrollTopOffset(offset);
                }
            }

            top += backgroundHeight;
            board.setOnTouchListener(this.touchListener);
        }

        // A synthetic scroll to 0 sets the first shown window and
        // viewportState.firstVisible/lastVisible before any real scroll arrives.
        this.onScrollChanged3(this.scrollView, 0, 0, 0, 0);
        // Notes are collected only now because collection registers each note in its system's view
        // and fails for a system not yet in systemViews.
        if (!this.collectNotesChecked(this.piece.handMode, this.allNotes)) {
            ScoreListener delegate = this.delegate;
            if (delegate != null) {
                delegate.onError2("无法处理相关资源：" + this.bookId + "-" + this.pieceId, "json", "");
                return;
            }
        }

        this.layoutNotes();
        ScoreListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onLoadFinished();
        }
        this.selectFirstNote();
    }

    /**
     * Recycles and nulls the cached crops and title strips, so the next loadScoreImages decodes
     * them again.
     */
    public void releaseBitmaps() {
        PieceData pieceData = this.piece;
        if (pieceData != null) {
            if (pieceData.bitmaps != null) {
                for (int i = 0; i < pieceData.bitmaps.size(); i++) {
                    pieceData.bitmaps.get(i).recycle();
                }
                pieceData.bitmaps.clear();
            }
            pieceData.bitmaps = null;
            if (pieceData.thumbnails != null) {
                for (int i = 0; i < pieceData.thumbnails.size(); i++) {
                    pieceData.thumbnails.get(i).recycle();
                }
                pieceData.thumbnails.clear();
            }
            pieceData.thumbnails = null;
        }
    }

    public void checkSystemViews() {
        for (ScoreView2 view : this.systemViews) {
            view.getClass();
        }
    }

    /**
     * Appends one pass over notes to route, expanding repeats. A note whose isUsable is true
     * closes a repeat: the first time it is reached, the scan goes back to just after the last
     * note flagged by hasFlagBit2 (to index 0 if none was seen) and plays the section again. With
     * rule.pass 1 the pass stops at stopMeasure. Otherwise it may start after restartMeasure, stop
     * at endMeasure and jump from jumpMeasure to jumpTarget.
     */
    private void appendRoute(List<LinkState> notes, List<LinkState> route, SelectionRule rule) {
        int index = 0;
        if (rule.pass == 2 && rule.restartMeasure != -1) {
            // findNoteIndex starts looking after index 0, so a restart on the very first note is
            // not found and scanning starts at 0 anyway.
            int found = findNoteIndex(0, notes, rule.restartMeasure);
            if (found != -1) {
                index = found;
            }
        }

        int size = notes.size();
        int repeatStart = -1;
        int pass = 1;
        for (; index < size; index++) {
            LinkState note = notes.get(index);
            LinkState next = null;
            if (rule.pass == 1) {
                if (this.piece.skipMeasures && this.piece.repeats1.contains(note.index)) {
                    continue;
                }
                if (index + 1 < size) {
                    next = notes.get(index + 1);
                }
                // When the stop note itself closes a repeat and this is the first time through,
                // the scan does not end: the repeat is replayed and the stop is taken on the
                // second time through.
                if (matchesNoteCode(note, next, rule.stopMeasure)) {
                    boolean repeatEnd = note.isUsable();
                    if (!repeatEnd || repeatEnd && pass == 2) {
                        route.add(note.copy());
                        return;
                    }
                }
            } else {
                if (this.piece.skipMeasures && this.piece.repeats2.contains(note.index)) {
                    continue;
                }
                if (index + 1 < size) {
                    next = notes.get(index + 1);
                }
                if (matchesNoteCode(note, next, rule.endMeasure)) {
                    route.add(note.copy());
                    return;
                }
                if (matchesNoteCode(note, next, rule.jumpMeasure)) {
                    route.add(note.copy());
                    // The target search starts after the current index, and index-- offsets the
                    // loop increment so the target note itself is scanned next; a missing target
                    // ends the route here.
                    index = findNoteIndex(index, notes, rule.jumpTarget);
                    if (index == -1) {
                        return;
                    }
                    index--;
                    continue;
                }
            }

            boolean repeatEnd = note.isUsable();
            if (repeatEnd && pass == 1) {
                // go back and play the repeated part a second time
                route.add(note.copy());
                pass = 2;
                // The loop increment then moves to repeatStart+1; with no recorded start, -1
                // becomes 0.
                index = repeatStart;
            } else {
                boolean startsRepeat;
                if (note.primary == null || note.primary.detail == null) {
                    startsRepeat = note.secondary != null && note.secondary.detail != null
                            && note.secondary.detail.hasFlagBit2();
                } else {
                    startsRepeat = note.primary.detail.hasFlagBit2();
                }
                if (startsRepeat) {
                    repeatStart = index;
                }
                List<Integer> skips;
                // On the second time through a repeat, measures listed in repeats2 are left
                // out. On the first time, or when that list is null, every note is kept.
                if (pass == 1 || (skips = this.piece.repeats2) == null
                        || pass == 2 && !skips.contains(note.index)) {
                    route.add(note.copy());
                }
                // Leaving the repeat resets pass, so a later repeat sign is played twice again.
                if (repeatEnd && pass == 2) {
                    pass = 1;
                }
            }
        }
    }

    /**
     * Only scrolls of this view's own scroll view count. The viewport's top follows scrollY and
     * its bottom moves by the same amount, keeping its height; the same Viewport object was handed
     * to doodleLayout in buildViews and relayout.
     */
    @Override
    public void onScrollChanged3(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (view == this.scrollView) {
            Viewport viewport = this.viewportState.viewport;
            float top = viewport.top;
            float delta = scrollY - top;
            viewport.top = top + delta;
            viewport.bottom += delta;
            if (this.doodleLayout.getVisibility() == View.VISIBLE) {
                this.doodleLayout.selectPage(0);
            }
            // findSystemIndex returns the first system whose top is at or below scrollY, hence the
            // +1. With tops 0, 300 and 600 and scrollY 350 it returns 2, giving first 1 and last
            // min(7, 2). Past the last top it returns -1 and the window is left unchanged.
            int system = findSystemIndex(scrollY);
            if (system != -1) {
                int first = system - this.preloadBefore + 1;
                int last = system + this.preloadAfter + 1;
                if (first < 0) {
                    first = 0;
                }
                int size = this.systemViews.size();
                if (last >= size) {
                    last = size - 1;
                }
                this.viewportState.firstVisible = first;
                this.viewportState.lastVisible = last;
                // Each system outside the window is hidden, not only those that just left it.
                for (int i = 0; i < size; i++) {
                    ScoreView2 systemView = this.systemViews.get(i);
                    if (i >= first && i <= last) {
                        systemView.setShown(true);
                    } else {
                        systemView.setShown(false);
                    }
                }
            }
        }
    }

    /**
     * Runs the same collection as collectNotes, through ChartBuilder builders that fill a plain
     * list and share one string-keyed map across all four calls. The first builder that returns
     * false ends the collection with false.
     */
    protected boolean collectNotesChecked(int need, List<LinkState> dest) {
        HashMap<String, Integer> map = new HashMap<>();
        ArrayList<LinkState> notes = new ArrayList<>();
        boolean allowMerge = this.allowNoteCollection();
        boolean v1 = (need & 2) != 0;
        if (v1 && !ChartBuilder.buildNodesWithMap(this.piece, this.piece.leftNotes, notes, true, this.renderHelper,
                -1, allowMerge, map)) {
            return false;
        }

        boolean v2 = (need & 1) != 0;
        if (v2 && !ChartBuilder.buildNodesWithMap(this.piece, this.piece.rightNotes, notes, false, this.renderHelper,
                -1, allowMerge, map)) {
            return false;
        }

        if (v1 && !ChartBuilder.buildNodes(this.piece, this.piece.trackNotes1ByMeasure, notes, true,
                this.renderHelper, map)) {
            return false;
        }

        if (v2 && !ChartBuilder.buildNodes(this.piece, this.piece.trackNotes2ByMeasure, notes, false,
                this.renderHelper, map)) {
            return false;
        }

        this.updateNoteSelection(notes);
        int size = notes.size();
        if (this.noteIndexById == null) {
            this.noteIndexById = new HashMap<>();
        } else {
            this.noteIndexById.clear();
        }

        for (int i = 0; i < size; i++) {
            LinkState current = notes.get(i);
            if (current.hasPathData()) {
                int systemIndex = current.startIndex;
                if (systemIndex >= this.systemViews.size()) {
                    return false;
                }

                ScoreView2 system = this.systemViews.get(systemIndex);
                int index = dest.size();
                system.sprites.append(index, current);
                this.noteIndexById.put(current.serial, index);
                dest.add(current);
            }
        }

        return true;
    }

    /**
     * The ribbon layout's LayoutParams must hold explicit pixel sizes, since their width and
     * height become viewWidth and viewHeight directly; MATCH_PARENT or WRAP_CONTENT would give -1
     * or -2. buildViews runs last because it reads the size and the viewport set up before it.
     */
    public ScoreView(Activity activity, RelativeLayout ribbonLayout, int bookId, int pieceId, int orientation) {
        super(activity);
        ViewGroup.LayoutParams layoutParams = ribbonLayout.getLayoutParams();
        this.viewWidth = layoutParams.width;
        this.viewHeight = layoutParams.height;
        this.doodleControl = new DrawState();
        this.viewportState = new ViewportState();
        this.viewportState.viewport = new Viewport(0.0F, 0.0F, this.viewWidth, this.viewHeight);
        this.renderHelper = new NoteTable();
        this.renderHelper.buildTable();
        this.activityRef = new WeakReference<>(activity);
        this.bookId = bookId;
        this.pieceId = pieceId;
        this.selectedSystem = -1;
        this.orientation = orientation;
        this.buildViews(ribbonLayout);
    }

    /**
     * Searches strictly after from, so from 5 checks index 6 first. Returns -1 when no later note
     * has that measure index.
     */
    private int findNoteIndex(int from, List<LinkState> notes, int measure) {
        int size = notes.size();
        while (++from < size) {
            if (notes.get(from).index == measure) {
                return from;
            }
        }
        return -1;
    }

    /**
     * Builds ribbonLayout → contentLayout → scroll view → vertical pageContainer. doodleLayout is
     * added after the scroll view so it lies above it, and stays hidden (GONE) until
     * showDoodleLayer. The doodle page file is pieceId.dle in the book folder. Without a live
     * activity nothing is built.
     */
    private void buildViews(RelativeLayout ribbonLayout) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            this.contentLayout = new RelativeLayout(activity);
            this.contentLayout.setBackgroundColor(Color.parseColor("#FFFCF7"));
            RelativeLayout.LayoutParams ribbonParams = new RelativeLayout.LayoutParams(-1, -1);
            ribbonLayout.addView(this.contentLayout, ribbonParams);
            this.scrollView = new XSScrollView(activity);
            this.scrollView.setXSOnScrollChangedListener(this);
            RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(-1, -1);
            this.contentLayout.addView(this.scrollView, scrollParams);
            this.pageContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(-1, -1);
            this.pageContainer.setOrientation(1);
            this.scrollView.addView(this.pageContainer, containerParams);
            this.doodleLayout = new DoodleLayout(activity);
            this.contentLayout.addView(this.doodleLayout, scrollParams);
            this.doodleLayout.setScreenSize(this.viewWidth, this.viewHeight);
            this.doodleLayout.setVisibility(8);
            List<String> pageList = new ArrayList<>();
            pageList.add(this.getBookFolder() + "/" + String.format("%d.dle", Integer.valueOf(this.pieceId)));
            this.doodleLayout.setPageNames(pageList);
            this.doodleLayout.setViewport(this.viewportState.viewport);
        }
    }

    /**
     * Turns the collected notes into the order they are played and fills visibleNotes. Without
     * ornaments, jumpList or markList it returns at once, leaving visibleNotes the same object as
     * allNotes, so collection fills both. Otherwise the jumpList (type, measure) pairs choose the
     * stop of the first pass: the first pair of type 1 or 4, or of type 2 or 3, which also asks
     * for a second pass.
     */
    private void updateNoteSelection(List<LinkState> notes) {
        PieceData pieceData = this.piece;
        if (!pieceData.hasOrnaments && pieceData.jumpList == null && pieceData.markList == null) {
            return;
        }
        SelectionRule rule = new SelectionRule();
        if (pieceData.jumpList != null && pieceData.markList != null) {
            int pairs = pieceData.jumpList.size() / 2;
            for (int i = 0; i < pairs; i++) {
                int i1 = i * 2;
                int type = this.piece.jumpList.get(i1).intValue();
                if (type == 1 || type == 4) {
                    rule.active = true;
                    rule.stopMeasure = this.piece.jumpList.get(i1 + 1).intValue();
                    break;
                }
                if (type == 2 || type == 3) {
                    rule.active = true;
                    rule.stopMeasure = this.piece.jumpList.get(i1 + 1).intValue();
                    rule.secondPass = true;
                    break;
                }
            }
        }

        ArrayList<LinkState> route = new ArrayList<>();
        appendRoute(notes, route, rule);
        if (rule.active) {
            // markList is non-null here because active is only set when both lists exist. A
            // later pair of the same type overrides an earlier one.
            int pairs = this.piece.markList.size() / 2;
            for (int i = 0; i < pairs; i++) {
                int i1 = i * 2;
                int type = this.piece.markList.get(i1).intValue();
                if (type == 5) {
                    rule.endMeasure = this.piece.markList.get(i1 + 1).intValue();
                } else if (type == 6) {
                    rule.jumpMeasure = this.piece.markList.get(i1 + 1).intValue();
                } else if (type == 2) {
                    rule.jumpTarget = this.piece.markList.get(i1 + 1).intValue();
                } else if (type == 0) {
                    rule.restartMeasure = this.piece.markList.get(i1 + 1).intValue();
                }
            }
            // A second pass is appended only when an end measure was marked or the jump pair asked
            // for one; it uses the rule's restart, end and jump measures.
            if (rule.endMeasure != -1 || rule.secondPass) {
                rule.pass = 2;
                appendRoute(notes, route, rule);
            }
        }

        // Re-weights the route from 0. For flagged pieces each step adds the note's cost. After a
        // jump or repeat, where rankB is not one past the previous note's, it adds the cost of the
        // note that followed the previous one in score order instead: going back from rank 10 to
        // rank 3 adds rank 11's cost, not rank 3's. Otherwise each step adds exactly 1. route must
        // not be empty.
        LinkState previous = route.get(0);
        previous.weight = 0.0;
        int size = route.size();
        if (this.piece.isFlagged()) {
            for (int i = 1; i < size; i++) {
                LinkState current = route.get(i);
                current.weight = previous.weight + current.cost;
                int nextRank = previous.rankB + 1;
                if (current.rankB != nextRank && nextRank < notes.size()) {
                    LinkState following = notes.get(previous.rankB + 1);
                    current.weight = previous.weight + following.cost;
                }
                previous = current;
            }
        } else {
            for (int i = 1; i < size; i++) {
                LinkState current = route.get(i);
                current.weight = previous.weight + 1.0;
                previous = current;
            }
        }

        // In this branch visibleNotes is a separate list from allNotes (see loadScoreImages), so
        // clearing it leaves the collected notes untouched.
        this.visibleNotes.clear();
        if (this.indicatorStyle == 1) {
            for (int i = 0; i < size; i++) {
                LinkState current = route.get(i);
                if (current.isActive()) {
                    this.visibleNotes.add(current);
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                LinkState current = route.get(i);
                if (current.hasPathData()) {
                    this.visibleNotes.add(current);
                }
            }
        }
    }

    /**
     * Matches the last note before the given measure ends. With measure 8, a note followed by one
     * in measure 9 matches, and the final note of the list matches on its own index; -1 never
     * matches.
     */
    private boolean matchesNoteCode(LinkState note, LinkState next, int measure) {
        if (measure == -1) {
            return false;
        }
        if (next != null) {
            if (next.index == measure + 1) {
                return true;
            }
        } else if (note.index == measure) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan for the first system whose top is at or below y: a y on a system's exact top
     * returns that system, and one past the last top returns -1.
     */
    private int findSystemIndex(int y) {
        int i = 0;

        while (true) {
            if (i >= this.systemTops.length) {
                return -1;
            }

            if (y <= this.systemTops[i]) {
                return i;
            }

            ++i;
        }
    }

    private List<LinearMap> getNoteRanges() {
        if (this.hasCustomRanges) {
            return this.customNoteRanges;
        }
        return this.noteRanges;
    }

    /**
     * Reads noteRanges even while custom ranges are active, and returns 0.0 both when no range has
     * the id and when the matching range starts at 0.
     */
    protected double findNoteTime(long id) {
        int size = this.noteRanges.size();
        for (int i = 0; i < size; i++) {
            LinearMap range = this.noteRanges.get(i);
            if (range.timestamp == id) {
                return range.startPos;
            }
        }
        return 0.0;
    }

    /**
     * Looks the timestamp up in the active ranges and moves the indicator to the range start on
     * the caller's system, not the range's own. Returns the start time, or -1.0 when the timestamp
     * is absent, in which case currentRangeIndex is left unchanged.
     */
    public double seekToNote(long timestamp, int system, boolean immediate) {
        // Seek to the note and scroll to it
        List<LinearMap> ranges = this.getNoteRanges();
        LinearMap range = null;
        int n = ranges.size();

        for (int i = 0; i < n; ++i) {
            LinearMap n1 = ranges.get(i);
            if (n1.timestamp == timestamp) {
                range = n1;
                this.currentRangeIndex = i;
                break;
            }
        }

        if (range != null) {
            this.positionSystem(system, range.interpolate(range.startPos), immediate);
            return range.startPos;
        }

        return -1.0;
    }

    /**
     * Matches by identity or by serial, returning the first position in allNotes or -1.
     */
    public int indexOfNote(LinkState note) {
        int n = this.allNotes.size();

        for (int i1 = 0; i1 < n; ++i1) {
            LinkState n1 = this.allNotes.get(i1);
            if (n1 == note || n1.serial == note.serial) {
                return i1;
            }
        }

        return -1;
    }

    /**
     * level 0 falls back to piece.tempo. scaleFactor is level/tempo, and the end time and start
     * threshold are divided by it: tempo 100, level 120 and pieceEndTime 60 give 1.2, maxLevel 50
     * and threshold startTime/1.2.
     */
    public DetectionConfig buildPlaybackParams(String outputPath, boolean verbose, double level) {
        if (level == 0.0) {
            level = this.piece.tempo;
        }

        DetectionConfig config = new DetectionConfig();
        config.bufferSizes[0] = this.piece.beatNumerator;
        config.bufferSizes[1] = this.piece.beatDenominator;
        config.outputPath = outputPath;
        config.verbose = verbose;
        config.minDurationMs = 0;
        config.maxDurationMs = 72000;
        config.minLevel = level;
        config.scaleFactor = (float) (level / this.piece.tempo);
        config.maxLevel = this.pieceEndTime / (double) config.scaleFactor;
        config.threshold = this.piece.startTime / (double) config.scaleFactor;
        config.frameCount = 4096;
        config.gainOffset = this.getWeakBeats();
        config.autoStop = false;
        return config;
    }

    /**
     * Out-of-range system numbers are ignored.
     */
    public void invalidateSystem(int system) {
        if (system >= 0 && system < this.systemViews.size()) {
            this.systemViews.get(system).invalidate();
        }
    }

    /**
     * Finds the tapped range, starting from currentRangeIndex clamped into the list. A tap on an
     * earlier system or left of that range's tap area searches backward, and one on a later system
     * or right of it searches forward. One inside that range's span on its system scans from 0. A
     * hit needs the same system and noteX within minValue..maxValue inclusive; an empty list
     * selects nothing.
     */
    protected void handleNoteTap(int system, double noteX) {
        List<LinearMap> ranges = this.getNoteRanges();
        LinearMap range = null;
        int rangeIndex = -1;
        int n = ranges.size();
        int idx = this.currentRangeIndex;
        int direction;
        if (idx >= n) {
            idx = n - 1;
        }
        if (idx < 0) {
            idx = 0;
        }

        if (idx >= 0 && idx < n) {
            LinearMap n1 = ranges.get(idx);
            if (system < n1.endIndex) {
                direction = -1;
            } else if (system > n1.endIndex) {
                direction = 1;
            } else if (noteX < n1.minValue) {
                direction = -1;
            } else {
                direction = 0;
                if (noteX > n1.maxValue) {
                    direction = 1;
                }
            }
        } else {
            direction = 0;
        }

        int i;
        if (direction == 0) {
            for (i = 0; i < n; ++i) {
                LinearMap n2 = ranges.get(i);
                if (n2.endIndex == system && noteX >= n2.minValue && noteX <= n2.maxValue) {
                    range = n2;
                    rangeIndex = i;
                    break;
                }
            }
        } else if (direction == 1) {
            for (i = idx; i < n; ++i) {
                LinearMap n3 = ranges.get(i);
                if (n3.endIndex == system && noteX >= n3.minValue && noteX <= n3.maxValue) {
                    range = n3;
                    rangeIndex = i;
                    break;
                }
            }
        } else if (direction == -1) {
            for (i = idx; i >= 0; --i) {
                LinearMap n4 = ranges.get(i);
                if (n4.endIndex == system && noteX >= n4.minValue && noteX <= n4.maxValue) {
                    range = n4;
                    rangeIndex = i;
                    break;
                }
            }
        }

        if (range != null) {
            boolean canSelect;
            if (this.delegate != null) {
                // The delegate sees the range start as a fraction of the playable time (startPos
                // 12 of 60 gives 0.2) and can veto the selection by returning false.
                double fraction = range.startPos / this.getPieceValidTime();
                canSelect = this.delegate.shouldSeek(fraction);
            } else {
                canSelect = true;
            }

            if (canSelect) {
                this.currentRangeIndex = rangeIndex;
                canSelect = this.selectRange(range, system);
                if (canSelect && this.delegate != null) {
                    // The reported span is in playback time: startPos 12 and endPos 14 at
                    // tempoFactor 0.5 are reported as 24 and 28.
                    double start = range.startPos / (double) this.tempoFactor;
                    double end = range.endPos / (double) this.tempoFactor;
                    this.delegate.onRangeChanged(start, end);
                }
            }
        }
    }

    public void onPositionChanged(int system, double position, boolean scroll) {
    }

    /**
     * Scrolls so the system is in view. It is skipped when no systems exist, or when the system is
     * already lastSystem unless forced. In orientation 1 the scroll aims one system higher and
     * goes to the very top for the first two systems.
     */
    public void scrollToSystem(int system, boolean force) {
        if (this.systemViews.size() == 0) {
            return;
        }
        if (!force && system == this.lastSystem) {
            return;
        }
        if (system >= 0 && system < this.systemTops.length) {
            int target = system;
            if (this.orientation == 1) {
                target = system - 1;
                if (target < 0) {
                    target = 0;
                }
            }

            if (this.orientation == 1 && target == 0) {
                this.scrollView.smoothScrollTo(0, 0);
            } else {
                ScoreView2 targetView = this.systemViews.get(target);
                int targetTop = (int) (this.systemTops[target] - targetView.getScrollTopOffset());
                ScoreView2 systemView = this.systemViews.get(system);
                int systemTop = (int) (this.systemTops[system] - systemView.getScrollTopOffset());
                // scrollY blends the two adjusted tops by scrollRatio, then a margin scaled by the
                // image's y scale comes off. Tops 400 and 800 with ratio 0.5 give 600, and
                // scrollMargin 10 at scale 1.5 takes off 15, leaving 585. The margin is subtracted
                // only when scrollY exceeds it, so the result stays positive. In other
                // orientations target equals system, so scrollY is that system's own top.
                int scrollY = (int) (systemTop - (systemTop - targetTop) * this.scrollRatio);
                float imageYScale = targetView.getImageYScale();
                int margin = (int) (this.scrollMargin * imageYScale);
                if (scrollY > margin) {
                    scrollY -= margin;
                }

                this.scrollView.smoothScrollTo(0, scrollY);
            }

            this.lastSystem = system;
        }
    }

    /**
     * Applies a new size to the views already built; it needs loadScoreImages to have run, since
     * it reuses systemTops, the title image and the system layouts. Each system takes the new
     * width first, so its background height and all later systemTops entries are recomputed.
     */
    public void relayout(RelativeLayout ribbonLayout, LayoutInfo layoutInfo) {
        ViewGroup.LayoutParams layoutParams = ribbonLayout.getLayoutParams();
        this.viewWidth = layoutParams.width;
        this.viewHeight = layoutParams.height;
        this.updateScoreMargin();
        Viewport viewport = this.viewportState.viewport;
        viewport.left = 0.0F;
        viewport.top = 0.0F;
        viewport.setWidth(this.viewWidth);
        this.viewportState.viewport.setHeight(this.viewHeight);
        if (this.doodleControl != null) {
            this.doodleLayout.setScreenSize(this.viewWidth, this.viewHeight);
            this.doodleLayout.setViewport(this.viewportState.viewport);
        }

        int top;
        if (this.titleImage != null) {
            Bitmap image = this.piece.thumbnails.get(0);
            int height = image.getHeight();
            int width = image.getWidth();
            int available = this.viewWidth - ScoreView2.scoreMarginX * 2;
            if (available < width) {
                height = (int) ((double) available * image.getHeight() / width);
            }

            this.titleImage.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
            top = height + 0;
        } else {
            top = 0;
        }

        int size = this.systemViews.size();
        for (int i = 0; i < size; i++) {
            ScoreView2 systemView = this.systemViews.get(i);
            systemView.applyDisplayWidth(this.viewWidth);
            int backgroundHeight = systemView.getBackgroundHeight();
            systemView.setViewport(top);
            systemView.getParentLayout().setLayoutParams(new LinearLayout.LayoutParams(-1, backgroundHeight));
            this.systemTops[i] = top;
            if (this.scrollOffsets.size() > 0) {
                float offset = this.scrollOffsets.get(i).floatValue();
                if (offset > 0.0F) {
                    systemView.setScrollTopOffset(offset);
                }
            }

            top += backgroundHeight;
            systemView.invalidate();
        }
    }

    @Override
    public void onStatusMessage(String type, String name, String detail) {
        // The "json" stage parses bookFolder/pieceId.json into a fresh PieceData; on failure
        // loadingJson is cleared and onError2 reports type "json". On success the scroll ratio is
        // taken from the start position data and the png download starts for piece.pages pages.
        // Types other than "json" and "png" are ignored.
        if (type.equals("json")) {
            String file = this.getBookFolder() + "/" + String.format("%d.json", Integer.valueOf(this.pieceId));
            this.piece = new PieceData();
            if (!this.piece.loadFile(file)) {
                this.loadingJson = false;
                if (this.delegate != null) {
                    this.delegate.onError2("无法解析相关资源：" + this.bookId + "-" + this.pieceId, type, detail);
                }
                return;
            }
            PieceData p = this.piece;
            SPG spg = p.startPosition;
            if (spg != null) {
                double tm = spg.tm;
                // A negative or NaN value leaves scrollRatio as it was, and anything above 1 is
                // capped: 1.4 gives 1.0 while 0.3 stays 0.3.
                if (tm >= 0.0) {
                    this.scrollRatio = tm;
                    if (tm > 1.0) {
                        this.scrollRatio = 1.0;
                    }
                }
            }
            if (this.delegate != null) {
                this.delegate.onPieceLoaded(p);
            }

            this.loadTask = new DownloadTask();
            this.loadTask.resourceId = this.bookId;
            this.loadTask.fileId = this.pieceId;
            this.loadTask.fileType = "png";
            this.loadTask.pageCount = this.piece.pages;
            this.loadTask.setCallback(this);
            this.loadTask.execute(new Void[0]);
        } else if (type.equals("png")) {
            // loadingJson stays true through the png stage and is cleared only here or on a
            // failure, so startDownload cannot begin a second load in between.
            this.loadTask = null;
            this.loadingJson = false;
            this.loadScoreImages();
        }
    }

    public void onLoadingChanged(boolean loading) {
    }

    /**
     * pieceTime, rangeStartTime and rangeEndTime are taken only when custom ranges are enabled
     * with a non-empty list. Otherwise customPieceTime is 0 and the two range times keep their
     * earlier values.
     */
    public void setCustomRanges(boolean enabled, List<LinearMap> ranges, double pieceTime) {
        this.hasCustomRanges = enabled;
        this.customNoteRanges = ranges;
        this.customPieceTime = 0.0;
        if (enabled && ranges != null && ranges.size() > 0) {
            this.rangeStartTime = ranges.get(0).startPos;
            this.rangeEndTime = ranges.get(ranges.size() - 1).endPos;
            this.customPieceTime = pieceTime;
        }
    }

    /**
     * Restores the strokes that saveDoodles wrote. Returns false without systems, without the
     * file, or on a read or parse error; an empty stroke list returns true without touching the
     * layer.
     */
    public boolean loadDoodles(String path) {
        if (this.systemViews.size() == 0) {
            return false;
        }
        if (!new File(path).exists()) {
            return false;
        }
        DoodleData data;
        try {
            try (InputStream stream = new FileInputStream(path)) {
                byte[] bs = new byte[stream.available()];
                stream.read(bs);
                stream.close();
                String json = new String(bs);
                data = new GsonBuilder().create().fromJson(json, DoodleData.class);
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            return false;
        }
        if (data != null) {
            if (data.da.size() == 0) {
                return true;
            }
            float savedWidth = data.sw;
            ScoreView2 firstSystem = this.systemViews.get(0);
            // Points were stored relative to the score image's left edge at the width saved in sw.
            // They are scaled by the ratio to the current width and shifted back: saved width
            // 1000, current 750 and left 25 turn (200, 400) into (175, 300).
            float scale = firstSystem.getScoreImageWidth() / savedWidth;
            int scoreImageLeft = firstSystem.getScoreImageLeft();
            ArrayList<DoodleStroke> strokes = new ArrayList<>();
            List<DoodleAction> da = data.da;
            int size = da.size();
            for (int i = 0; i < size; i++) {
                DoodleAction action = da.get(i);
                DoodleStroke.StrokeBuilder builder = new DoodleStroke.StrokeBuilder(action.t).setColor(action.p)
                        .setPen(action.pc).setStrokeWidth(action.pw);
                int pointCount = action.pl.size();
                for (int i1 = 0; i1 < pointCount; i1++) {
                    DoodlePoint point = action.pl.get(i1);
                    float x = scoreImageLeft + point.x * scale;
                    float y = point.y * scale;
                    builder.addPoint(point.i, x, y);
                }
                strokes.add(builder.build());
            }
            this.doodleLayout.setStrokes(0, strokes, data.ss);
            return true;
        }
        return false;
    }

    /**
     * Hides the indicator of selectedSystem only; systemViews must still contain that index.
     */
    public void hideIndicator() {
        int system = this.selectedSystem;
        if (system >= 0) {
            this.systemViews.get(system).setNoteVisibility(false);
            this.selectedSystem = -1;
        }
    }

    /** Stops the blinking hint on every system (a note was heard). */
    public void clearFeedback() {
        for (ScoreView2 view : this.systemViews) {
            view.stopBlinkAnimation();
        }
    }

    public void scrollByPixels(int dy) {
        this.scrollView.scrollBy(0, dy);
    }

    public void onSeekPositionChanged(int system, double position, boolean scroll) {
    }

    public void onSystemSelected(int system, boolean selected) {
    }

    /**
     * Clears loadingJson so startDownload can try again, then forwards the error to the delegate.
     */
    @Override
    public void onDownloadFailed(String message, String type, String detail) {
        this.loadTask = null;
        this.loadingJson = false;
        if (this.delegate != null) {
            this.delegate.onError2(message, type, detail);
        }
    }

    /**
     * Nothing happens unless the task is running. With detach the task's callback is cleared
     * before cancelling; without it, this view stays registered with the task.
     */
    public void cancelLoad(boolean detach) {
        if (this.loadTask != null && this.loadTask.isRunning()) {
            if (detach) {
                this.loadTask.setCallback(null);
            }

            this.loadTask.cancel(true);
        }

    }

    /**
     * Writes the strokes of doodle page 0 as JSON. Each point is stored as index, x relative to
     * the first system's score image left edge, and y, with the score image width in sw so
     * loadDoodles can rescale. Page boundaries go in as a set, which drops duplicates. With no
     * systems it returns true without writing. markStrokeBoundary runs only after a successful
     * write.
     */
    public boolean saveDoodles(String path) {
        if (this.systemViews.size() == 0) {
            return true;
        }
        List<DoodleStroke> strokes = this.doodleLayout.getStrokesOf(0);
        int size = strokes.size();
        ScoreView2 firstSystem = this.systemViews.get(0);
        int scoreImageLeft = firstSystem.getScoreImageLeft();
        DoodleData data = new DoodleData();
        data.bi = this.bookId;
        data.pi = this.pieceId;
        data.da = new ArrayList<>();
        data.sw = firstSystem.getScoreImageWidth();
        data.ss = new HashSet<>(this.doodleLayout.getPageBoundaries(0));

        for (int i = 0; i < size; ++i) {
            DoodleStroke stroke = strokes.get(i);
            DoodleAction action = new DoodleAction();
            action.t = stroke.getType();
            action.p = stroke.getColor();
            action.pc = stroke.getPen();
            action.pw = stroke.getStrokeWidth();
            action.pl = new ArrayList<>();
            List<List<Float>> points = stroke.getPoints();
            int pointCount = points.size();

            for (int i1 = 0; i1 < pointCount; ++i1) {
                List<Float> values = points.get(i1);
                DoodlePoint point = new DoodlePoint();
                // Each stroke point is a list whose first three values are index, x and y.
                point.i = values.get(0).intValue();
                point.x = values.get(1).floatValue() - scoreImageLeft;
                point.y = values.get(2).floatValue();
                action.pl.add(point);
            }

            data.da.add(action);
        }

        String json = new Gson().toJson(data);
        try {
            try (FileWriter writer = new FileWriter(path)) {
                writer.write(json);
                writer.flush();
                writer.close();
            }
            this.doodleLayout.markStrokeBoundary();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the static horizontal margin shared by every ScoreView2. Orientation 1 first resets it
     * to 25, then replaces that with spg.sm truncated (3.7 becomes 3) when present and not
     * negative. Orientation 2 uses 50, and other orientations leave the margin as it was.
     */
    protected void updateScoreMargin() {
        int margin;
        if (this.orientation == 1) {
            ScoreView2.scoreMarginX = 25;
            SPG spg = this.piece.startPosition;
            if (spg == null) {
                return;
            }
            double sm = spg.sm;
            if (!(sm >= 0.0)) {
                return;
            }
            margin = (int) sm;
        } else {
            if (this.orientation != 2) {
                return;
            }
            margin = 50;
        }
        ScoreView2.scoreMarginX = margin;
    }

    /**
     * Moves the indicator to noteX on the given system, which must be a valid system index. Only a
     * change of system hides the old indicator, shows the new one and scrolls; lastSystem then
     * records the previously selected system, whereas scrollToSystem records the new one. The note
     * is positioned on every call.
     */
    protected void positionSystem(int system, double noteX, boolean scroll) {
        if (this.systemViews.size() == 0) {
            return;
        }
        ScoreView2 systemView = this.systemViews.get(system);
        int target = system;
        if (this.orientation == 1) {
            target = system - 1;
            if (target < 0) {
                target = 0;
            }
        }

        if (this.selectedSystem != system) {
            this.hideIndicator();
            systemView.setNoteVisibility(true);
            if (scroll) {
                if (this.orientation == 1 && target == 0) {
                    this.scrollView.smoothScrollTo(0, 0);
                } else {
                    ScoreView2 targetView = this.systemViews.get(target);
                    int targetTop = (int) (this.systemTops[target] - targetView.getScrollTopOffset());
                    int systemTop = (int) (this.systemTops[system] - systemView.getScrollTopOffset());
                    int scrollY = (int) (systemTop - (systemTop - targetTop) * this.scrollRatio);
                    float imageYScale = targetView.getImageYScale();
                    int margin = (int) (this.scrollMargin * imageYScale);
                    if (scrollY > margin) {
                        scrollY -= margin;
                    }

                    this.scrollView.smoothScrollTo(0, scrollY);
                }

                this.lastSystem = this.selectedSystem;
            }

            this.selectedSystem = system;
        }

        systemView.positionNote(noteX);
    }

    public void onPageVisibility(int system, boolean flag) {
    }

    /**
     * The doodle control shares the stroke list of page 0 and its dirty flag follows drawing. Only
     * the shown window of systems set by onScrollChanged3 is refreshed.
     */
    public void setDoodleMode(boolean drawing) {
        this.doodleControl.strokes = this.doodleLayout.getStrokesOf(0);
        System.currentTimeMillis();
        this.doodleControl.dirty = drawing;
        for (int i = this.viewportState.firstVisible; i <= this.viewportState.lastVisible; i++) {
            this.systemViews.get(i).refreshOverlay();
        }
    }

    public boolean canSelectSystem(int system) {
        return true;
    }

    /**
     * Scroll step based on the selected system, ignored while none is selected. In orientation 1
     * it aims one system above the selection and goes to the top when that is the first system. In
     * other orientations target and selection coincide, so it scrolls to the selected system's own
     * top less the margin.
     */
    public void scrollToPreviousSystem() {
        if (this.systemViews.size() != 0) {
            int system = this.selectedSystem;
            if (system >= 0 && system < this.systemTops.length) {
                if (this.orientation == 1 && --system < 0) {
                    system = 0;
                }

                if (this.orientation == 1 && system == 0) {
                    this.scrollView.smoothScrollTo(0, 0);
                } else {
                    ScoreView2 targetView = this.systemViews.get(system);
                    int targetTop = (int) (this.systemTops[system] - targetView.getScrollTopOffset());
                    ScoreView2 selectedView = this.systemViews.get(this.selectedSystem);
                    int selectedTop = (int) (this.systemTops[this.selectedSystem] - selectedView.getScrollTopOffset());
                    int scrollY = (int) (selectedTop - (selectedTop - targetTop) * this.scrollRatio);
                    float imageYScale = targetView.getImageYScale();
                    int margin = (int) (this.scrollMargin * imageYScale);
                    if (scrollY > margin) {
                        scrollY -= margin;
                    }

                    this.scrollView.smoothScrollTo(0, scrollY);
                }

                this.lastSystem = this.selectedSystem;
            }
        }
    }

    public void invalidateAllSystems() {
        int size = this.systemViews.size();

        for (int i = 0; i < size; ++i) {
            this.systemViews.get(i).invalidate();
        }

    }

    public boolean isLoading() {
        return this.loadTask != null && this.loadTask.isRunning();
    }

    /**
     * Folder of this book under the service data folder, for example dataFolder/42 for book 42;
     * the piece JSON, page images and doodle page are read from it.
     */
    protected String getBookFolder() {
        String service = XSRMService.getDataFolder();
        return service + "/" + String.format("%d", Integer.valueOf(this.bookId));
    }

    public int getDoodleColor() {
        return this.doodleLayout.getDoodleColor();
    }

    public DoodleLayout getDoodleLayout() {
        return this.doodleLayout;
    }

    public int getDoodlePen() {
        return this.doodleLayout.getDoodlePen();
    }

    /**
     * Overridable head width, in the units of note x positions; it sizes the start offsets and tap
     * areas in layoutNotes.
     */
    protected double getNoteHeadWidth() {
        return 25.0;
    }

    protected double getPieceValidTime() {
        return this.hasCustomRanges ? this.customPieceTime : this.pieceEndTime;
    }

    public int getScoreScrollY() {
        return this.scrollView.getScrollY();
    }

    public PieceData getSoloPiece() {
        return this.piece;
    }

    /**
     * Returns at most two entries, taken from each view's index field rather than its list
     * position. The first is the system before the first one whose top is at or below scrollY; the
     * second is the last consecutive system whose top is within the bottom of the scroll view.
     * With tops 0, 300, 600 and 900, scrollY 350 and height 500, it finds 2, reports 1, stops at
     * 900 > 850 and reports 2. Scrolled past the last top, the list is empty.
     */
    public List<Integer> getVisibleSystems() {
        List<Integer> systems = new ArrayList<>();
        int scrollY = this.scrollView.getScrollY();
        int bottomY = this.scrollView.getHeight() + scrollY;
        int system = this.findSystemIndex(scrollY);
        if (system != -1) {
            int first = system - 1;
            if (first < 0) {
                first = 0;
            }
            systems.add(Integer.valueOf(this.systemViews.get(first).index));

            int last;
            do {
                last = system++;
            } while (system < this.systemTops.length && this.systemTops[system] <= bottomY);

            systems.add(Integer.valueOf(this.systemViews.get(last).index));
        }

        return systems;
    }

    /**
     * Returns how many beats the span from pickupStart to measure 1 falls short of a full measure.
     * pickupStart is the weight of the first active note before any note with a measure index
     * above 0, and measureStart is the weight of the first note in measure 1. In 4/4 with
     * minInterval 0.25 and weights 8 and 12, the span is 4 × 0.25 = 1 beat, so 4 − 1 = 3 is
     * returned. The 0.001 keeps a value such as 0.9999 from truncating to 0.
     */
    protected double getWeakBeats() {
        int n = this.visibleNotes.size();
        int pickupStart = -1;
        for (int i = 0; i < n; i++) {
            LinkState n1 = this.visibleNotes.get(i);
            if (n1.index > 0) {
                break;
            }
            if (n1.isActive()) {
                pickupStart = (int) n1.weight;
                break;
            }
        }

        int measureStart = -1;
        for (int i = 0; i < n; i++) {
            LinkState n1 = this.visibleNotes.get(i);
            if (n1.index == 1) {
                measureStart = (int) n1.weight;
                break;
            }
        }

        double length = measureStart - pickupStart;
        PieceData pieceData = this.piece;
        int beats = (int) ((length * pieceData.minInterval + 0.001) / (1.0 / pieceData.beatDenominator / 0.25));
        int numerator = pieceData.beatNumerator;
        return beats < numerator ? numerator - beats : 0.0;
    }

    /**
     * Starts the two-stage load once; later calls are ignored until loadingJson is cleared by a
     * failure or by the png stage.
     */
    public void startDownload() {
        if (!this.loadingJson) {
            this.loadingJson = true;
            this.loadTask = new DownloadTask();
            this.loadTask.resourceId = this.bookId;
            this.loadTask.fileId = this.pieceId;
            this.loadTask.fileType = "json";
            this.loadTask.pageCount = 1;
            this.loadTask.setCallback(this);
            this.loadTask.execute(new Void[0]);
        }
    }

    /**
     * True when the active ranges are non-empty and their playable time is positive.
     */
    public boolean hasPlayableNotes() {
        List<LinearMap> v = this.getNoteRanges();
        return v.size() > 0 && this.getPieceValidTime() > 0.0;
    }

    /**
     * Resets only the scroll and the cursors; the shown indicator and selectedSystem stay as they
     * were.
     */
    public void resetScroll() {
        this.currentRangeIndex = 0;
        this.scrollView.smoothScrollTo(0, 0);
        this.lastSystem = 0;
    }

    public void showDoodleLayer() {
        Activity a = this.activityRef.get();
        if (a == null) {
            return;
        }
        this.doodleLayout.selectPage(0);
        this.doodleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs at least one range. It shows the indicator at the first range's start on that range's
     * system and points all cursors at it; an indicator already shown on another system is not
     * hidden.
     */
    public void selectFirstNote() {
        if (this.systemViews.size() != 0) {
            List<LinearMap> ranges = this.getNoteRanges();
            LinearMap range = ranges.get(0);
            int system = range.endIndex;
            ScoreView2 SV2 = this.systemViews.get(system);
            SV2.positionNote(range.interpolate(range.startPos));
            SV2.setNoteVisibility(true);
            this.currentRangeIndex = 0;
            this.selectedSystem = system;
            this.lastSystem = system;
        }
    }

    /**
     * Overridable; its result goes to each ChartBuilder call as the merge flag.
     */
    protected boolean allowNoteCollection() {
        return true;
    }

    /**
     * A null argument is ignored, so a delegate once set cannot be cleared through this method.
     */
    public void setDelegate(ScoreListener delegate2) {
        if (delegate2 != null) {
            this.delegate = delegate2;
        }
    }

    @Override
    public void setDescription(String description) {
    }

    /**
     * Moves the indicator for playback time currentTime, comparing it with range times divided by
     * tempoFactor and multiplying back for interpolate. With bit 1 of indicatorStyle, it advances
     * the cursor to the last range whose start has been reached, places the indicator there and
     * steps the cursor past it, so the same range is not placed again. With bit 2, it skips ranges
     * already ended and glides inside the current one; past the last range nothing moves and the
     * cursor equals the range count.
     */
    public void setIndicatorByProgress(double currentTime) {
        List<LinearMap> ranges = this.getNoteRanges();
        LinearMap range;
        boolean needsAdvance;

        if ((this.indicatorStyle & 1) != 0 && this.currentRangeIndex < ranges.size()) {
            range = ranges.get(this.currentRangeIndex);
            needsAdvance = false;

            // With the cursor at 3, ranges 3 and 4 started and 5 not yet, the loop stops at 5 and
            // the step back leaves the cursor at 4.
            while (currentTime >= range.startPos / (double) this.tempoFactor) {
                ++this.currentRangeIndex;
                if (this.currentRangeIndex >= ranges.size()) {
                    needsAdvance = true;
                    break;
                }

                needsAdvance = true;
                range = ranges.get(this.currentRangeIndex);
            }

            if (needsAdvance) {
                --this.currentRangeIndex;
                if (this.currentRangeIndex < 0) {
                    this.currentRangeIndex = 0;
                }
            }

            // Check if current position is in range
            range = ranges.get(this.currentRangeIndex);
            if (currentTime >= range.startPos / (double) this.tempoFactor) {
                double noteX = range.interpolate(this.tempoFactor * currentTime);
                this.positionSystem(range.endIndex, noteX, true);
                ++this.currentRangeIndex;
            }
        }

        if ((this.indicatorStyle & 2) != 0 && this.currentRangeIndex < ranges.size()) {
            range = ranges.get(this.currentRangeIndex);
            if (currentTime >= range.startPos / (double) this.tempoFactor) {
                while (currentTime > range.endPos / (double) this.tempoFactor) {
                    ++this.currentRangeIndex;
                    if (this.currentRangeIndex >= ranges.size()) {
                        range = null;
                        break;
                    }
                    range = ranges.get(this.currentRangeIndex);
                }

                if (range != null) {
                    double noteX = range.interpolate(currentTime * (double) this.tempoFactor);
                    this.positionSystem(range.endIndex, noteX, true);
                }
            }
        }
    }

    public void setIndicatorColorResId(int colorResId) {
        this.indicatorColorResId = colorResId;
    }

    /**
     * Sets the bit set read by setIndicatorByProgress, and the exact-value test in
     * updateNoteSelection.
     */
    public void setIndicatorSytle(int style) {
        this.indicatorStyle = style;
    }

    public void setIsSelectRange(boolean selectRange) {
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
    }

    public void setNeedsCreateLabel(boolean needsLabel) {
        this.needsLabel = needsLabel;
    }

    public void setOpenStarAnimator(boolean openStarAnimator) {
        this.openStarAnimator = openStarAnimator;
    }

    /**
     * Takes effect at the next margin update, scroll or relayout; nothing is laid out again here.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void setProgress(int loadProgress) {
        if (this.delegate != null) {
            this.delegate.onProgress(loadProgress);
        }

    }

    public void setRangeColor(int rangeColor) {
        this.rangeColor = rangeColor;
    }

    public void setShowingReport(boolean showingReport) {
    }

    /**
     * Range times are divided by this factor: at 2, a range starting at 10 is reached at playback
     * time 5.
     */
    public void setTempoFactor(float tempoFactor) {
        this.tempoFactor = tempoFactor;
    }

    /**
     * firstVisible and lastVisible form the inclusive window set by onScrollChanged3;
     * setDoodleMode refreshes just those systems.
     */
    public static class ViewportState {
        public Viewport viewport;
        public int firstVisible;
        public int lastVisible;
    }

    public interface ScoreListener {
        void onProgress(int p);

        void onPieceLoaded(PieceData piece);

        void onNotesReady(List<Summary> summaries, List<LinkState> notes);

        /**
         * Returning false vetoes the selection in handleNoteTap.
         */
        boolean shouldSeek(double fraction);

        boolean onRangeChanged(double start, double end);

        void onLoadFinished();

        /**
         * Receives a message, a stage type ("json" or "png" from this class, or whatever
         * DownloadTask passes on failure) and a detail string.
         */
        void onError2(String err, String a, String b);
    }
}
