/*
 * A type-12 scaled node that in render mode 3 builds its strokes on the first draw and redraws
 * them; in other modes it uses ScaledNode drawing. layoutLabels fetches a name string from
 * NoteTable using seriesIndex minus 21 and labelKey. It picks a symbol path from ScoreStats by the
 * string's first character and a signed count from its last digit minus 4. It places the symbol
 * inside the bounds the render layers report, adds copies of path 8 below or above it by that
 * count, and adds extender paths when scale is 2 or more. It reads and writes the shared axis
 * object and the render layers' cached positions.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.zennolia.xsrmservice.pitch2.NoteTable;

import java.util.ArrayList;

/**
 * 类型12的缩放节点，在模式3下自行布局并绘制其笔划。
 */
public class DataSeries extends ScaledNode {

    /**
     * Returned by getSeriesIndex; minus 21 it forms the NoteTable lookup.
     */
    public int seriesIndex;

    /**
     * 查询编码时使用的键。
     */
    public String labelKey;

    /**
     * primary is reported as the parent and secondary as the previous node.
     */
    public ChartSeries primary, secondary;

    /**
     * 可选的关联对象；布局时读取并写回其偏移。
     */
    public NoteHead axis;

    public DataSeries(int sortOrder) {
        super(sortOrder, 12);
    }

    @Override
    public boolean isVisibleAt(int paintOrder) {
        // Visibility for a paint order is decided by resolveFlag.
        return resolveFlag(paintOrder);
    }

    @Override
    public int getSeriesIndex() {
        return seriesIndex;
    }

    @Override
    public ChartSeries getParent() {
        return primary;
    }

    @Override
    public ChartSeries getPrevious() {
        return secondary;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 parentMatrix, SumCursor host, RenderLayers layers) {
        if (RenderConfig.renderMode == 3) {
            // Draw bounds and transform are reset on each mode-3 draw, even when cached strokes
            // are reused.
            drawBounds.reset();
            tempBounds.reset();
            transform = null;
            boolean laidOut = true;
            // Layout runs only while children is null, so built strokes are reused until a layout
            // returns false.
            if (children == null)
                laidOut = layoutLabels(layers);

            int count = children.size();
            for (int i = 0; i < count; i++)
                children.get(i).drawAnimated(canvas, paint, this, style, parentMatrix, host);
            // Layout that could not be fixed yet is rebuilt on the next draw.
            if (!laidOut) children = null;
        } else
            super.draw(canvas, paint, parentMatrix, host, layers);
    }

    @Override
    protected void draw(Canvas canvas, Paint drawPaint) {
        super.draw(canvas, drawPaint);
    }

