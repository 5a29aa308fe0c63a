/*
 * Holds one chart element as a list of Stroke layers, with bounding boxes, flag bits, layout rules
 * and a link, and builds, moves and draws that geometry. A static counter hands out ids, create()
 * picks a subclass by type id, and each instance takes a ClipRegion from a per-type cache in
 * SpanCache. addLayer grows bounds as layers arrive; shift, translate and transform move layers
 * and boxes together. Both draw methods reset drawBounds and tempBounds and clear transform, then
 * let each Stroke draw with this series passed in. Visibility is decided by the layout rules or
 * link first, then by flag bits and depth.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ChartSeries implements Cloneable
{
    /**
     * Starts at -1 so the first auto-numbered series gets id 0; the explicit-id constructor raises
     * it so later auto ids come after any id given by hand.
     */
    private static int idCounter = -1;
    public int id;
    public int typeId;
    public int depth;
    /**
     * Starts as the very same object as bounds; translate replaces it with a copy of bounds taken
     * before the move.
     */
    public BoundingBox baseBounds;
    public BoundingBox bounds;
    /**
     * Cleared at the start of each draw; SeriesList.unionDrawBounds reads it and adjustOffset
     * compares its right edge with the cursor.
     */
    public BoundingBox drawBounds;
    public BoundingBox tempBounds;
    /**
     * Set to null on clone and at the start of every draw.
     */
    public Matrix2 transform;
    /**
     * Group number: SeriesList.setGroupFlag writes it, syncParents copies it from the parent,
     * resetFlags zeroes it, and the ByGroup methods compare against it.
     */
    public int order;
    public LayoutSlot extraRule;
    /**
     * With only primaryRule set, isVisibleAt asks its owner; with both set, it requires both nodes
     * or both owners to agree.
     */
    public LayoutSlot secondaryRule;
    public LayoutSlot primaryRule;
    /**
     * Bit field used here as 1 enabled, 2 translated, 4 own style, 8 expanded/grouped, 16
     * highlighted, 32 selected, 64 pinned, 256 disabled, 512 hidden, 4096 and 8192 group marks.
     */
    int flags;
    /**
     * Shared cached region for this type unless setStyle gave this series its own, which also sets
     * bit 4.
     */
    ClipRegion style;
    public int sortKey = -1;
    public int slot = -1;
    public int rank = -1;
    /**
     * When link.target is set, isVisibleAt defers to that series unless primaryRule alone already
     * answered.
     */
    public Link link;

    /**
     * getStartPoint, getEndPoint and getAverageWidth read the first child of the first layer, so
     * they need at least one layer holding one child.
     */
    public List<Stroke> layers = new ArrayList();

    /**
     * Mask bit 1 asks about the shallow case and bit 2 about the deep case; 512 forces bit 1 false
     * and 256 forces it true, reversed for bit 2, and with neither flag depth below 4 answers bit
     * 1 while depth 4 or more answers bit 2. Example: depth 2, no flags, mask 2 gives false; mask
     * 3 gives true.
     */
    protected boolean resolveFlag(int mask)
    {
        if ((mask & 0x1) != 0)
        {
            if (hasFlag(512)) return false;
            if (hasFlag(256)) return true;
            if (this.depth < 4) return true;
        }
        if ((mask & 0x2) != 0)
        {
            if (hasFlag(256)) return false;
            if (hasFlag(512)) return true;
            if (this.depth >= 4) return true;
        }
        return false;
    }

    /**
     * Returns the PathShape's control point, or null when the first child is another kind of Part.
     */
    public Point2D getStartPoint()
    {
        Stroke stroke = this.layers.get(0);
        Part part = stroke.children.get(0);
        if ((part instanceof PathShape))
            return ((PathShape)part).getControlPoint();
        return null;
    }

    /**
     * super.clone copies fields shallowly, so bounds is replaced and filled again through addLayer
     * from cloned layers, making it the union of their bounds; baseBounds and tempBounds stay
     * shared with the original. The style is copied only when the original owns one (bit 4);
     * otherwise both share the cached region.
     */
    protected Object clone()
            throws CloneNotSupportedException
    {
        ChartSeries clone = (ChartSeries)super.clone();
        clone.bounds = BoundingBox.empty();
        clone.layers = new ArrayList();
        int layerCount = this.layers.size();
        for (int i = 0; i < layerCount; i++)
        {
            Stroke layer = this.layers.get(i);
            Stroke layerClone = (Stroke)layer.clone();
            clone.addLayer(layerClone);
        }
        clone.drawBounds = BoundingBox.empty();
        clone.transform = null;
        clone.setFlag(hasFlag(4), 4);
        if (hasFlag(4))
            clone.setStyle(new ClipRegion(this.style));
        return clone;
    }

    /**
     * Returns the PathShape's start point, or null for any other Part.
     */
    public Point2D getEndPoint() {
        Stroke stroke = this.layers.get(0);
        Part part = stroke.children.get(0);
        if ((part instanceof PathShape))
            return ((PathShape)part).getStartPoint();
        return null;
    }

    /**
     * Averages two cross distances between commands 1 and 2 of the first PathShape: command 1
     * point 0 to command 2 point 1, and command 1 point 1 to command 2 point 0. Example:
     * (0,0),(10,0) and (10,4),(0,4) give 4 and 4, so 4. Returns 0 for other Parts.
     */
    public double getAverageWidth() {
        double averageWidth = 0.0;
        Stroke stroke = this.layers.get(0);
        Part part = stroke.children.get(0);
        if ((part instanceof PathShape))
        {
            PathShape shape = (PathShape)part;
            Point2D[] p1 = ((PathCommand)shape.commands.get(1)).points;
            Point2D p1a = p1[0];
            Point2D p1b = p1[1];
            Point2D[] p2 = ((PathCommand)shape.commands.get(2)).points;
            Point2D p2a = p2[0];
            Point2D p2b = p2[1];
            averageWidth = ((Math.sqrt((p2b.x - p1a.x) * (p2b.x - p1a.x) + (p2b.y - p1a.y) * (p2b.y - p1a.y)) + Math.sqrt((p2a.x - p1b.x) * (p2a.x - p1b.x) + (p2a.y - p1b.y) * (p2a.y - p1b.y))) / 2.0);
        }
        return averageWidth;
    }

    /**
     * Moves only horizontally: each layer translates by dx and bounds moves left and right,
     * leaving top, bottom and baseBounds unchanged.
     */
    public void shift(double dx) {
        int strokeCount = this.layers.size();
        for (int i = 0; i < strokeCount; i++)
        {
            Stroke stroke = this.layers.get(i);
            stroke.translate(dx);
        }
        this.bounds.left += dx;
        this.bounds.right += dx;
    }

    /**
     * Resetting first lets the box shrink when layers have moved or been removed, which addLayer
     * alone never does.
     */
    protected void updateBounds()
    {
        this.bounds.reset();
        int count = this.layers.size();
        for (int i = 0; i < count; i++)
        {
            Stroke stroke = this.layers.get(i);
            this.bounds.includeBox(stroke.bounds);
        }
    }

    /**
     * Builds one stroke of horizontal bars under runs of samples with small scale, one row per
     * halving level, styled from the first layer of the marker series for the first sample's
     * sortKey and depth. Needs a non-empty list and a marker with at least one layer.
     */
    protected Stroke buildBands(List<DataSeries> sampleList, RenderLayers renderLayers)
    {
        int count = sampleList.size();

        DataSeries firstEntry = sampleList.get(0);
        BoundingBox bandMetrics = new BoundingBox();
        bandMetrics.reset();
        renderLayers.fillBounds(firstEntry.sortKey, firstEntry.depth, bandMetrics);

        ChartSeries markerSeries = renderLayers.findMarker(firstEntry.sortKey, firstEntry.depth);
        // Quarter of the distance from the metric box's center to its bottom; center 10 and bottom
        // 18 give spacing 2.
        double spacing = (bandMetrics.bottom - bandMetrics.centerY()) / 4.0;

        Stroke resultStroke = new Stroke();
        resultStroke.copyFrom(markerSeries.layers.get(0));
        resultStroke.strokeWidth *= 2.0;

        double minRatio = 0.5;
        for (int i = 0; i < count; i++)
        {
            double ratio = ((DataSeries)sampleList.get(i)).scale;
            if (ratio < minRatio) minRatio = ratio;
        }
        // minRatio starts at 0.5 and is floored at 0.0625, so it lies in [0.0625, 0.5].
        if (minRatio < 0.0625) minRatio = 0.0625;

        // one level per halving of the smallest ratio (log2 of the truncated inverse)
        int maxLevel = (int)(Math.log10((int)(0.5 / minRatio)) / 0.3010299956639812) + 1;
        // Level counts by minRatio: 0.5 gives 1, 0.25 gives 2, 0.125 gives 3 and 0.0625 gives 4.
        for (int level = 0; level < maxLevel; level++)
        {
            double levelFactor = level;
            // Level 0 gives 1, level 1 gives 0.5, level 2 gives 0.25, level 3 gives 0.125, so each
            // deeper level keeps only smaller scales.
            double threshold = 2.0 * (0.5 / Math.pow(2.0, levelFactor));

            List segments = new ArrayList();
            int sampleCount = sampleList.size();

            List currentBand = new ArrayList();
            for (int i = 0; i < sampleCount; i++)
            {
                DataSeries entry = sampleList.get(i);
                // Strictly below: a sample whose scale equals the threshold ends the current run.
                boolean below = entry.scale < threshold;
                if (below)
                {
                    if (currentBand.size() > 0)
                    {
                        DataSeries lastInBand = (DataSeries)currentBand.get(currentBand.size() - 1);
                        // A change of bit 1024 between neighbours starts a new run even though
                        // both are below the threshold.
                        if (lastInBand.hasFlag(1024) != entry.hasFlag(1024))
                        {
                            segments.add(currentBand);
                            currentBand = new ArrayList();
                        }
                    }
                    currentBand.add(entry);
                }
                else
                {
                    if (currentBand.size() > 0)
                    {
                        segments.add(currentBand);
                        currentBand = new ArrayList();
                    }
                }
            }
            // Flushes a run that reaches the end of the list.
            if (currentBand.size() > 0)
            {
                segments.add(currentBand);
            }

            int segCount = segments.size();
            for (int s = 0; s < segCount; s++)
            {
                List group = (List)segments.get(s);
                DataSeries first = (DataSeries)group.get(0);
                DataSeries last = (DataSeries)group.get(group.size() - 1);

                double startX = first.area.centerX() - spacing * 1.5;
                // Rows step down by one spacing per level: with spacing 2 and bottom 50, level 0
                // sits at 52 and level 2 at 56.
                double y = first.area.bottom + spacing + spacing * levelFactor;
                double endX = last.area.centerX() + spacing * 1.5;

                // Width is (last center − first center) + 3·spacing, so this only fires when the
                // last center lies left of the first; the bar is then recentred exactly 3·spacing
                // wide.
                if (first.hasFlag(1024) && endX - startX < spacing * 3.0)
                {
                    double midX = (startX + endX) / 2.0;
                    endX = midX + spacing * 1.5;
                    startX = midX - spacing * 1.5;
                }

                PolylineShape polyline = new PolylineShape();
                Point2D p1 = new Point2D();
                p1.x = startX;
                p1.y = y;
                // The polyline's matrix serves as its bounding box here; it is merged into the
                // stroke's bounds once both points are in.
                polyline.matrix.includePoint(p1.x, p1.y);
                polyline.points.add(p1);

                Point2D p2 = new Point2D();
                p2.x = endX;
                p2.y = y;
                polyline.matrix.includePoint(p2.x, p2.y);
                polyline.points.add(p2);

                resultStroke.bounds.includeBox(polyline.matrix);
                resultStroke.children.add(polyline);
            }
        }
        return resultStroke;
    }

    /**
     * Bounds only grow here; updateBounds recomputes them from scratch.
     */
    public void addLayer(Stroke layer)
    {
        this.bounds.includeBox(layer.bounds);
        this.layers.add(layer);
    }

    /**
     * Builds a closed shape of two cubic curves from startPt to endPt and back, bowed to one side.
     * Endpoints are taken into customTransform's inverse space, the chord is rotated onto the x
     * axis, control points are placed there, and they are rotated and translated back and mapped
     * through customTransform. Returns null when the endpoints coincide there.
     */
    protected PathShape buildCurve(Point2D startPt, Point2D endPt, boolean curveUp, Matrix2 customTransform)
    {
        Point2D start = customTransform.inverseTransform(startPt);
        Point2D end = customTransform.inverseTransform(endPt);
        end = Point2D.subtract(end, start);

        if ((end.x == 0.0) && (end.y == 0.0)) {
            return null;
        }
        double angle = Math.atan(end.y / end.x);
        // rotate the chord onto the x axis
        Matrix2 tempMatrix = new Matrix2();
        tempMatrix.setRotation(-angle);
        Point2D rotated = tempMatrix.transform(end);
        // Chord length measured in multiples of the constant that also scales height.
        double width = Math.abs(rotated.x) / 6.666670866141732;
        double height = 0.0;
        double factor = 0.6;

        if (width <= 2.0)
        {
            // Height grows linearly up to width 2: width 1 gives 0.25 units.
            height = (width * 0.5 * 0.5 * 6.666670866141732);
        }
        else
        {
            double t = width - 2.0;
            // Past width 2 height grows logarithmically: width 4 gives t ≈ 0.602 and height ≈ 1.1
            // units; t caps at 3 near width 63, so height tops out at 3.5 units.
            t = Math.log10(0.5 * t + 1.0) * 2.0;
            if (t > 3.0) {
                t = 3.0;
            }
            height = ((t + 0.5) * 6.666670866141732);
            if (width > 18.0)
                factor = 0.7;
            else if (width > 10.0)
                factor = 0.6;
            else
                factor = 0.5;
        }
        // A chord toward negative x keeps its curve mirrored, as before.
        if (rotated.x < 0.0) height = -height;
        // Flipping again for curveUp false puts the bow on the other side of the chord.
        if (!curveUp) height = -height;

        // Outward and return curves sit at −height ∓ arrowRatio, so the shape is 2·arrowRatio
        // thick; it is halved when the control span is at most one unit.
        double arrowRatio = 0.5333336692913385;
        double arrowY = -height;
        double arrowWidth = factor * rotated.x;
        // Control points cover the middle fraction of the chord: length 100 with factor 0.6 gives
        // 20 to 80.
        double arrowLeft = (rotated.x - arrowWidth) * 0.5;
        double arrowRight = arrowLeft + arrowWidth;

        if (arrowRight - arrowLeft <= 6.666670866141732)
        {
            arrowRatio = 0.26666683464566926;
        }

        double cp1x = arrowLeft - 0.0;
        double cp1y = arrowY - arrowRatio;
        double cp2x = arrowRight - 0.0;

        double mainCx1 = arrowRight + 0.0;
        double mainCy1 = arrowY + arrowRatio;
        double mainCx2 = arrowLeft + 0.0;

        // Resets tempMatrix to identity plus translation to start before the rotation, so local
        // chord coordinates map back to the inverse-transformed space.
        tempMatrix.scaleX = 1.0;
        tempMatrix.skewY = 0.0;
        tempMatrix.skewX = 0.0;
        tempMatrix.scaleY = 1.0;

        tempMatrix.translateX = 0.0;
        tempMatrix.translateY = 0.0;
        tempMatrix.translateX = start.x;
        tempMatrix.translateY = start.y;

        tempMatrix.setRotation(angle);

        Point2D wingPt1 = new Point2D();
        // Affine product written out: x' = scaleX·x + skewX·y + translateX, y' = skewY·x +
        // scaleY·y + translateY.
        wingPt1.x = (tempMatrix.scaleX * cp1x + tempMatrix.skewX * cp1y + tempMatrix.translateX);
        wingPt1.y = (tempMatrix.skewY * cp1x + tempMatrix.scaleY * cp1y + tempMatrix.translateY);

        Point2D wingPt2 = new Point2D();
        wingPt2.x = (tempMatrix.scaleX * cp2x + tempMatrix.skewX * cp1y + tempMatrix.translateX);
        wingPt2.y = (tempMatrix.skewY * cp2x + tempMatrix.scaleY * cp1y + tempMatrix.translateY);

        Point2D mainCtrl2 = new Point2D();
        mainCtrl2.x = (tempMatrix.scaleX * mainCx1 + tempMatrix.skewX * mainCy1 + tempMatrix.translateX);
        mainCtrl2.y = (tempMatrix.skewY * mainCx1 + tempMatrix.scaleY * mainCy1 + tempMatrix.translateY);

        Point2D mainCtrl1 = new Point2D();
        mainCtrl1.x = (tempMatrix.scaleX * mainCx2 + tempMatrix.skewX * mainCy1 + tempMatrix.translateX);
        mainCtrl1.y = (tempMatrix.skewY * mainCx2 + tempMatrix.scaleY * mainCy1 + tempMatrix.translateY);

        wingPt1 = customTransform.transform(wingPt1);
        wingPt2 = customTransform.transform(wingPt2);

        Point2D _mainCtrl2 = new Point2D();
        // Same affine product, through customTransform, bringing the return curve's control points
        // to the caller's space.
        _mainCtrl2.x = customTransform.scaleX * mainCtrl2.x + customTransform.skewX * mainCtrl2.y + customTransform.translateX;
        _mainCtrl2.y = customTransform.skewY * mainCtrl2.x + customTransform.scaleY * mainCtrl2.y + customTransform.translateY;
        Point2D _mainCtrl1 = new Point2D();
        _mainCtrl1.x = customTransform.scaleX * mainCtrl1.x + customTransform.skewX * mainCtrl1.y + customTransform.translateX;
        _mainCtrl1.y = customTransform.skewY * mainCtrl1.x + customTransform.scaleY * mainCtrl1.y + customTransform.translateY;

        PathShape resultPath = new PathShape();

        PathCommand cmd = new PathCommand("M");
        cmd.points[0].x = startPt.x; cmd.points[0].y = startPt.y;
        resultPath.addCommand(cmd);

        cmd = new PathCommand("C");
        cmd.points[0].x = wingPt1.x; cmd.points[0].y = wingPt1.y;
        cmd.points[1].x = wingPt2.x; cmd.points[1].y = wingPt2.y;
        cmd.points[2].x = endPt.x; cmd.points[2].y = endPt.y;
        resultPath.addCommand(cmd);

        cmd = new PathCommand("C");
        // The return curve takes the right control point first so that it runs from endPt back to
        // startPt.
        cmd.points[0].x = _mainCtrl2.x; cmd.points[0].y = _mainCtrl2.y;
        cmd.points[1].x = _mainCtrl1.x; cmd.points[1].y = _mainCtrl1.y;
        cmd.points[2].x = startPt.x; cmd.points[2].y = startPt.y;
        resultPath.addCommand(cmd);

        return resultPath;
    }

    /**
     * Sets bit 2 and copies bounds into baseBounds before moving, so baseBounds keeps the pre-move
     * box; SeriesList unions skip series with bit 2.
     */
    protected void translate(double dx, double dy)
    {
        setFlag(true, 2);
        this.baseBounds = new BoundingBox(this.bounds);
        this.bounds.shift(dx, dy);

        int strokeCount = this.layers.size(); for (int i = 0; i < strokeCount; i++)
        {
            Stroke stroke = this.layers.get(i);
            stroke.bounds.shift(dx, dy);
            for (int j = 0; j < stroke.children.size(); j++)
            {
                Part shape = (Part)stroke.children.get(j);

                shape.translateBy(dx, dy);
            }
        }
    }

    /**
     * Maps every child, then each layer's box and the overall box, through m; bit 2 and baseBounds
     * are left alone.
     */
    protected void transform(Matrix2 m)
    {
        int strokeCount = this.layers.size();
        for (int i = 0; i < strokeCount; i++)
        {
            Stroke stroke = this.layers.get(i);

            for (int j = 0; j < stroke.children.size(); j++)
            {
                Part shape = (Part)stroke.children.get(j);
                shape.transform(m);
            }
            stroke.bounds.transform(m);
        }
        this.bounds.transform(m);
    }

    /**
     * Auto-numbered constructor; typeId must be set before getStyle, which looks up the cache by
     * it.
     */
    public ChartSeries(int seriesType)
    {
        this.baseBounds = (this.bounds = BoundingBox.empty());
        this.drawBounds = BoundingBox.empty();
        this.transform = null;
        this.tempBounds = BoundingBox.empty();
        this.order = 0;
        this.flags = 0;
        this.id = (++idCounter);
        this.typeId = seriesType;
        this.style = getStyle();
    }

    /**
     * Keeps the given id and raises idCounter to it, so the next auto id is one greater.
     */
    public ChartSeries(int seriesId, int seriesType) {
        this.baseBounds = (this.bounds = BoundingBox.empty());
        this.drawBounds = BoundingBox.empty();
        this.transform = null;
        this.tempBounds = BoundingBox.empty();
        this.order = 0;
        this.flags = 0;
        this.id = seriesId;
        if (seriesId > idCounter)
            idCounter = seriesId;
        this.typeId = seriesType;
        this.style = getStyle();
    }

    /**
     * Type ids 25, 26, 6, 12, 55, 17 and 43 map to subclasses; every other id yields a plain
     * ChartSeries with that type.
     */
    public static ChartSeries create(int id, int typeId)
    {
        if (typeId == 25) return new SlurGroup(id);
        if (typeId == 26) return new FitElement(id);
        if (typeId == 6)  return new Alignment(id);
        if (typeId == 12) return new DataSeries(id);
        if (typeId == 55) return new OverlaySeries(id);
        if (typeId == 17) return new LineSeries(id);
        if (typeId == 43) return new Bracket(id);
        return new ChartSeries(id, typeId);
    }

    /**
     * Lazily creates the SpanCache singleton and returns the region cached for this typeId,
     * building and storing one on first use; that region is shared by every series of the type.
     */
    private ClipRegion getStyle()
    {
        if (SpanCache.instance == null) SpanCache.instance = new SpanCache();
        SpanCache cache = SpanCache.instance;

        ClipRegion region = cache.cache.get(this.typeId, null);

        if (region == null)
        {
            switch (this.typeId)
            {
                case 4:
                    region = new ClipRegion(true, false, false, false);
                    break;
                case 12:
                    // renderMode is read only when type 12 is first cached, so later changes to it
                    // do not affect the stored region.
                    if (RenderConfig.renderMode == 0)
                    {
                        region = new ClipRegion(true, true, true, false);
                        break;
                    }
                    region = new ClipRegion(false, false, false, false);
                    break;
                case 13:
                    region = new ClipRegion(false, true, true, true);
                    break;
                case 10:
                    region = new ClipRegion(true, true, true, false);
                    break;
                case 14:
                    region = new ClipRegion(false, true, true, true);
                    break;

                case 53:
                case 55:
                    region = new ClipRegion(true, true, true, false);
                    break;

                case 6:
                case 9:
                case 11:
                    region = new ClipRegion(false, true, false, false);
                    break;

                case 16:
                    region = new ClipRegion(false, true, true, true);
                    break;

                case 2:
                case 38:
                    region = new ClipRegion(true, true, true, true);
                    break;

                case 17:
                    region = new ClipRegion(true, true, true, false);
                    break;

                case 33:
                    region = new ClipRegion(true, true, true, true);
                    break;

                case 5:
                case 43:
                case 77:
                    region = new ClipRegion(true, true, false, false);
                    break;

                case 24:
                    region = new ClipRegion(true, true, true, false);
                    break;

                case 22:
                    region = new ClipRegion(true, true, true, false);
                    break;

                case 26:
                    region = new ClipRegion(true, true, true, false);
                    break;

                case 25:
                case 32:
                    region = new ClipRegion(true, true, false, false);
                    break;

                case 34:
                    region = new ClipRegion(true, true, true, true);
                    break;

                // Unknown type ids get a region with all four options false.
                default:
                    String str = "Unknown typeid: " + String.valueOf(this.typeId);
                    region = new ClipRegion(false, false, false, false);
            }

            if (SpanCache.instance == null) SpanCache.instance = new SpanCache();
            SpanCache cache2 = SpanCache.instance;
            cache2.cache.put(this.typeId, region);
        }

        return region;
    }

    public void setStyle(ClipRegion clipRegion)
    {
        this.style = clipRegion;
        setFlag(true, 4);
    }

    /**
     * mask ^ 0xFFFFFFFF is the bitwise complement, so false clears just those bits: flags 0b1011
     * with mask 2 becomes 0b1001.
     */
    protected void setFlag(boolean state, int mask)
    {
        this.flags = (state ? this.flags | mask : this.flags & (mask ^ 0xFFFFFFFF));
    }

    public void setEnabled(boolean state)
    {
        setFlag(state, 1);
    }

    /**
     * Checks in order: primaryRule alone with an owner, then the link target, then paired node or
     * owner rules, and finally resolveFlag with the index used as the mask, so 1 asks the shallow
     * case and 2 the deep case.
     */
    public boolean isVisibleAt(int index)
    {
        if (primaryRule != null && secondaryRule == null) {
            if (primaryRule.owner != null) {
                return primaryRule.owner.matches(index);
            }
        }
        // 如果 link 非空且 link.target 非空，则递归判断 link.target
        if (link != null && link.target != null) {
            return link.target.isVisibleAt(index);
        }

        if (primaryRule != null && secondaryRule != null) {
            // 如果两个层级都是 index==1，并且各自的 node 非空，则要求两个节点均可见
            if (primaryRule.index == 1 && primaryRule.node != null
                    && secondaryRule.index == 1 && secondaryRule.node != null) {
                return primaryRule.node.isVisibleAt(index)
                        && secondaryRule.node.isVisibleAt(index);
            }
            // 如果两个层级都是 index==0，并且各自的 owner 非空，则要求两个组都匹配 index
            if (primaryRule.index == 0 && primaryRule.owner != null
                    && secondaryRule.index == 0 && secondaryRule.owner != null) {
                return primaryRule.owner.matches(index)
                        && secondaryRule.owner.matches(index);
            }
        }
        return resolveFlag(index);
    }

    public void setDisabled(boolean state)
    {
        setFlag(state, 256);
    }

    public void setHidden(boolean state)
    {
        setFlag(state, 512);
    }

    public void setExpanded(boolean state)
    {
        setFlag(state, 8);
    }

    public void setHighlighted(boolean state) {
        setFlag(state, 16);
    }

    /**
     * Base default; getPrevious and getParent likewise return null here, which syncParents relies
     * on.
     */
    public int getSeriesIndex()
    {
        return -1;
    }

    protected boolean hasFlag(int mask)
    {
        return (mask & this.flags) != 0;
    }

    public boolean isSelected()
    {
        return hasFlag(32);
    }

    public boolean isPinned()
    {
        return hasFlag(64);
    }

    public boolean isExpanded() {
        return hasFlag(8);
    }

    /**
     * Moves by the other series' left edge and vertical center as amounts, not by a difference:
     * left 30 and center 5 move this by (30, 5) and set bit 2.
     */
    public void mergeBounds(ChartSeries other) {
        translate(other.bounds.left, other.bounds.centerY());
    }

    public ChartSeries getPrevious()
    {
        return null;
    }

    public ChartSeries getParent() {
        return null;
    }

    /**
     * Types 5, 53, 43 and 42 scale by minScale, 11 and 6 by maxScale, all others by 1.
     */
    public double scale(double xValue) {
        return xValue * ((this.typeId == 5) || (this.typeId == 53) || (this.typeId == 43) || (this.typeId == 42) ? RenderConfig.minScale : (this.typeId == 11) || (this.typeId == 6) ? RenderConfig.maxScale : 1.0);
    }

    /**
     * When the drawn right edge passes cursor.left, shifts left by the overlap in local units:
     * right 120, left 100, scaleX 2 shift by −10.
     */
    public void adjustOffset(Matrix2 transform, SumCursor cursor, RenderLayers renderLayers) {
        double rightEdge = this.drawBounds.right;
        double leftEdge = cursor.left;
        if (rightEdge > leftEdge)
        {
            double delta = (leftEdge - rightEdge) / transform.scaleX;
            shift(delta);
        }
    }

    protected void draw(Canvas canvas, Paint paint)
    {
        this.drawBounds.reset();
        this.tempBounds.reset();
        this.transform = null;

        int count = this.layers.size(); for (int i = 0; i < count; i++)
        {
            Stroke stroke = this.layers.get(i);
            stroke.draw(canvas, paint, this);
        }
    }

    /**
     * Animated drawing passes this series' style, transform and cursor to each layer before the
     * optional highlight frame.
     */
    public void draw(Canvas canvas, Paint paint, Matrix2 transform, SumCursor cursor, RenderLayers renderLayers)
    {
        this.drawBounds.reset();
        this.tempBounds.reset();
        this.transform = null;

        int count = this.layers.size(); for (int i = 0; i < count; i++)
        {
            Stroke stroke = this.layers.get(i);
            stroke.drawAnimated(canvas, paint, this, this.style, transform, cursor);
        }
        if ((hasFlag(16)) && (canvas != null))
        {
            double pad = (float)(15.0D * RenderConfig.maxScale);
            // Integer division: count 300 insets the frame to y 20…280, while any count below 15
            // gives no inset.
            double scaleFactor = cursor.count / 15;
            paint.setStyle(Paint.Style.STROKE);
            float intervalUnit = (float)(10.0D * RenderConfig.maxScale);
            paint.setPathEffect(new DashPathEffect(new float[] { intervalUnit, intervalUnit }, 0.0F));
            paint.setColor(Color.rgb(255, 189, 0));
            paint.setStrokeWidth((float)(4.0D * RenderConfig.maxScale));
            // Frame is padded 15·maxScale beyond drawBounds horizontally and spans the cursor's
            // height; the path effect is cleared afterwards but the stroke style, color and width
            // remain on the paint.
            canvas.drawRect((float)(this.drawBounds.left - pad), (float)(0.0 + scaleFactor), (float)(this.drawBounds.right + pad), (float)(cursor.count - scaleFactor), paint);
            paint.setPathEffect(null);
        }
    }
}
