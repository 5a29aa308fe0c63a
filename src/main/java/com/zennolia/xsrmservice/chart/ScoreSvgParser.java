/*
 * Reads an SVG score with an XML pull parser and turns it into drawable chart elements and, when a
 * PieceData layout is set, into timed notes for that layout. Each g group carries its style, its
 * transform and score attributes such as track, page, system, measure, segment, uid and typeid.
 * The group's element is filed into one of three SeriesStore objects by type and staff, and the
 * path and polyline shapes inside it are transformed and attached to the group's Stroke as their
 * tags close. Chords, slurs and marks that refer to one another by number are collected during the
 * walk and resolved only at the closing svg tag, after measures are numbered. That closing step
 * then feeds the up and down stores to the layout, and the three shape caches persist across loads
 * on one instance.
 */
package com.zennolia.xsrmservice.chart;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;

import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.practice.ScoreView2;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.SignalGroup;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScoreSvgParser {

    /**
     * Receives groups whose typeid is 5, 6, 13, 14 or 16, whatever their track, plus the untracked
     * groups of system 0. At the closing svg tag its measures are numbered in page, system and
     * measure order and gathered into items, which the up and down stores then receive through
     * assignIndices.
     */
    SeriesStore primaryStaves = new SeriesStore();
    /**
     * Receives tracked groups whose adjusted staff is 0 to 3. During layout it also holds
     * per-segment note points, and its flags array records which sub-staves 1 to 3 received at
     * least one placed note.
     */
    SeriesStore upStaves = new SeriesStore();
    /**
     * Receives tracked groups whose adjusted staff is anything outside 0 to 3. Its flags are
     * indexed by staff minus 4, so sub-staff 6 sets flags[2], and layoutSubStaves adds 4 back when
     * it reads them.
     */
    SeriesStore downStaves = new SeriesStore();
    /**
     * Holds the last element registered for each uid. Marks resolve their targets here, and
     * note-based slur ends (slot index 1) reach the note's chord through the element stored here.
     */
    SparseArray<ChartSeries> elementsByUid = new SparseArray<>();
    /**
     * Chord groups keyed by the chord number taken from the chord, pcd or rest id. The first
     * measure that asks for a number creates the group and becomes its first measure; later
     * measures only add the existing group to their labels.
     */
    SparseArray<LayoutGroup> chordsById = new SparseArray<>();
    /**
     * Slur groups keyed by the slur attribute; every segment group carrying the same slur number
     * is added as a child of one GroupElement.
     */
    SparseArray<GroupElement> slursById = new SparseArray<>();
    /**
     * Elements of typeid 10, 55 and 31 that point at another element by uid; they are resolved at
     * the closing svg tag, when every uid of the file has been seen.
     */
    List<ChartSeries> markElements = new ArrayList<>();
    /**
     * Elements whose two ends are chord or note slots: typeid 25 groups and slurs with both ends
     * known. A slur can be listed once per segment carrying both ends; resolution only fills slots
     * whose owner is still null, so repeats change nothing.
     */
    List<ChartSeries> linkedElements = new ArrayList<>();

    /**
     * Parsed matrices keyed by the exact transform string. Groups with identical strings share one
     * Matrix2 object, so a change to one matrix affects every group and note origin that uses it.
     */
    Map<String, Matrix2> transformCache = new HashMap<>();
    /**
     * Untransformed parsed paths keyed by their d string; each occurrence gets its own transformed
     * copy, so the cached shape stays in source coordinates.
     */
    Map<String, PathShape> pathCache = new HashMap<>();
    /**
     * Untransformed parsed polylines keyed by their points string, reused the same way as
     * pathCache.
     */
    Map<String, PolylineShape> polylineCache = new HashMap<>();

    protected PositionComparator positionOrder = new PositionComparator();

    // orders shapes top to bottom, then left to right
    static class PositionComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            Part shapeA = (Part) a;
            Part shapeB = (Part) b;

            // Compares the top, then the left, of each part's matrix bounds. For parts at top 10
            // left 50 and top 10 left 20, the second sorts first. Equal top and left give 0; every
            // other case where a is not above or left of b gives 1.
            if (shapeA.matrix.top < shapeB.matrix.top) {
                return -1;
            } else if (shapeA.matrix.top == shapeB.matrix.top) {
                if (shapeA.matrix.left < shapeB.matrix.left) {
                    return -1;
                } else if (shapeA.matrix.left == shapeB.matrix.left) {
                    return 0;
                }
            }
            return 1;
        }
    }

    /**
     * Optional target for timed notes. When null, parsing still builds the chart stores, but
     * tempo, time signature, note range, minimum interval and the whole note layout pass are
     * skipped.
     */
    PieceData layout = null;
    /**
     * Highest page attribute seen in the file; the layout gets maxPage + 1 pages, so pages 0 to 2
     * give 3.
     */
    int maxPage;
    /**
     * Maps a running system number, counted across pages by layoutAllStaves, to the page key that
     * system sits on; it seeds layout.systemPages when the layout arrives with none.
     */
    SparseIntArray pageByStaff = new SparseIntArray();

    /**
     * Vertical extent of each numbered system in view units, filled by layoutAllStaves from the
     * system's smallest top (maxLength) and largest bottom (minLength), each passed through scaleY
     * and offsetY.
     */
    public SparseArray<Double> staffTops = new SparseArray<>();
    public SparseArray<Double> staffBottoms = new SparseArray<>();

    boolean hasStem;

    /**
     * Holds tuplet ids already emitted and is cleared at the start of each parse.
     */
    Set<Integer> hiddenTupletIds = new HashSet<>();

    /**
     * Static calibration from SVG units to view units, applied as value * scale + offset. parseSvg
     * restores these values at every start and a user_mag of 100 swaps in a second set, so the
     * most recent parse by any instance decides them for all readers.
     */
    public static double scaleY = 2.08227279;
    public static double offsetY = -0.24304794;
    public static double scaleX = 2.08277548;
    public static double offsetX = 0.42939473;

    /**
     * Read only at the closing svg tag: when true, each system's root is built from its first
     * measure and fitted to the page spacing.
     */
    boolean scaleEnabled = true;
    /**
     * When true, shapes of typeid 1 elements are gathered into pathEntries as their d strings are
     * first parsed.
     */
    boolean collectPaths;
    /**
     * Uid of the tempo group that set layout.tempo, 0 meaning none yet. A lower uid replaces a
     * higher one, so uids 40 then 12 in file order leave the tempo of uid 12.
     */
    int tempoUid = 0;
    /**
     * Uid of the time signature group that set the layout's beats, following the same lowest-uid
     * rule as tempoUid.
     */
    int timeSigUid = 0;

    /**
     * Filled only on a pathCache miss, so a d string repeated in the file, or already cached by an
     * earlier parse on this instance, contributes at most one entry.
     */
    List<PathHolder> pathEntries = new ArrayList<>();

    public ScoreSvgParser() {

    }

    public SeriesStore getPrimaryStaves() {
        return primaryStaves;
    }

    /**
     * Must be set before loading, because parseSvg reads the layout while walking the groups as
     * well as at the end; resetFlags runs on every non-null layout passed in.
     */
    public void setLayout(PieceData layout) {
        this.layout = layout;
        if (layout != null) layout.resetFlags();
    }

    public void setCollectPaths(boolean newState) {
        collectPaths = newState;
    }

    /**
     * Takes effect only for loads started after the call, since the flag is read at the closing
     * svg tag.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    /**
     * Parses assets file with svg xml
     *
     * @param assets plase pass context.getAssets()
     * @param svgFileName
     * @return true if file loaded
     */
    public boolean loadFromAssets(AssetManager assets, String svgFileName) {
        try {
            // The extension is appended, so "score" opens "score.svg". Any exception, including
            // malformed XML, a missing attribute or a bad number, is printed and turned into
            // false; the stream is closed in finally either way, and fields keep whatever was
            // parsed before the failure.
            InputStream in = assets.open(svgFileName + ".svg");
            try {
                parseSvg(in);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadFromFile(String filePath) {
        try {
            // Same contract as loadFromAssets, but the path is used as given with no extension
            // added.
            FileInputStream in = new FileInputStream(filePath);
            try {
                parseSvg(in);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<PathHolder> getPathEntries() {
        // Builds a new list in reverse collection order, so the most recently collected path comes
        // first; the holders themselves are shared with pathEntries.
        ArrayList<PathHolder> list = new ArrayList<>();
        for (int i = pathEntries.size() - 1; i >= 0; i--) {
            list.add(pathEntries.get(i));
        }
        return list;
    }

    /**
     * Walks the pull-parser events once. A g start sets up the current Stroke s, matrix m, hidden
     * flag and element el; path and polyline starts build the transformed shape e, their end tags
     * add e to s, and the g end hands s to el. These locals carry state between events, so shapes
     * attach correctly only when they sit directly inside their g.
     */
    private void parseSvg(InputStream in) throws IOException, XmlPullParserException {

        // Clears every per-parse collection and counter so one instance can load several files in
        // turn; the three shape caches are left as they are.
        primaryStaves.reset();
        upStaves.reset();
        downStaves.reset();
        elementsByUid.clear();
        chordsById.clear();
        slursById.clear();
        linkedElements.clear();
        markElements.clear();
        maxPage = 0;
        pageByStaff.clear();

        tempoUid = 0;
        timeSigUid = 0;
        hasStem = false;
        hiddenTupletIds.clear();
        // The calibration of a scale-150 file, which a user_mag of 100 below switches.
        scaleY = 2.08227279;
        offsetY = -0.24304794;
        scaleX = 2.08277548;
        offsetX = 0.42939473;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");

        Stroke s = null;
        Matrix2 m = null;
        int event = parser.getEventType();
        Part e = null;
        ChartSeries el = null;
        boolean hidden = false;
        // With no user_mag element in the file, both the calibration and labelTopMargin follow the
        // 150 case.
        int userMag = 150;

        while (event != XmlPullParser.END_DOCUMENT) {

            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    // Nothing happens at the opening svg tag; all whole-document work runs at its
                    // end tag.
                    if (name.equals("svg")) {

                    } else if (name.equals("user_mag")) {
                        // Only 100 switches the static calibration, until the next parse.
                        userMag = Integer.parseInt(parser.nextText());
                        if (userMag == 100) {
                            scaleX = 2.08267503;
                            offsetX = 0.77461401;
                            scaleY = 2.08283118;
                            offsetY = 0.21536119;
                        }
                    } else if (name.equals("g")) {
                        // A fresh Stroke is made for every g, even a skipped one, so shapes never
                        // land in the previous group's stroke; el and m, however, keep the
                        // previous group's values when the group is skipped.
                        s = new Stroke();
                        // readAttributes builds a HashMap of every attribute of the tag, so the
                        // cast holds; absent attributes read as null.
                        HashMap<String, String> readAttributes = (HashMap<String, String>) readAttributes(parser);

                        // The flag stays set until the next g start and also gates path, polyline
                        // and the end of the group, so hidden groups contribute no shapes.
                        String hiddenAtr = readAttributes.get("hidden");
                        if (hiddenAtr != null && hiddenAtr.equals("true")) {
                            hidden = true;
                        } else {
                            hidden = false;
                        }

                        // hidden groups are skipped, except hidden rests
                        boolean skipGroup = hidden;
                        // A hidden typeid 17 group is still registered so it can reach the chord
                        // and layout steps, but hidden stays true, so its shapes are not drawn and
                        // its stroke is never added as a layer.
                        if (hidden) {
                            String typeAtr = readAttributes.get("typeid");
                            if (typeAtr != null) {
                                if (Integer.parseInt(typeAtr) == 17) {
                                    skipGroup = false;
                                }
                            }
                        }

                        if (!skipGroup) {
                            // Missing, "none" or unparseable fill leaves rgb at 0, which gives
                            // opaque black. Color.rgb drops alpha, so an #AARRGGBB value such as
                            // #80FF0000 becomes opaque red.
                            String fillAtr = readAttributes.get("fill");
                            int rgb = 0;
                            if (fillAtr != null) {
                                if (!fillAtr.equals("none")) {
                                    try {
                                        rgb = Color.parseColor(fillAtr);
                                    } catch (Exception ex) {
                                        String text = "Unknown color to fill: " + fillAtr;
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            String valueAtr = readAttributes.get("fill-opacity");
                            if (valueAtr != null) {
                                try {
                                    double transparency = Double.parseDouble(valueAtr);
                                } catch (Exception ex) {
                                    String text = "Wrong value of fill-opacity: " + valueAtr;
                                    ex.printStackTrace();
                                }
                            }
                            s.fillColor = Color.rgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));

                            // The stroke attribute is expected on every group; any value other
                            // than "none" also needs stroke-opacity, stroke-width, stroke-linecap
                            // and stroke-linejoin, or parsing throws and the load fails.
                            String strokeAtr = readAttributes.get("stroke");
                            if (strokeAtr.equals("none")) {

                                s.strokeEnabled = false;
                            } else {
                                s.strokeEnabled = true;
                                rgb = Color.parseColor(strokeAtr);
                                double opacity = Double.parseDouble(readAttributes.get("stroke-opacity"));
                                s.strokeColor = Color.rgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
                                s.strokeWidth = Double.parseDouble(readAttributes.get("stroke-width"));
                                // Values other than the three listed leave the Stroke's default
                                // cap, and likewise its default join below.
                                String linecapAtr = readAttributes.get("stroke-linecap");
                                if (linecapAtr.equals("butt")) {
                                    s.strokeCap = Paint.Cap.BUTT;
                                } else if (linecapAtr.equals("round")) {
                                    s.strokeCap = Paint.Cap.ROUND;
                                } else if (linecapAtr.equals("square")) {
                                    s.strokeCap = Paint.Cap.SQUARE;
                                }

                                linecapAtr = readAttributes.get("stroke-linejoin");
                                if (linecapAtr.equals("bevel")) {
                                    s.strokeJoin = Paint.Join.BEVEL;
                                } else if (linecapAtr.equals("miter")) {
                                    s.strokeJoin = Paint.Join.MITER;
                                } else if (linecapAtr.equals("round")) {
                                    s.strokeJoin = Paint.Join.ROUND;
                                }
                            }

                            // The transform must have the form matrix(a,b,c,d,e,f): substring(7,
                            // length - 1) drops the seven characters of "matrix(" and the closing
                            // parenthesis. For matrix(0.5,0,0,0.5,10,20) this gives scaleX 0.5,
                            // both skews 0, scaleY 0.5 and translation 10, 20.
                            String transfomAttr = readAttributes.get("transform");

                            m = transformCache.get(transfomAttr);
                            if (m == null) {
                                m = new Matrix2();
                                String[] matrix = transfomAttr.substring(7, transfomAttr.length() - 1).split(",");
                                m.scaleX = Double.parseDouble(matrix[0]);
                                m.skewY = Double.parseDouble(matrix[1]);
                                m.skewX = Double.parseDouble(matrix[2]);
                                m.scaleY = Double.parseDouble(matrix[3]);
                                m.translateX = Double.parseDouble(matrix[4]);
                                m.translateY = Double.parseDouble(matrix[5]);
                                transformCache.put(transfomAttr, m);
                            }

                            // Dash lengths are scaled by the matrix's scaleX alone, so "4,2" under
                            // scaleX 0.5 becomes 2, 1; the dash offset is read only when a dash
                            // array exists and is kept unscaled.
                            String dashAttr = readAttributes.get("stroke-dasharray");
                            if (dashAttr != null) {
                                String[] values = dashAttr.split(",");
                                s.dashArray = new float[values.length];
                                for (int i = 0; i < values.length; i++) {
                                    s.dashArray[i] = (float) (Float.valueOf(values[i]) * m.scaleX);
                                }
                                dashAttr = readAttributes.get("stroke-dashoffset");
                                if (dashAttr != null) {
                                    s.dashPhase = Double.valueOf(dashAttr);
                                }
                            }
                            // Width is scaled by scaleX only, so width 2 under scaleX 0.5 draws at
                            // 1; a group with stroke "none" still scales the Stroke's default
                            // width.
                            s.strokeWidth *= m.scaleX;

                            // A track attribute marks a score element; groups without one are kept
                            // only when they belong to system 0.
                            String trackStr = readAttributes.get("track");
                            if (trackStr != null) {
                                // hd defaults to 0 and selects how adjustStaffIndex folds the
                                // track onto the up or down range.
                                String hdStr = readAttributes.get("hd");
                                int hand = 0;
                                if (hdStr != null) {
                                    hand = Integer.parseInt(hdStr);
                                }

                                int uid = Integer.parseInt(readAttributes.get("uid"));
                                int typeId = Integer.parseInt(readAttributes.get("typeid"));

                                SparseArray<SeriesCollection> seriesList;
                                SeriesStore staff;
                                boolean isUp;
                                // These typeids always go to the primary store with isUp true,
                                // whatever their track or hand.
                                if (typeId == 5 ||
                                        typeId == 6 ||
                                        typeId == 16 ||
                                        typeId == 14 ||
                                        typeId == 13) {
                                    staff = primaryStaves;
                                    seriesList = staff.bucketMap;
                                    isUp = true;
                                } else {
                                    // The track is first remapped through layout.transpositions,
                                    // keeping its own value when no mapping exists. Then track 5
                                    // with hd 1 folds to 1 and goes up, while track 2 with hd 2
                                    // becomes 6 and goes down.
                                    int track = Integer.parseInt(trackStr);
                                    if (layout != null && layout.transpositions != null) {
                                        track = layout.transpositions.get(track, track);
                                    }
                                    int staffIndex = adjustStaffIndex(track, hand);
                                    if (staffIndex == 0 || staffIndex == 1 || staffIndex == 2 || staffIndex == 3) {
                                        staff = upStaves;
                                        seriesList = staff.bucketMap;
                                        isUp = true;
                                    } else {
                                        staff = downStaves;
                                        seriesList = staff.bucketMap;
                                        isUp = false;
                                    }
                                }

                                // page is required; each page key gets one SeriesCollection,
                                // created on first use with its index set.
                                int pageIndex = Integer.parseInt(readAttributes.get("page"));
                                if (pageIndex > maxPage) maxPage = pageIndex;
                                SeriesCollection seriesGroup = seriesList.get(pageIndex, null);
                                if (seriesGroup == null) {
                                    seriesGroup = new SeriesCollection();
                                    seriesGroup.index = pageIndex;
                                    seriesList.put(pageIndex, seriesGroup);
                                }

                                // system and, when present, measure pick the container; each group
                                // that touches a measure sets its enabled flag, so the last group
                                // parsed for a measure decides it, and the slur range step later
                                // reads that flag.
                                int sysId = Integer.parseInt(readAttributes.get("system"));
                                ElementCache ec = seriesGroup.getOrCreateSeries(sysId);
                                ChartBuilder measure = null;

                                String measureStr = readAttributes.get("measure");
                                if (measureStr != null) {
                                    measure = ec.getLayer(Integer.parseInt(measureStr));
                                    measure.enabled = isUp;
                                }

                                ChartSeries2 segment = null;
                                if (measure != null) {
                                    // mno overrides the measure's pageIndex, which the layout
                                    // passes use as the note's currentIndex whenever it is not -1.
                                    String mnoHack = readAttributes.get("mno");
                                    if(mnoHack != null) measure.pageIndex = Integer.parseInt(mnoHack);

                                    String segmentStr = readAttributes.get("segment");
                                    if (segmentStr != null) {
                                        // segment selects a ChartSeries2 within the measure; srt
                                        // and stk, when present, become its startIndex and
                                        // endIndex, which the layout passes copy into rowB and
                                        // columnIndex.
                                        segment = measure.pageAt(Integer.parseInt(segmentStr));
                                        String startRow = readAttributes.get("srt");
                                        if (startRow != null) {
                                            segment.startIndex = Integer.parseInt(startRow);
                                        }
                                        String endRow = readAttributes.get("stk");
                                        if (endRow != null) {
                                            segment.endIndex = Integer.parseInt(endRow);
                                            // Once any element carries stk, hasStem stays true for
                                            // the rest of this parse and is reset at its start.
                                            // layout.setFlagged(hasStem) then turns off the tuplet
                                            // handling in both layout passes.
                                            hasStem = true;
                                        }
                                    }
                                }

                                // The element is looked up in the most specific container the
                                // attributes name: segment, else measure, else the system itself.
                                if (segment != null) {
                                    el = segment.getOrCreateNode(uid, typeId);
                                } else if (measure != null) {
                                    el = measure.elementAt(uid, typeId);
                                } else {
                                    el = ec.getElement(uid, typeId);
                                }

                                // depth takes the raw track attribute, before any transposition.
                                // Flag 64 mirrors hidden, which here is true only for hidden
                                // rests, since other hidden groups never reach this point.
                                el.depth = Integer.parseInt(trackStr);
                                el.setFlag(hidden, 64);

                                // hd 1 sets disabled and clears hidden, hd 2 does the opposite,
                                // and hd 0 or a missing hd leaves both as the element already had
                                // them.
                                if (hdStr != null) {
                                    if (hand == 1) {
                                        el.setDisabled(true);
                                        el.setHidden(false);
                                    } else if (hand == 2) {
                                        el.setDisabled(false);
                                        el.setHidden(true);
                                    }
                                }

                                // When several groups share a uid, the last one registered is the
                                // one marks and note slots find.
                                elementsByUid.put(uid, el);

                                switch (typeId) {
                                    case 22:
                                    case 53:
                                    case 26:
                                    case 9: {
                                        // These four typeids require a chord attribute. The
                                        // element is attached again only when it lacks a chord-0
                                        // slot for this number, so a second group resolving to the
                                        // same element and chord does not add it twice.
                                        String stkAtr = readAttributes.get("chord");
                                        int chordIndex = Integer.parseInt(stkAtr);
                                        if (el.primaryRule == null || el.primaryRule.type != chordIndex || el.primaryRule.index != 0) {
                                            el.primaryRule = new LayoutSlot(chordIndex, 0);
                                            attachChord(el.primaryRule, measure, el);
                                        }
                                        break;
                                    }
                                    case 4: // slur
                                        int slurIndex = Integer.parseInt(readAttributes.get("slur"));

                                        GroupElement ge = getOrCreateSlur(slurIndex);
                                        // dir is required; flag 1 is set for "up". Every segment
                                        // of a slur sets the group's enabled state, so the last
                                        // segment parsed decides it.
                                        el.setFlag(readAttributes.get("dir").equals("up"), 1);
                                        ge.setEnabled(el.hasFlag(1));
                                        ge.addChild(el);

                                        // LayoutSlot's second argument is the slot kind: 0 names a
                                        // chord number and 1 a note uid, which the resolution loop
                                        // at the closing svg tag tells apart.
                                        String valAtr = readAttributes.get("start_chord");
                                        if (valAtr != null) {
                                            slurIndex = Integer.parseInt(valAtr);
                                            ge.primaryRule = new LayoutSlot(slurIndex, 0);
                                        }
                                        valAtr = readAttributes.get("end_chord");
                                        if (valAtr != null) {
                                            slurIndex = Integer.parseInt(valAtr);
                                            ge.secondaryRule = new LayoutSlot(slurIndex, 0);
                                        }

                                        // If either chord end is missing, the note ends are read
                                        // and may overwrite a chord end. With start_chord 7, no
                                        // end_chord, start_note 30 and end_note 31, both ends
                                        // become note slots on 30 and 31.
                                        if (ge.primaryRule == null || ge.secondaryRule == null) {
                                            valAtr = readAttributes.get("start_note");
                                            if (valAtr != null) {
                                                slurIndex = Integer.parseInt(valAtr);
                                                ge.primaryRule = new LayoutSlot(slurIndex, 1);
                                            }
                                            valAtr = readAttributes.get("end_note");
                                            if (valAtr != null) {
                                                slurIndex = Integer.parseInt(valAtr);
                                                ge.secondaryRule = new LayoutSlot(slurIndex, 1);
                                            }
                                            // A slur without both ends stays out of linkedElements
                                            // but remains in slursById, where its children are
                                            // still sorted and its range is skipped.
                                            if (ge.primaryRule == null || ge.secondaryRule == null) {
                                                break;
                                            }
                                        }
                                        linkedElements.add(ge);
                                        break;
                                    case 11: // stem
                                        // Enabled when dir is "up". Unlike the typeids above, a
                                        // stem always gets a new chord slot and is attached on
                                        // every pass through here.
                                        el.setEnabled(readAttributes.get("dir").equals("up"));
                                        String stkAtra = readAttributes.get("chord");
                                        int chordIndexa = Integer.parseInt(stkAtra);
                                        el.primaryRule = new LayoutSlot(chordIndexa, 0);
                                        attachChord(el.primaryRule, measure, el);
                                        break;
                                    case 12: // note
                                        String stkAtrb = readAttributes.get("chord");
                                        int chordIndexb = Integer.parseInt(stkAtrb);
                                        // The note joins its own chord; with pcd present, that
                                        // chord is added as a child of chord pcd through the
                                        // extraRule slot, which links the two chords.
                                        LayoutGroup chord = attachChord(el.primaryRule = new LayoutSlot(chordIndexb, 0), measure, el);
                                        String pcdStr = readAttributes.get("pcd");
                                        if (pcdStr != null) {
                                            int chordIndex1 = Integer.parseInt(pcdStr);
                                            LayoutSlot slot = el.extraRule = new LayoutSlot(chordIndex1, 0);
                                            addChordLink(slot, measure, chord);
                                        }

                                        ((DataSeries) el).origin = m;
                                        s.showBounds = true;
                                        break;
                                    case 31:
                                        // Without an n attribute the element gets no link and is
                                        // not treated as a mark.
                                        String nStr = readAttributes.get("n");
                                        if(nStr != null) {
                                            int noteNumber = Integer.parseInt(nStr);
                                            el.link = new Link(noteNumber);
                                            markElements.add(el);
                                        }
                                        break;
                                    case 33: // tempo
                                        // Tempo is recorded only with a layout set, and only from
                                        // the lowest uid seen so far.
                                        if (layout != null) {
                                            String tempoStr = readAttributes.get("tempo");
                                            if (tempoUid == 0 || uid < tempoUid) {
                                                layout.tempo = Double.parseDouble(tempoStr);
                                                tempoUid = uid;
                                            }
                                        }
                                        break;
                                    case 17: // rest
                                        // A rest forms a chord keyed by its own element id,
                                        // created as a plain LayoutGroup rather than the
                                        // SplitLayout used for notes and stems.
                                        attachNoteToChord(el.primaryRule = new LayoutSlot(el.id, 0), measure, el);
                                        ((LineSeries) el).origin = m;
                                        s.showBounds = true;
                                        break;
                                    case 10:
                                    case 55: {
                                        // The note attribute is required; its uid becomes the link
                                        // index resolved against elementsByUid at the closing svg
                                        // tag.
                                        int noteNumber = Integer.parseInt(readAttributes.get("note"));
                                        el.link = new Link(noteNumber);
                                        markElements.add(el);
                                        break;
                                    }
                                    case 25:
                                        // Both start_chord and end_chord are required for this
                                        // typeid; each becomes a chord-0 slot resolved later.
                                        int chord1 = Integer.parseInt(readAttributes.get("start_chord"));
                                        el.primaryRule = new LayoutSlot(chord1, 0);
                                        chord1 = Integer.parseInt(readAttributes.get("end_chord"));
                                        el.secondaryRule = new LayoutSlot(chord1, 0);
                                        linkedElements.add(el);
                                        break;
                                    default:
                                        break;
                                }

                                // The staff is recomputed from the track attribute as written,
                                // without the transposition lookup. Staff 0 goes to the up store
                                // and 4 to the down store through addElementLayout, typeid 6 on
                                // staff 0 going to both; 1 to 3 and 5 to 7 are sub-staves, flagged
                                // only when a note was placed. Other staff values reach no layout
                                // store.
                                if (layout != null) {
                                    int staffTyle = adjustStaffIndex(Integer.parseInt(trackStr), hand);
                                    if (staffTyle == 0) {
                                        addElementLayout(el, readAttributes, pageIndex, upStaves.bucketMap);
                                        if (typeId == 6)
                                            addElementLayout(el, readAttributes, pageIndex, downStaves.bucketMap);
                                    } else if (staffTyle == 4) {
                                        addElementLayout(el, readAttributes, pageIndex, downStaves.bucketMap);
                                    } else if (staffTyle == 1 || staffTyle == 2 || staffTyle == 3) {
                                        boolean result = addNoteLayout(el, readAttributes, pageIndex, staffTyle, upStaves.bucketMap);
                                        if (result) {
                                            upStaves.flags[staffTyle] = true;
                                        }
                                    } else if (staffTyle == 5 || staffTyle == 6 || staffTyle == 7) {
                                        boolean result = addNoteLayout(el, readAttributes, pageIndex, staffTyle, downStaves.bucketMap);
                                        if (result) {
                                            downStaves.flags[staffTyle - 4] = true;
                                        }
                                    }
                                }
                            } else {
                                // Untracked groups of system "0" get an element created directly
                                // in system 0's element map of the primary store; they are not
                                // entered in elementsByUid. Every other untracked group sets el to
                                // null, so its shapes are dropped at the end of the group.
                                String sysVal = readAttributes.get("system");
                                if (sysVal != null && sysVal.equals("0")) {

                                    int uid = Integer.parseInt(readAttributes.get("uid"));
                                    int typeid = Integer.parseInt(readAttributes.get("typeid"));

                                    SparseArray<SeriesCollection> seriesList = primaryStaves.bucketMap;
                                    SeriesCollection seriesGroup;
                                    int pageIndex = Integer.parseInt(readAttributes.get("page"));
                                    if (pageIndex > maxPage) maxPage = pageIndex;
                                    seriesGroup = seriesList.get(pageIndex, null);
                                    if (seriesGroup == null) {
                                        seriesGroup = new SeriesCollection();
                                        seriesList.put(pageIndex, seriesGroup);
                                    }

                                    ElementCache seriesList2 = seriesGroup.getOrCreateSeries(Integer.parseInt(sysVal));
                                    ChartSeries element = seriesList2.elements.get(uid, null);

                                    if (element == null) {
                                        el = ChartSeries.create(uid, typeid);
                                        seriesList2.elements.put(uid, el);
                                    } else
                                        el = element;
                                } else {
                                    el = null;
                                }
                            }
                        }
                    } else if (name.equals("path")) {
                        // Paths of hidden groups are skipped without reading their attributes, and
                        // the matching end tag skips them too.
                        if (!hidden) {
                            Map<String, String> attr = readAttributes(parser);
                            String d = attr.get("d");
                            PathShape path = pathCache.get(d);
                            if (path == null) {
                                path = new PathShape();
                                // d is split on whitespace: M and L tokens carry "x,y" glued to
                                // the letter, and a C token carries its first point while the next
                                // two tokens are bare points. In "M0,0 L10,0 C10,5 5,10 0,10 Z"
                                // this yields M, L and one C with three points; Z and any other
                                // token are skipped.
                                String[] commands = d.split("\\s+");
                                for (int i = 0; i < commands.length; i++) {
                                    PathCommand command;
                                    String cmdText = commands[i];
                                    if (cmdText.startsWith("M")) {
                                        command = new PathCommand("M");
                                        String[] parts = cmdText.substring(1).split("\\,");
                                        command.points[0].x = Double.parseDouble(parts[0]);
                                        command.points[0].y = Double.parseDouble(parts[1]);
                                    } else if (cmdText.startsWith("L")) {
                                        command = new PathCommand("L");
                                        String[] parts = cmdText.substring(1).split("\\,");
                                        command.points[0].x = Double.parseDouble(parts[0]);
                                        command.points[0].y = Double.parseDouble(parts[1]);
                                    } else if (cmdText.startsWith("C")) {
                                        command = new PathCommand("C");
                                        String[] parts = cmdText.substring(1).split("\\,");
                                        command.points[0].x = Double.parseDouble(parts[0]);
                                        command.points[0].y = Double.parseDouble(parts[1]);

                                        // C consumes the next two tokens by advancing i itself,
                                        // then adds the command and continues, so the loop resumes
                                        // after the third point without adding the command twice.
                                        i++;
                                        parts = commands[i].split("\\,");
                                        command.points[1].x = Double.parseDouble(parts[0]);
                                        command.points[1].y = Double.parseDouble(parts[1]);

                                        i++;
                                        parts = commands[i].split("\\,");
                                        command.points[2].x = Double.parseDouble(parts[0]);
                                        command.points[2].y = Double.parseDouble(parts[1]);

                                        path.addCommand(command);
                                        continue;
                                    } else continue;

                                    path.addCommand(command);
                                }
                                pathCache.put(d, path);
                                // Collection happens only on a cache miss and only when the
                                // current group's element has typeid 1, so a path reused from the
                                // cache is never collected.
                                if (collectPaths && el != null && el.typeId == 1) {
                                    PathHolder holder = new PathHolder();
                                    holder.path = path;
                                    pathEntries.add(holder);
                                }
                            }
                            // Each occurrence gets its own PathShape transformed by the current
                            // group's matrix, leaving the cached shape untouched.
                            e = new PathShape();
                            PathShape.appendTransformed((PathShape) e, path, m);
                        }
                    } else if (name.equals("polyline")) {
                        if (!hidden) {
                            Map<String, String> attr = readAttributes(parser);
                            String d = attr.get("points");
                            PolylineShape shape = polylineCache.get(d);
                            if (shape == null) {
                                shape = new PolylineShape();
                                // The parsed shape stays in source coordinates in the cache, and
                                // the copy made below holds the transformed points.
                                parsePolylinePoints(shape, d);
                                polylineCache.put(d, shape);
                            }
                            e = new PolylineShape();
                            transformPolyline((PolylineShape) e, shape, m);
                        }
                    }

                    break;
                }
                case XmlPullParser.END_TAG: {

                    String name = parser.getName();
                    if (name.equals("svg")) {

                        // labelTopMargin is static on ScoreView2: 10 for user_mag 150, 5 for any
                        // other value, so a file with 120 gets 5 while keeping the 150
                        // calibration.
                        if (userMag == 150) {
                            ScoreView2.labelTopMargin = 10;
                        } else {
                            ScoreView2.labelTopMargin = 5;
                        }

                        SeriesStore staff = primaryStaves;
                        SparseArray<SeriesCollection> seriesList = staff.bucketMap;
                        List<ChartBuilder> pc = staff.items;

                        // number the measures of all primary systems in order
                        int index = 0;
                        for (int i = 0, size = seriesList.size(); i < size; i++) {
                            SeriesCollection sg = seriesList.valueAt(i);
                            // The page's spacing is the scale every system root and measure on
                            // that page is fitted to.
                            double scale = sg.getSpacing();
                            boolean enabled = scaleEnabled;
                            for (int b = 0, bucketSize = sg.series.size(); b < bucketSize; b++) {
                                ElementCache ms = sg.series.valueAt(b);
                                // Systems with zero density get no number here, and both layout
                                // passes skip them the same way, so their system and measure
                                // counters stay in step.
                                if (ms.density == 0) continue;
                                if (enabled) {
                                    // The root is built from the system's first measure only when
                                    // that measure exists; fitting then runs on the root either
                                    // way.
                                    ChartBuilder mm = ms.layers.valueAt(0);
                                    if (mm != null) ms.root = mm.build();
                                    ms.root.fitRange(scale);
                                }
                                int numSegments = ms.layers.size();
                                List<ChartBuilder> ml = new ArrayList<>();
                                for (int a = 0; a < numSegments; a++) {
                                    ChartBuilder mm = ms.layers.valueAt(a);
                                    mm.fitRange(scale);
                                    mm.seriesCount = index;
                                    index++;
                                    ml.add(mm);
                                    pc.add(mm);
                                }
                                // Measures are re-keyed by their global number instead of the
                                // measure attribute; keys rise in the same order as before, so
                                // valueAt order is unchanged.
                                ms.layers.clear();
                                for (int a = 0; a < numSegments; a++) {
                                    ChartBuilder mm = ml.get(a);
                                    ms.layers.put(mm.seriesCount, mm);
                                }
                            }
                            // Runs once per page, after all of that page's systems are numbered
                            // and fitted.
                            sg.markHits();
                        }

                        // Both stores are given the numbered primary measures after numbering
                        // completes, which the up and down stores need for their indices.
                        upStaves.assignIndices(primaryStaves.items);
                        downStaves.assignIndices(primaryStaves.items);

                        int count = markElements.size();

                        // A mark whose link was resolved earlier is skipped; otherwise its target
                        // is found by uid, the mark's bounds are merged with it and the target
                        // gets flag 32.
                        for (int i = 0; i < count; i++) {
                            ChartSeries mark = markElements.get(i);
                            Link link = mark.link;
                            if (link.target == null) {
                                int linkRef = link.index;
                                ChartSeries target = elementsByUid.get(linkRef);
                                if (target == null) {
                                    String text = "Still not found element for " + String.valueOf(linkRef);
                                } else {
                                    mark.mergeBounds(target);
                                    // Flag 32 is set when the target already had it or the mark
                                    // has typeid 10, so once set no later mark clears it.
                                    target.setFlag(target.hasFlag(32) || mark.typeId == 10, 32);
                                }
                                // The target is stored even when null, so an unresolved mark
                                // simply keeps a null target.
                                mark.link.target = target;
                            }
                        }

                        count = chordsById.size();

                        for (int i = 0; i < count; i++) {
                            // Chord bounds are updated only after marks have merged their bounds
                            // into their targets.
                            chordsById.valueAt(i).updateBounds();
                        }

                        count = linkedElements.size();

                        for (int i = 0; i < count; i++) {

                            ChartSeries linked = linkedElements.get(i);
                            LayoutGroup startChord = null;
                            DataSeries startNote = null;

                            // Kind 0 looks the chord up by number; kind 1 takes the note with that
                            // uid and uses the chord its own slot points to, keeping the note in
                            // the slot's node.
                            if (linked.primaryRule.owner == null) {
                                int index1 = linked.primaryRule.type;
                                if (linked.primaryRule.index == 0) {
                                    startChord = chordsById.get(index1);
                                } else if (linked.primaryRule.index == 1) {
                                    // A note slot's uid must belong to an element already given a
                                    // chord slot, or the cast or the owner lookup throws and the
                                    // load fails.
                                    startChord = (startNote = (DataSeries) elementsByUid.get(index1)).primaryRule.owner;
                                    linked.primaryRule.node = startNote;
                                }
                                if (startChord == null) {
                                    String text = "Still not found chord of link1 for " + String.valueOf(index1);
                                }

                                linked.primaryRule.owner = startChord;
                            }
                            if (linked.secondaryRule.owner == null) {
                                LayoutGroup endChord = null;
                                DataSeries endNote;
                                int index2 = linked.secondaryRule.type;
                                if (linked.secondaryRule.index == 0) {
                                    endChord = chordsById.get(index2);
                                } else if (linked.secondaryRule.index == 1) {
                                    endChord = (endNote = (DataSeries) elementsByUid.get(index2)).primaryRule.owner;
                                    linked.secondaryRule.node = endNote;
                                    // startNote is non-null only when this element's start was a
                                    // note slot resolved in this same iteration; otherwise the end
                                    // note's primary is set to null.
                                    endNote.primary = startNote;
                                    if (startNote != null) startNote.secondary = endNote;
                                }
                                if (endChord == null) {
                                    String text = "Still not found chord of link2 for " + String.valueOf(index2);
                                }
                                linked.secondaryRule.owner = endChord;
                            }
                        }

                        for (int i = 0, size = slursById.size(); i < size; i++) {
                            GroupElement ge = slursById.valueAt(i);
                            // Children are put in id order: one is left as is, two are swapped
                            // when out of order, and three or more use the group's sorter.
                            switch (ge.children.size()) {
                                case 1:
                                    break;
                                case 2: {
                                    ChartSeries groupElement = ge.children.get(0);
                                    ChartSeries slurLine = ge.children.get(1);
                                    if (groupElement.id > slurLine.id) {
                                        ge.children.set(0, slurLine);
                                        ge.children.set(1, groupElement);
                                    }
                                    break;
                                }
                                default:
                                    Collections.sort(ge.children, ge.sorter);
                                    break;
                            }

                            // Slurs with a missing end or an unresolved chord get no range.
                            if (ge.primaryRule == null || ge.secondaryRule == null) continue;
                            LayoutGroup startChord = ge.primaryRule.owner;
                            LayoutGroup groupRef = ge.secondaryRule.owner;
                            if (startChord == null || groupRef == null) continue;

                            // The range uses the global numbers of the measures where each end
                            // chord was first created, ordered low to high, so ends in measures 7
                            // and 5 give the range 5 to 7.
                            ChartBuilder ml2 = startChord.first;
                            ChartBuilder ml1 = groupRef.first;

                            int num1 = ml2.seriesCount;
                            int num2 = ml1.seriesCount;

                            if (num2 < num1) {
                                int f = num2;
                                num2 = num1;
                                num1 = f;
                            }

                            // An end chord with a last measure puts the range in both stores; two
                            // enabled measures put it in the up store only; one enabled measure
                            // puts it in both; none puts it in the down store only.
                            SeriesStore stavesTemp = null;
                            if (startChord.last != null || groupRef.last != null) {
                                upStaves.putRange(ge, num1, num2);
                                stavesTemp = downStaves;
                            } else if (ml2.enabled && ml1.enabled) {
                                stavesTemp = upStaves;
                            } else {
                                if (ml2.enabled || ml1.enabled) {
                                    upStaves.putRange(ge, num1, num2);
                                }
                                stavesTemp = downStaves;
                            }

                            stavesTemp.putRange(ge, num1, num2);


                        }

                        PieceData layout = this.layout;
                        if (layout != null) {
                            // hasStem is handed to the layout first because both layout passes
                            // read isFlagged to decide on tuplet handling.
                            layout.setFlagged(hasStem);
                            layout.computeMinInterval();

                            layout.pages = maxPage + 1;
                            // Each count is the number of notes placed by the main pass plus the
                            // sub-staff pass for that store.
                            int count1 = layoutAllStaves(upStaves.bucketMap, true);
                            count1 += layoutSubStaves(upStaves.flags, upStaves.bucketMap, true);

                            int count2 = layoutAllStaves(downStaves.bucketMap, false);
                            count2 += layoutSubStaves(downStaves.flags, downStaves.bucketMap, false);

                            // With no notes in either store, handMode keeps whatever value the
                            // layout already had.
                            if (count1 > 0 && count2 == 0) {
                                layout.handMode = 1;
                            } else if (count1 == 0 && count2 > 0) {
                                layout.handMode = 2;
                            } else if (count1 > 0 && count2 > 0) {
                                layout.handMode = 3;
                            }

                            layout.fixMeasureMaps();

                            // The fallback map is built only when the layout arrived with no
                            // system pages of its own.
                            if (layout.systemPages.size() == 0) {
                                int mapSize = pageByStaff.size();
                                for (int a = 0; a < mapSize; a++) {
                                    int segment = pageByStaff.keyAt(a);
                                    int page = pageByStaff.valueAt(a);
                                    SystemPageMapJson item = new SystemPageMapJson();
                                    item.s = segment;
                                    item.p = page;
                                    // y is the midpoint and h the height, so top 100 and bottom
                                    // 140 give y 120 and h 40. The down pass runs second and
                                    // restarts its counter at -1, so for system numbers both
                                    // passes reach, these maps hold the down store's values.
                                    item.y = (staffTops.get(segment) + staffBottoms.get(segment)) / 2;
                                    item.h = staffBottoms.get(segment) - staffTops.get(segment);
                                    layout.systemPages.append(segment, item);
                                }
                            }

                            layout.buildMeasureIndex();
                        }
                    } else if (name.equals("g")) {
                        // A skipped group leaves hidden true, so its stroke is not added; typeid 5
                        // elements have their shapes ordered top to bottom and left to right
                        // first.
                        if (!hidden) {
                            if (el != null) {
                                if (el.typeId == 5) {
                                    Collections.sort(s.children, positionOrder);
                                }
                                el.addLayer(s);
                            }
                        }
                    } else if (name.equals("path")) {
                        if (!hidden) {
                            // e is the shape built at the matching start tag and s the stroke of
                            // the enclosing group.
                            s.addChild(e);
                        }
                    } else if (name.equals("polyline")) {
                        if (!hidden) {
                            s.addChild(e);
                        }
                    }
                    break;
                }
            }

            event = parser.next();
        }

    }

    /**
     * Turns one element into layout data on its segment. Decoration fields carry values to
     * layoutAllStaves: width and height hold raw pos_x and pos_y, x and y the two durations,
     * fontSize the tuplet id from tupid, style the tuplet type from tup, scale the tuplet
     * duration, label the r value and owner the element.
     */
    private void addElementLayout(ChartSeries el, Map<String, String> attr, int pageIndex, SparseArray<SeriesCollection> staves) {

        SeriesCollection seriesGroup = null;
        ElementCache seriesGroup2 = null;
        ChartSeries2 segment = null;
        // The page and system containers are created on demand, as in parseSvg, but in the store
        // passed in rather than the element's own store.
        seriesGroup = (SeriesCollection) staves.get(pageIndex, null);
        if (seriesGroup == null) {
            seriesGroup = new SeriesCollection();
            staves.put(pageIndex, seriesGroup);
        }
        seriesGroup2 = seriesGroup.getOrCreateSeries(Integer.parseInt((String) attr.get("system")));

        switch (el.typeId) {
            case 6: {
                // Typeid 6 records its x position and r label. Its top and bottom widen the
                // system's extent: maxLength keeps the smallest top and minLength the largest
                // bottom, so tops 40 then 35 leave 35.
                segment = findSegment(seriesGroup2, attr);
                if (segment != null) {
                    Decoration dcr = new Decoration(el.typeId);
                    dcr.owner = el;
                    dcr.width = Double.parseDouble((String) attr.get("pos_x"));
                    String rAtr = (String) attr.get("r");
                    if (rAtr != null) {
                        dcr.label = rAtr;
                    }
                    double top = Double.parseDouble((String) attr.get("top"));
                    double bottom = Double.parseDouble((String) attr.get("bottom"));
                    // These extents feed staffTops and staffBottoms in layoutAllStaves.
                    if (top < seriesGroup2.maxLength) {
                        seriesGroup2.maxLength = top;
                    }
                    if (bottom > seriesGroup2.minLength) {
                        seriesGroup2.minLength = bottom;
                    }
                    segment.addDownPoint(dcr);
                }
                break;
            }
            case 12: {
                segment = findSegment(seriesGroup2, attr);
                // Without a segment the note adds nothing to the layout, including the note range.
                if (segment == null) {
                    return;
                }
                String note_tpc = (String) attr.get("note_tpc");
                int pitchTemp = Integer.parseInt((String) attr.get("note_pitch"));

                DataSeries icon = (DataSeries) el;
                icon.seriesIndex = pitchTemp;
                if ((String) attr.get("grace") != null) {
                    icon.setFlag(true, 1024);
                }

                Decoration dcr = new Decoration(el.typeId);

                // The range is kept relative to pitch 21, so pitch 21 gives 0 and pitch 108 gives
                // 87.
                int t = pitchTemp - 21;
                if (layout != null) {
                    if (t > layout.maxNoteNum) layout.maxNoteNum = t;
                    if (t < layout.minNoteNum) layout.minNoteNum = t;
                }

                // The octave suffix uses integer division: pitch 60 gives 60 / 12 - 1 = 4, pitch
                // 59 gives 3.
                dcr.text = buildPitchName(pitchTemp, note_tpc);

                String valueAtr = (String) attr.get("note_dur");
                if (valueAtr != null) {
                    dcr.x = Double.parseDouble(valueAtr);
                }
                // score_dur is required while note_dur is optional, so x keeps the Decoration's
                // default when note_dur is absent.
                dcr.y = Double.parseDouble((String) attr.get("score_dur"));
                icon.labelKey = note_tpc;
                icon.scale = dcr.y;

                dcr.width = Double.parseDouble((String) attr.get("pos_x"));
                dcr.height = Double.parseDouble((String) attr.get("pos_y"));

                String tupAtr = (String) attr.get("tupid");
                if (tupAtr != null) {
                    dcr.fontSize = Integer.parseInt(tupAtr);
                }

                tupAtr = (String) attr.get("tup");
                if (tupAtr != null) {
                    dcr.style = Integer.parseInt(tupAtr);
                }
                tupAtr = (String) attr.get("tup_dur");
                if (tupAtr != null) {
                    dcr.scale = Double.parseDouble(tupAtr);
                }

                // Both durations are normalized by the layout. The smallest positive normalized
                // start outside special tuplets lowers minInterval.
                if (layout != null) {
                    dcr.x = layout.normalizeDuration(dcr.x);
                    dcr.y = layout.normalizeDuration(dcr.y);
                    if (dcr.x > 0) {
                        if (!isSpecialType(dcr.style)) {
                            if (dcr.x < layout.minInterval) {
                                layout.minInterval = (double) dcr.x;
                            }
                        }
                    }
                }

                // Notes with the grace flag go to the up lists and return; layoutAllStaves reads
                // only downPoints, so they reach the layout only through upEntries copied into
                // altItemsByKey.
                if (icon.hasFlag(1024)) {
                    segment.addUpPoint(dcr);
                    segment.addUpEntry(dcr.text, el);
                    return;
                }
                segment.addDownPoint(dcr);
                segment.addDownEntry(dcr.text, el);
                break;
            }
            case 11: // stem
                segment = findSegment(seriesGroup2, attr);
                if (segment == null) {
                    return;
                }
                // The stem's dir becomes the segment's direction, which the layout passes test for
                // "down" to set bit 1 of the flags.
                segment.direction = (String) attr.get("dir");
                segment.addDownEntry("stem", el);
                break;
            case 22:
                segment = findSegment(seriesGroup2, attr);

                String mngAtr = (String) attr.get("at");
                if (segment != null && mngAtr != null) {
                    int ind = Integer.parseInt(mngAtr);
                    // at names a bit of the segment's timestamp, so at 3 adds the value 8; the
                    // layout passes copy it into the note's stamp.
                    segment.timestamp |= (1 << ind);
                }

                break;
            case 17: // rest

                segment = findSegment(seriesGroup2, attr);
                if (segment != null) {
                    LineSeries icon = (LineSeries) el;

                    Decoration dcr = new Decoration(el.typeId);
                    dcr.text = "N";

                    // Rests carry the label "N" and use rest_dur for both durations; after
                    // normalization y is set equal to x.
                    dcr.y = dcr.x = Double.parseDouble((String) attr.get("rest_dur"));
                    String tupAtr = (String) attr.get("tupid");
                    if (tupAtr != null) {
                        dcr.fontSize = Integer.parseInt(tupAtr);
                    }

                    tupAtr = (String) attr.get("tup");
                    if (tupAtr != null) {
                        dcr.style = Integer.parseInt(tupAtr);
                    }
                    tupAtr = (String) attr.get("tup_dur");
                    if (tupAtr != null) {
                        dcr.scale = Double.parseDouble(tupAtr);
                    }
                    icon.scale = dcr.y;
                    dcr.width = Double.parseDouble((String) attr.get("pos_x"));
                    dcr.height = Double.parseDouble((String) attr.get("pos_y"));

                    if (layout != null) {
                        dcr.x = layout.normalizeDuration(dcr.x);
                        dcr.y = dcr.x;
                        if (dcr.x > 0) {
                            if (!isSpecialType(dcr.style)) {
                                if (dcr.x < layout.minInterval) {
                                    layout.minInterval = (double) dcr.x;
                                }
                            }
                        }
                    }
                    segment.addDownPoint(dcr);
                    segment.addDownEntry(dcr.text, el);
                }
                break;
            case 16: { // time signature; the first one in the score wins

                int uidTemp = Integer.parseInt((String) attr.get("uid"));
                // The lowest uid wins, as for tempo: a time signature whose uid is not below the
                // stored one is ignored.
                if (timeSigUid != 0 && uidTemp >= timeSigUid) break;

                String neum = (String) attr.get("numerator");

                if (layout != null) {
                    layout.beatNumerator = Integer.parseInt(neum);
                }

                neum = (String) attr.get("denominator");
                if (layout != null) {

                    layout.beatDenominator = Integer.parseInt(neum);
                    // A denominator of 2 is rewritten in quarters, so 3/2 becomes 6/4.
                    if (layout.beatDenominator == 2) {
                        layout.beatDenominator = 4;
                        layout.beatNumerator = layout.beatNumerator * 2;
                    }
                }

                timeSigUid = uidTemp;

                break;
            }
            default:
                break;
        }
    }

    /**
     * Places sub-staff data on the segment under staffIndex. Only a typeid 12 note that finds a
     * segment returns true, which marks the sub-staff in its store's flags; stems set the segment
     * direction and rests only update the rest's scale and the minimum interval.
     */
    private boolean addNoteLayout(ChartSeries el, Map<String, String> attr, int pageIndex, int staffIndex, SparseArray<SeriesCollection> staves) {

        SeriesCollection seriesGroup = null;
        ElementCache seriesGroup2 = null;
        ChartSeries2 segment = null;
        seriesGroup = (SeriesCollection) staves.get(pageIndex, null);
        if (seriesGroup == null) {
            seriesGroup = new SeriesCollection();
            staves.put(pageIndex, seriesGroup);
        }
        seriesGroup2 = seriesGroup.getOrCreateSeries(Integer.parseInt((String) attr.get("system")));

        switch (el.typeId) {
            // Same attribute handling as the main note case, but points go to per-sub-staff lists
            // that layoutSubStaves reads.
            case 12: {
                segment = findSegment(seriesGroup2, attr);
                if (segment != null) {
                    Decoration dcr = new Decoration(el.typeId);
                    String note_tpc = (String) attr.get("note_tpc");
                    int pitchTemp = Integer.parseInt((String) attr.get("note_pitch"));

                    DataSeries icon = (DataSeries) el;
                    icon.seriesIndex = pitchTemp;
                    if ((String) attr.get("grace") != null) {
                        icon.setFlag(true, 1024);
                    }

                    int t = pitchTemp - 21;
                    if (layout != null) {
                        if (t > layout.maxNoteNum) layout.maxNoteNum = t;
                        if (t < layout.minNoteNum) layout.minNoteNum = t;
                    }

                    dcr.text = buildPitchName(pitchTemp, note_tpc);

                    String valueAtr = (String) attr.get("note_dur");
                    if (valueAtr != null) {
                        dcr.x = Double.parseDouble(valueAtr);
                    }
                    dcr.y = Double.parseDouble((String) attr.get("score_dur"));
                    icon.labelKey = note_tpc;
                    icon.scale = dcr.y;

                    dcr.width = Double.parseDouble((String) attr.get("pos_x"));
                    dcr.height = Double.parseDouble((String) attr.get("pos_y"));

                    String tupAtr = (String) attr.get("tupid");
                    if (tupAtr != null) {
                        dcr.fontSize = Integer.parseInt(tupAtr);
                    }

                    tupAtr = (String) attr.get("tup");
                    if (tupAtr != null) {
                        dcr.style = Integer.parseInt(tupAtr);
                    }
                    tupAtr = (String) attr.get("tup_dur");
                    if (tupAtr != null) {
                        dcr.scale = Double.parseDouble(tupAtr);
                    }

                    if (layout != null) {
                        dcr.x = layout.normalizeDuration(dcr.x);
                        dcr.y = layout.normalizeDuration(dcr.y);
                        if (dcr.x > 0) {
                            if (!isSpecialType(dcr.style)) {
                                if (dcr.x < layout.minInterval) {
                                    layout.minInterval = (double) dcr.x;
                                }
                            }
                        }
                    }

                    // Unlike addElementLayout, a grace note here still returns true and so still
                    // marks the sub-staff.
                    if (icon.hasFlag(1024)) {
                        segment.addUpPointAt(staffIndex, dcr);
                        segment.addUpEntry(dcr.text, el);
                    } else {
                        segment.addDownPointAt(staffIndex, dcr);
                        segment.addDownEntry(dcr.text, el);
                    }
                    return true;
                }
                break;
            }
            case 11: // stem
                segment = findSegment(seriesGroup2, attr);
                if (segment != null) {
                    segment.direction = (String) attr.get("dir");
                    segment.addDownEntry("stem", el);
                }
                break;
            case 17: // rest: only the shortest duration is taken into account
                if (findSegment(seriesGroup2, attr) != null) {
                    LineSeries icon = (LineSeries) el;
                    double restDuration = Double.parseDouble((String) attr.get("rest_dur"));
                    String tupAtr = (String) attr.get("tupid");
                    if (tupAtr != null) {
                        Integer.parseInt(tupAtr);
                    }
                    tupAtr = (String) attr.get("tup");
                    int tupType = tupAtr != null ? Integer.parseInt(tupAtr) : 0;
                    tupAtr = (String) attr.get("tup_dur");
                    if (tupAtr != null) {
                        Double.parseDouble(tupAtr);
                    }
                    icon.scale = restDuration;
                    Double.parseDouble((String) attr.get("pos_x"));
                    Double.parseDouble((String) attr.get("pos_y"));
                    if (layout != null) {
                        double normalized = layout.normalizeDuration(restDuration);
                        if (normalized > 0 && !isSpecialType(tupType)) {
                            if (normalized < layout.minInterval) {
                                layout.minInterval = normalized;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Emits one layout note per kept segment of each measure and returns how many of them came
     * from typeid 12 points. System and measure counters run across all pages, so their numbers
     * match the numbering done at the closing svg tag for systems of nonzero density.
     */
    private int layoutAllStaves(SparseArray<SeriesCollection> seriesList, boolean up) {

        int countNotes = 0;
        int measureId = -1, segmentId = -1;
        // Persists across measures, systems and pages within one pass, so an empty label at the
        // start of a measure marks the last note of the previous one.
        SignalGroup prevPiece = null;

        for (int i = 0, l1 = seriesList.size(); i < l1; i++) {
            int segment = seriesList.keyAt(i);
            SeriesCollection seriesGroup = seriesList.valueAt(i);
            for (int b = 0, l2 = seriesGroup.series.size(); b < l2; b++) {
                ElementCache seriesList1 = seriesGroup.series.valueAt(b);
                if (seriesList1.density == 0) continue;
                measureId++;
                pageByStaff.put(measureId, segment);

                // Tops and bottoms come from the typeid 6 extents gathered in addElementLayout,
                // converted with the vertical calibration.
                staffTops.put(measureId, seriesList1.maxLength * scaleY + offsetY);
                staffBottoms.put(measureId, seriesList1.minLength * scaleY + offsetY);

                for (int c = 0, l3 = seriesList1.layers.size(); c < l3; c++) {
                    segmentId++;
                    ChartBuilder measure = seriesList1.layers.valueAt(c);

                    // only the first segment of each tuplet is kept
                    SparseArray<ChartSeries2> datas = new SparseArray<>();
                    for (int d = 0, l4 = measure.pages.size(); d < l4; d++) {
                        int row = measure.pages.keyAt(d);
                        ChartSeries2 segment2 = measure.pages.valueAt(d);

                        // The tuplet id is the first point's fontSize, and the set is shared by
                        // all passes of one parse. With tupid 3 and style 5 on rows 0, 2 and 4,
                        // row 0 is kept and rows 2 and 4 are dropped; ids of non-special tuplets
                        // are never added. A flagged layout keeps every segment.
                        if (segment2.downPoints.size() > 0 && !layout.isFlagged()) {
                            Decoration dcr = segment2.downPoints.get(0);
                            if (hiddenTupletIds.contains(dcr.fontSize))
                                continue;
                            if (isSpecialType(dcr.style)) {
                                hiddenTupletIds.add(dcr.fontSize);
                            }
                        }
                        datas.put(row, segment2);
                    }

                    // Fewer than two kept segments means nothing from the measure is emitted.
                    int lastIndex = datas.size();
                    int preLast = lastIndex - 2;
                    int last = lastIndex - 1;

                    // With kept rows 0, 4 and 8, seg is 4 and row 8 only supplies lightRule; rows
                    // 0 and 4 are emitted and the loop stops after row 4.
                    if (lastIndex >= 2) {
                        int seg = datas.keyAt(preLast);
                        int seg2 = datas.keyAt(last);
                        ChartSeries2 lastData = datas.get(seg2);
                        Decoration lightRule = null;
                        if (lastData.downPoints.size() > 0) {
                            lightRule = lastData.downPoints.get(0);
                        }

                        for (int d = 0; d < lastIndex; d++) {
                            int row = datas.keyAt(d);
                            double lastSec;
                            int lightType;
                            ChartSeries lightRuleNode;
                            // Only the second-to-last row reads a typeid 6 point on the last row:
                            // its x gives lastSec and its label sets bits 0x2 for "s", 0x4 for "e"
                            // and 0x6 for "es". Other rows pass -1 and 0.
                            if (row == seg && lightRule != null && lightRule.kind == 6) {
                                lastSec = lightRule.width * scaleX + offsetX;
                                lightRuleNode = lightRule.owner;

                                if (lightRule.label != null) {
                                    if (lightRule.label.equals("s")) lightType = 0x2;
                                    else if (lightRule.label.equals("e")) lightType = 0x4;
                                    else if (lightRule.label.equals("es")) lightType = 0x6;
                                    else lightType = 0;
                                } else {
                                    lightType = 0;
                                }
                            } else {
                                lastSec = -1;
                                lightType = 0;
                                lightRuleNode = null;
                            }

                            ChartSeries2 dataTemp = (ChartSeries2) datas.valueAt(d);
                            // Segments with no points are skipped but still count toward the break
                            // test, which is checked only for emitted rows.
                            if (dataTemp.downPoints.size() == 0) {
                                continue;
                            }

                            Decoration dcr = dataTemp.downPoints.get(0);
                            if (dcr.kind == 12) countNotes++;
                            // Bit 1 marks a segment whose stem points down; the label bits of a
                            // typeid 6 point are ORed in above it.
                            if (dataTemp.direction.equals("down"))
                                lightType += 1;

                            if (dcr.kind == 6) {
                                if (dcr.label != null) {
                                    if (dcr.label.equals("s")) lightType |= 0x2;
                                    else if (dcr.label.equals("e")) lightType |= 0x4;
                                    else if (dcr.label.equals("es")) lightType |= 0x6;
                                }
                            }

                            // A pos_x of 100 maps to 100 * scaleX + offsetX, about 208.7 under the
                            // default calibration, and the cast below truncates it to 208.
                            double noteX = dcr.width * scaleX + offsetX;
                            double timeStamp = dcr.x;

                            double y = dcr.height * scaleY + offsetY;
                            double t2 = dcr.y;

                            // Unless the layout is flagged, special tuplets use their tuplet
                            // duration for both the start and the length.
                            if (!layout.isFlagged()) {
                                if (isSpecialType(dcr.style)) {
                                    timeStamp = dcr.scale;
                                    t2 = timeStamp;
                                }
                            }

                            // Only bits 0x2 and 0x4 count as ornaments; the direction bit is
                            // excluded.
                            int ornament = lightType & 0x6;
                            if (ornament != 0) layout.hasOrnaments = true;
                            if (dcr.text.length() == 0) {
                                // an empty label only passes its marks to the previous note
                                if (prevPiece != null) {
                                    prevPiece.flags |= ornament;
                                }
                            } else {
                                SignalGroup ptemp1;
                                if (up) {
                                    // The up store feeds addRightNote and the down store
                                    // addLeftNote, with coordinates truncated to int.
                                    ptemp1 = layout.addRightNote(measureId, segmentId, (int) noteX, (int) y, (int) lastSec, dcr.text, timeStamp, t2, lightType);
                                } else {
                                    ptemp1 = layout.addLeftNote(measureId, segmentId, (int) noteX, (int) y, (int) lastSec, dcr.text, timeStamp, t2, lightType);
                                }
                                prevPiece = ptemp1;
                                // currentIndex defaults to the segment's endIndex and is replaced
                                // by the measure's mno value when one was set.
                                ptemp1.currentIndex = ptemp1.endIndex;
                                int pageTemp = measure.pageIndex;
                                if (pageTemp != -1)
                                    ptemp1.currentIndex = pageTemp;
                                ptemp1.rowA = row;
                                ptemp1.rowB = dataTemp.startIndex;
                                ptemp1.columnIndex = dataTemp.endIndex;

                                ptemp1.primaryNode = lightRuleNode;
                                ptemp1.itemsByKey.putAll(dataTemp.downEntries);
                                ptemp1.altItemsByKey.putAll(dataTemp.upEntries);
                                ptemp1.stamp = dataTemp.timestamp;
                            }

                            if (row == seg) break;
                        }
                    }

                }
            }
        }

        return countNotes;
    }

    /**
     * Runs one pass per flagged sub-staff, starting at index 1, so index 0 is never read. Each
     * pass walks every measure again from fresh counters and emits the first point of each
     * segment's list for that sub-staff, with no tuplet skipping and no last-row handling; it
     * returns the number of typeid 12 points emitted.
     */
    private int layoutSubStaves(boolean[] flags, SparseArray<SeriesCollection> seriesList1, boolean up) {
        int count = 0;
        for (int i = 1; i < flags.length; i++) {
            if (flags[i]) {
                // Flag index i stands for sub-staff i in the up store and i + 4 in the down store.
                int subStaff = up ? i : i + 4;
                int light = 0;

                int seriesGroupIndex = -1, segIndex = -1;
                for (int a = 0, l1 = seriesList1.size(); a < l1; a++) {
                    SeriesCollection seriesGroup = seriesList1.valueAt(a);
                    for (int b = 0, l = seriesGroup.series.size(); b < l; b++) {
                        ElementCache seriesList = seriesGroup.series.valueAt(b);
                        if (seriesList.density == 0) continue;
                        seriesGroupIndex++;
                        for (int c = 0, l2 = seriesList.layers.size(); c < l2; c++) {
                            segIndex++;
                            ChartBuilder measure = seriesList.layers.valueAt(c);

                            for (int d = 0, l3 = measure.pages.size(); d < l3; d++) {
                                int row = measure.pages.keyAt(d);
                                ChartSeries2 segment = measure.pages.valueAt(d);
                                List<Decoration> points = segment.downPointsAt.get(subStaff);
                                if (points == null || points.size() == 0) continue;
                                Decoration point = points.get(0);
                                if (point.kind == 12) light++;
                                int flag = segment.direction.equals("down") ? 1 : 0;

                                double x = point.width * scaleX + offsetX;
                                double y = point.height * scaleY + offsetY;
                                double noteStart = point.x;
                                double noteDuration = point.y;
                                // Special tuplet ids are added to the shared set here but not
                                // tested, so a later main pass still drops their repeat segments.
                                if (!layout.isFlagged()) {
                                    if (isSpecialType(point.style)) {
                                        noteStart = point.scale;
                                        hiddenTupletIds.add(point.fontSize);
                                        noteDuration = noteStart;
                                    }
                                }
                                SignalGroup c1;
                                if (up) {
                                    // These notes pass -1 for lastSec, and their flags carry only
                                    // the stem direction bit.
                                    c1 = layout.addTrackNote2(seriesGroupIndex, segIndex, subStaff, (int) x, (int) y, (int) -1, point.text, noteStart, noteDuration, flag);
                                } else {
                                    c1 = layout.addTrackNote1(seriesGroupIndex, segIndex, subStaff, (int) x, (int) y, (int) -1, point.text, noteStart, noteDuration, flag);
                                }
                                c1.rowA = row;
                                c1.rowB = segment.startIndex;
                                c1.columnIndex = segment.endIndex;
                                // currentIndex starts from the measure counter of this pass and is
                                // replaced by the measure's mno value when set.
                                c1.currentIndex = segIndex;
                                if (measure.pageIndex != -1) {
                                    c1.currentIndex = measure.pageIndex;
                                }
                                c1.itemsByKey.putAll(segment.downEntries);
                                c1.altItemsByKey.putAll(segment.upEntries);
                                c1.stamp = segment.timestamp;
                            }
                        }
                    }
                }

                count += light;
            }
        }
        return count;
    }

    /**
     * Returns the segment named by the measure and segment attributes, or null when either
     * attribute is absent or the lookup yields no measure.
     */
    private ChartSeries2 findSegment(ElementCache ec, Map<String, String> attr) {
        String measureStr = attr.get("measure");
        ChartSeries2 segment = null;
        ChartBuilder measure;
        if (measureStr != null) {
            measure = ec.getLayer(Integer.parseInt(measureStr));
        } else {
            measure = null;
        }
        if (measure != null) {
            String segmentStr = attr.get("segment");
            if (segmentStr != null) {
                segment = measure.pageAt(Integer.parseInt(segmentStr));
            }
        }
        return segment;
    }

    // tuplet type 5 and every type above 6
    private boolean isSpecialType(int type) {
        return (type == 5) || (type > 6);
    }

    // hand mode 1 maps staves 4..7 onto 0..3, hand mode 2 maps staves 0..3 onto 4..7
    protected int adjustStaffIndex(int staff, int type) {
        switch (type) {
            case 0:
                break;
            case 1:
                if (staff > 3) staff -= 4;
                break;
            case 2:
                if (staff < 4) {
                    staff += 4;
                    // This catches a staff that is still below 4 after adding 4, so staff -5 with
                    // type 2 becomes -1 and is then raised to 4.
                    if (staff < 4) staff = 4;
                }
                break;
            default:
                break;
        }
        return staff;
    }

    private String buildPitchName(int val, String note_tpc) {
        // Appends the octave, pitch / 12 - 1 by integer division, to the note_tpc text.
        return note_tpc + String.valueOf((val / 12 - 1));
    }

    private Map<String, String> readAttributes(XmlPullParser parser) {
        // Keys are the attribute names as the parser reports them.
        HashMap<String, String> result = new HashMap<>();
        for (int i = 0, c = parser.getAttributeCount(); i < c; i++) {
            result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return result;
    }

    /**
     * Looks up the chord by slot number, then in the measure's labels, creating a plain
     * LayoutGroup whose first measure is the target; a chord already known by number is added to
     * this measure's labels. The slot is then owned by the chord and the note added to it. The
     * target must be non-null for any new chord.
     */
    private void attachNoteToChord(LayoutSlot slot, ChartBuilder target, ChartSeries note) {
        LayoutGroup chord = chordsById.get(slot.type);
        if (chord == null) {
            int index = slot.type;
            chord = target.labels.get(index);
            if (chord == null) {
                chord = new LayoutGroup(index);
                chord.first = target;
                target.labels.put(index, chord);
            }
            chordsById.put(slot.type, chord);
        } else {
            target.addLabel(chord);
        }
        slot.owner = chord;
        chord.addNode(note);
    }

    /**
     * Works like attachNoteToChord but creates a SplitLayout and returns the chord so a note can
     * link it to another chord.
     */
    private LayoutGroup attachChord(LayoutSlot slot, ChartBuilder target, ChartSeries note) {
        LayoutGroup chord = chordsById.get(slot.type);
        if (chord == null) {
            int index = slot.type;
            chord = target.labels.get(index);
            if (chord == null) {
                chord = new SplitLayout(index);
                chord.first = target;
                target.labels.put(index, chord);
            }
            chordsById.put(slot.type, chord);
        } else {
            target.addLabel(chord);
        }
        slot.owner = chord;
        chord.addNode(note);
        return chord;
    }

    /**
     * Finds or creates the chord named by the slot as attachChord does, then adds target0 as a
     * child chord instead of adding a note.
     */
    private LayoutGroup addChordLink(LayoutSlot slot, ChartBuilder target, LayoutGroup target0) {
        LayoutGroup chord = chordsById.get(slot.type);
        if (chord == null) {
            int index = slot.type;
            chord = target.labels.get(index);
            if (chord == null) {
                chord = new SplitLayout(index);
                chord.first = target;
                target.labels.put(index, chord);
            }
            chordsById.put(slot.type, chord);
        } else {
            target.addLabel(chord);
        }
        slot.owner = chord;
        chord.children.add(target0);
        return chord;
    }

    /**
     * Stores the new slur under its own id, which must equal number for the next lookup to find
     * it.
     */
    private GroupElement getOrCreateSlur(int number) {
        GroupElement slur = slursById.get(number);
        if (slur == null) {
            slur = new GroupElement(number);
            slursById.put(slur.id, slur);
        }
        return slur;
    }

    /**
     * Appends transformed copies of each point to destination and grows its bounds through
     * includePoint; destination is expected to start empty.
     */
    private void transformPolyline(PolylineShape destination, PolylineShape path, Matrix2 m) {
        int num = path.points.size();
        for (int i = 0; i < num; i++) {
            Point2D point = path.points.get(i);
            Point2D next = new Point2D();
            double sx = point.x;
            double sy = point.y;
            next.x = m.transformX(sx, sy);
            next.y = m.transformY(sx, sy);
            destination.matrix.includePoint(next.x, next.y);
            destination.points.add(next);
        }
    }

    /**
     * Points are whitespace-separated "x,y" pairs; a string starting with whitespace yields an
     * empty first token, which Double.parseDouble rejects, failing the load.
     */
    private void parsePolylinePoints(PolylineShape shape, String points) {
        String[] pairs = points.split("\\s+");
        for (int i = 0; i < pairs.length; i++) {
            Point2D point = new Point2D();
            String[] values = pairs[i].split("\\,");
            point.x = Double.parseDouble(values[0]);
            point.y = Double.parseDouble(values[1]);
            shape.matrix.includePoint(point.x, point.y);
            shape.points.add(point);
        }
    }

    public SeriesStore getDownStaves() {
        return downStaves;
    }

    public SeriesStore getUpStaves() {
        return upStaves;
    }
}