    /**
     * Rebuilds bounds and children from scratch; returns false only when axis is set, flag 2 is on
     * and the axis track has no width yet.
     */
    protected boolean layoutLabels(RenderLayers layers) {
        (bounds = new BoundingBox()).reset();
        String value = NoteTable.getShared().findName(seriesIndex - 21, labelKey);
        String head = value.substring(0, 1);
        // The last character must be a decimal digit or parseInt throws; after subtracting 4, a
        // final 6 gives shift 2 with two dots above, 1 gives -3 with three below, and 4 gives
        // none.
        int length = value.length(),
                shift = Integer.parseInt(value.substring(length - 1, length));
        int symbolIndex = ScoreStats.pitchOffsets.get(head);
        PathHolder symbol = ScoreStats.bars.get(symbolIndex);
        shift -= 4;

        BoundingBox box = new BoundingBox();
        box.reset();

        layers.fillBounds(sortKey, this.depth, box);
        children = new ArrayList<>();
        Stroke baseStroke = this.layers.get(0), mainStroke = new Stroke();
        mainStroke.copyFrom(baseStroke);
        PathShape source = new PathShape();
        Matrix2 matrixGroup = new Matrix2(origin);
        double quarterLength = 0, heightScale = 1.0;
        int duration = 1;
        // Half the box height; its quarter, pitchOffset, is the spacing unit. Example: a box from
        // 0 to 80 has center 40, height 40 and pitchOffset 10.
        double height = box.bottom - box.centerY();
        boolean lineLimited = true;

        double pitchOffset = height / 4.0;

        if (axis != null) {
            int pitch = axis.pitch;
            Track track = layers.groups.get(pitch);
            // duration is the track's item count; quarterLength sums the offsets of the first
            // axis.duration items, and more than two items shrink the height to 0.7.
            duration = track.items.size();
            if (axis.duration > 0)
                for (int i = 0; i < axis.duration; i++)
                    quarterLength += track.items.get(i).offset;
            if (track.items.size() > 2) heightScale = 0.7;
            // Without flag 2 the first node on a track records its x as the track width, and later
            // nodes lying further right are pulled back to it; with flag 2 the node adopts that
            // width, or fails layout if none is recorded.
            if (!hasFlag(2)) if (track.width == 0.0) track.width = matrixGroup.translateX;

            if (hasFlag(2)) {
                if (track.width == 0.0)
                    lineLimited = false;
                else {
                    matrixGroup.translateX = track.width;
                    lineLimited = true;
                }
            } else {
                if (track.width != 0.0)
                    if (track.width < matrixGroup.translateX)
                        matrixGroup.translateX = track.width;
                lineLimited = true;
            }
        }

        // The anchor is the box top with flag 1024, the bottom when duration exceeds 2 and scale
        // is at least 1, and otherwise the midpoint of bottom and center (60 for a 0 to 80 box);
        // it is then raised by quarterLength.
        matrixGroup.translateY = hasFlag(1024) ? box.top :
                (duration > 2 && this.scale >= 1.0) ? box.bottom : (box.bottom + box.centerY()) / 2.0;
        matrixGroup.translateY -= quarterLength;

        boolean unshifted = false;
        if (axis == null || axis.duration == 0) unshifted = true;
        // With an axis duration, a negative shift lowers translateY by |shift| steps of dot height
        // plus half pitchOffset.
        if (shift < 0 && !unshifted) {
            BoundingBox span = BoundingBox.transform(ScoreStats.bars.get(8).path.matrix, matrixGroup);
            double step = span.height() + pitchOffset / 2.0;
            matrixGroup.translateY -= -1 * shift * step;
        }

        matrixGroup.scaleX *= 0.7;
        // Both axes shrink to 0.7, and height to 0.49 when the track has more than two items.
        matrixGroup.scaleY *= (0.7 * heightScale);
        PathShape.appendTransformed(source, symbol.path, matrixGroup);
        area = new BoundingBox(source.matrix);
        // area and this saved matrix are what OverlaySeries reads to place its symbol.
        transform2 = new Matrix2(matrixGroup);

        // Records the symbol's x under sortKey and rank.
        layers.putCachedValue(sortKey, rank, matrixGroup.translateX);
        // bottom and top start at the symbol edges, are widened by the dots, and feed axis.offset.
        double areaBottom = area.bottom;
        double bottom = areaBottom;
        double top = area.top;
        if (shift < 0) {
            Stroke extraStroke = new Stroke();
            extraStroke.copyFrom(baseStroke);
            ChartSeries marker = layers.findMarker(sortKey, depth);
            Stroke markerStroke = marker.layers.get(0);
            double weight = ScoreStats.beatWeights.get(symbolIndex);
            int count = -1 * shift;
            double spacing = markerStroke.strokeWidth * 2;
            PathHolder dot = ScoreStats.bars.get(8);
            BoundingBox dotBounds = BoundingBox.transform(dot.path.matrix, matrixGroup);
            // Centers each dot on the symbol: half the area width minus weight times half the dot
            // width.
            double offset = area.width() / 2.0 - (weight * dotBounds.width() / 2.0);
            double halfOffset = pitchOffset / 2.0;
            double step = dotBounds.height() + halfOffset;
            for (int b = 0; b < count; b++) {
                Matrix2 shifted = new Matrix2(matrixGroup);
                shifted.translateX += offset;
                if (unshifted && scale < 1.0) {
                    // 0.3010299956639812 is log10 of 2, so this is floor(log2(max(1, int(0.5 /
                    // scale)))) + 1 units of pitchOffset plus spacing. Example: scale 0.5 gives 1
                    // unit and scale 0.125 gives 3.
                    shifted.translateY += ((int) (Math.log10(Math.max(1, (int) (0.5 / scale))) / 0.3010299956639812) + 1) * (pitchOffset + spacing);
                    shifted.translateY += halfOffset + dotBounds.height() + b * step;
                } else
                    shifted.translateY += pitchOffset + dotBounds.height() + b * step;
                shifted.scaleX = matrixGroup.scaleX;
                shifted.scaleY = matrixGroup.scaleY;
                PathShape segment = new PathShape();
                PathShape.appendTransformed(segment, dot.path, shifted);
                extraStroke.bounds.includeBox(segment.matrix);
                extraStroke.children.add(segment);
            }
            this.bounds.includeBox(extraStroke.bounds);
            children.add(extraStroke);
            bottom = extraStroke.bounds.bottom;
        }
        // Children end up in order: dots below, symbol, dots above, extenders.
        mainStroke.showBounds = true;
        mainStroke.bounds.includeBox(source.matrix);
        mainStroke.children.add(source);
        this.bounds.includeBox(mainStroke.bounds);
        children.add(mainStroke);
        if (shift > 0) {
            Stroke extraStroke = new Stroke();
            extraStroke.copyFrom(baseStroke);
            double weight = ScoreStats.beatWeights.get(symbolIndex);
            PathHolder dot = ScoreStats.bars.get(8);
            BoundingBox dotBounds = BoundingBox.transform(dot.path.matrix, matrixGroup);
            double offset = area.width() / 2.0 - (weight * dotBounds.width() / 2.0);
            double halfOffset = pitchOffset / 2.0;
            double step = dotBounds.height() + halfOffset;
            for (int b = 0; b < shift; b++) {
                Matrix2 shifted = new Matrix2(matrixGroup);
                shifted.translateX += offset;
                // Each dot above is raised by the area height plus half pitchOffset, then by one
                // step per earlier dot.
                shifted.translateY -= area.height() + halfOffset + (b * step);
                shifted.scaleX = matrixGroup.scaleX;
                shifted.scaleY = matrixGroup.scaleY;
                PathShape segment = new PathShape();
                PathShape.appendTransformed(segment, dot.path, shifted);
                extraStroke.bounds.includeBox(segment.matrix);
                extraStroke.children.add(segment);
            }
            this.bounds.includeBox(extraStroke.bounds);
            children.add(extraStroke);
            top = extraStroke.bounds.top;
        }
        if (axis != null) {
            // The offset is written only while it is still 0; unshifted layout measures from the
            // symbol bottom, otherwise from the lowest dot.
            if (axis.offset == 0) {
                if (unshifted)
                    axis.offset = (areaBottom - top) + pitchOffset;
                else
                    axis.offset = (bottom - top) + pitchOffset;
            }
            axis.glyph = this;
        }
        if (!hasFlag(1024)) {
            // The extender count is int(scale - 1), so scale 3.5 gives 2.
            int extensions = (int) (scale - 1);
            if (extensions > 0) {
                Stroke extraStroke = new Stroke();
                extraStroke.copyFrom(mainStroke);
                PathHolder extender = ScoreStats.bars.get(9);
                double gap = layers.findNode(this, rank).bounds.left - this.area.right;
                // The gap from the symbol's right edge to the left edge of the node findNode
                // returns is split into extensions + 1 parts. Example: gap 90 with 2 extenders
                // gives 30.
                gap /= (extensions + 1);
                for (int i = 0; i < extensions; i++) {
                    source = new PathShape();
                    Matrix2 m = new Matrix2(matrixGroup);
                    // Each extender's x is cached under rank plus a multiple of 480; a result of
                    // -1 means not yet stored, so the x is computed once and then reused.
                    double result = layers.getCachedValue(sortKey, rank + ((i + 1) * 480));
                    if (result == -1.0) {
                        m.translateX += (i + 1) * gap + 1.5 * pitchOffset;
                        layers.putCachedValue(sortKey, rank + ((i + 1) * 480), m.translateX);
                    } else
                        m.translateX = result;
                    // Extenders sit on the symbol's vertical center.
                    m.translateY = area.centerY();
                    PathShape.appendTransformed(source, extender.path, m);
                    extraStroke.bounds.includeBox(source.matrix);
                    extraStroke.children.add(source);
                }
                children.add(extraStroke);
            }
        }
        return lineLimited;
    }
}
