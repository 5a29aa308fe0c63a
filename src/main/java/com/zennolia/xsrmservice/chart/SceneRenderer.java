/*
 * Draws the layered chart model onto an Android Canvas through a viewport matrix and a shared
 * SumCursor state, and sets flag 128 on nodes by position, by filter or all at once. draw runs one
 * of four sequences, chosen by RenderConfig.renderMode == 3 and by whether state.table.scale == 1.
 * Each sequence collects rule owners from the nodes it draws, keyed by owner type, and calls
 * recalc on them after the layered nodes are drawn. Before most draws, flag 2048 is refreshed from
 * ChartConfig.isFiltered.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SceneRenderer {
    /**
     * Semi-transparent colour (alpha 0xA0 of 0xFF) written into the order field of highlight
     * clones in draw.
     */
    static final int highlightColor = Color.argb(0xA0, 0xED, 0x1C, 0x24);
    Matrix2 viewport;
    SumCursor state;
    RenderLayers model;

    /**
     * Hides side nodes and markers whose left edge lies right of d, then hides the layered, top
     * and hidden nodes that depend on them. Side nodes must go first, because they mark their
     * owners laidOut and the later loops read that mark. Example: with d = 100, a side node at
     * left 120 is hidden and its owner laid out, so a top node under the same owner is hidden even
     * at left 50. This method only sets flags; setAllHidden(false) clears them.
     */
    public void hideAbove(double d) {
        if (model == null) return;
        int size;
        int i;
        ChartSeries node;
        {
            for (i = 0, size = model.sideNodes.size(); i < size; i++) {
                node = model.sideNodes.get(i);
                if (node.bounds.left > d) {
                    node.setFlag(true, 128);
                    if (node.primaryRule != null && node.primaryRule.owner != null)
                        node.primaryRule.owner.laidOut = true;
                }
            }
            for (int i1 = 0, i1Max = model.layeredNodes.size(); i1 < i1Max; i1++) {
                List<ChartSeries> dataSeries = model.layeredNodes.valueAt(i1);
                int i11, i11Max = dataSeries.size();
                for (i11 = 0; i11 < i11Max; i11++) {
                    node = dataSeries.get(i11);
                    // Layered and top nodes hide through their link target's flag or their rule
                    // owner, not through their own position.
                    if ((node.link != null && node.link.target.hasFlag(128))
                            || (node.primaryRule != null && node.primaryRule.owner.laidOut)) {
                        node.setFlag(true, 128);
                    }
                }
            }

            for (int i2Max = model.topNodes.size(), i2 = 0; i2 < i2Max; i2++) {
                node = model.topNodes.get(i2);
                if ((node.link != null && node.link.target.hasFlag(128))
                        || (node.primaryRule != null && node.primaryRule.owner.laidOut)) {
                    node.setFlag(true, 128);
                }
            }
            for (int i3Max = model.markers.size(), i3 = 0; i3 < i3Max; i3++) {
                node = model.markers.get(i3);
                if (node.bounds.left > d) node.setFlag(true, 128);
            }
            for (int i4Max = model.hiddenNodes.size(), i4 = 0; i4 < i4Max; i4++) {
                node = model.hiddenNodes.get(i4);
                // Nodes in the hidden list are hidden when either rule is absent or either rule's
                // owner is laid out, so they stay visible only while both are present and not laid
                // out.
                if (node.primaryRule == null
                        || node.primaryRule.owner.laidOut
                        || node.secondaryRule == null
                        || node.secondaryRule.owner.laidOut) node.setFlag(true, 128);
            }
        }
    }

    /**
     * Mirror of hideAbove for nodes left of d; a node whose left edge equals d is hidden by
     * neither method.
     */
    public void hideBelow(double d) {
        if (model == null) return;
        int size;
        int i;
        ChartSeries node;
        {
            for (i = 0, size = model.sideNodes.size(); i < size; i++) {
                node = model.sideNodes.get(i);
                if (node.bounds.left < d) {
                    node.setFlag(true, 128);
                    if (node.primaryRule != null && node.primaryRule.owner != null)
                        node.primaryRule.owner.laidOut = true;
                }
            }
            for (int i1 = 0, i1Max = model.layeredNodes.size(); i1 < i1Max; i1++) {
                List<ChartSeries> dataSeries = model.layeredNodes.valueAt(i1);
                int i11, i11Max = dataSeries.size();
                for (i11 = 0; i11 < i11Max; i11++) {
                    node = dataSeries.get(i11);
                    if ((node.link != null && node.link.target.hasFlag(128))
                            || (node.primaryRule != null && node.primaryRule.owner.laidOut)) {
                        node.setFlag(true, 128);
                    }
                }
            }

            for (int i2Max = model.topNodes.size(), i2 = 0; i2 < i2Max; i2++) {
                node = model.topNodes.get(i2);
                if ((node.link != null && node.link.target.hasFlag(128))
                        || (node.primaryRule != null && node.primaryRule.owner.laidOut)) {
                    node.setFlag(true, 128);
                }
            }
            for (int i3Max = model.markers.size(), i3 = 0; i3 < i3Max; i3++) {
                node = model.markers.get(i3);
                if (node.bounds.left < d) node.setFlag(true, 128);
            }
            for (int i4Max = model.hiddenNodes.size(), i4 = 0; i4 < i4Max; i4++) {
                node = model.hiddenNodes.get(i4);
                if (node.primaryRule == null
                        || node.primaryRule.owner.laidOut
                        || node.secondaryRule == null
                        || node.secondaryRule.owner.laidOut) node.setFlag(true, 128);
            }
        }
    }

    /**
     * Sets or clears flag 128 on the side, layered, top, marker and hidden lists. Base, bottom,
     * extra, primary and secondary nodes are untouched, and laidOut is reset only for owners
     * reached through side nodes.
     */
    public void setAllHidden(boolean b) {
        if (model == null) return;

        int size;
        int i;
        {
            ChartSeries node;
            for (i = 0, size = model.sideNodes.size(); i < size; i++) {
                node = model.sideNodes.get(i);
                node.setFlag(b, 128);
                if (node.primaryRule != null && node.primaryRule.owner != null)
                    node.primaryRule.owner.laidOut = b;
            }
            for (int i1 = 0, i1Max = model.layeredNodes.size(); i1 < i1Max; i1++) {
                List<ChartSeries> dataSeries = model.layeredNodes.valueAt(i1);
                int i11, i11Max = dataSeries.size();
                for (i11 = 0; i11 < i11Max; i11++) {
                    node = dataSeries.get(i11);
                    node.setFlag(b, 128);
                }
            }
            for (int i2Max = model.topNodes.size(), i2 = 0; i2 < i2Max; i2++) {
                node = model.topNodes.get(i2);
                node.setFlag(b, 128);
            }
            for (int i3Max = model.markers.size(), i3 = 0; i3 < i3Max; i3++) {
                node = model.markers.get(i3);
                node.setFlag(b, 128);
            }
            for (int i4Max = model.hiddenNodes.size(), i4 = 0; i4 < i4Max; i4++) {
                node = model.hiddenNodes.get(i4);
                node.setFlag(b, 128);
            }
        }
    }

    /**
     * Requires a non-null model. out_box takes the drawBounds of the first typeId 5 base node and
     * stays unchanged if there is none. in_box is not reset; it grows to cover every typeId 5 or 6
     * base node, so the caller sets its starting value.
     */
    public void computeBounds(BoundingBox out_box, BoundingBox in_box) {
        RenderLayers model = this.model;
        int j = 0;
        int size = model.baseNodes.size();
        int i = 0;
        while (i < size) {
            ChartSeries node = model.baseNodes.get(i);
            if (node.typeId != 5)
                i++;
            else {
                out_box.left = node.drawBounds.left;
                out_box.top = node.drawBounds.top;
                out_box.right = node.drawBounds.right;
                out_box.bottom = node.drawBounds.bottom;
                break;
            }
        }
        while (j < size) {
            ChartSeries node = model.baseNodes.get(j++);
            if (node.typeId == 5 ||node.typeId ==6)
                in_box.includeBox(node.drawBounds);
        }

    }

    /**
     * Requires a non-null model. Averages tempBounds width over at most the first five primary
     * nodes, skipping those with flag 1024: widths 10, 20, a flagged node, 30 and 40 give 100 / 4
     * = 25. Falls back to RenderConfig.defaultSize when no node counts.
     */
    public double averageNodeSize() {
        RenderLayers model = this.model;
        if (model.primaryNodes == null || model.primaryNodes.size() <= 0)
            return RenderConfig.defaultSize;
        int j = 0;
        double d = 0.0D;
        int i = model.primaryNodes.size();
        if (i > 5) i = 5;
        int b;
        for (b = 0; b < i; b++) {
            ChartSeries dataSeries = model.primaryNodes.get(b);
            if (!dataSeries.hasFlag(1024)) {
                d += dataSeries.tempBounds.width();
                j++;
            }
        }
        if (j == 0)
            return RenderConfig.defaultSize;
        else
            return d / j;
    }

    public void invalidate(int i) {
        // The only effect is state.getClass(), which throws NullPointerException when state is
        // null.
        state.getClass();
    }

    /**
     * Width spanned by the drawBounds of the base nodes. The extremes start at 0, so the span
     * always reaches x = 0: boxes covering 50 to 150 give 150, not 100. Nodes without drawBounds
     * are skipped.
     */
    public double getSpan() {
        if (model == null) return 0;
        double maxRight = 0;
        double minLeft = 0;
        double maxBottom = 0;
        double minTop = 0;
        for (int i = 0, size = this.model.baseNodes.size(); i < size; i++) {
            ChartSeries node = this.model.baseNodes.get(i);
            BoundingBox bounds = node.drawBounds;
            if (bounds != null) {
                if (bounds.left < minLeft) minLeft = bounds.left;
                if (bounds.top < minTop) minTop = bounds.top;
                if (bounds.right > maxRight) maxRight = bounds.right;
                if (bounds.bottom > maxBottom) maxBottom = bounds.bottom;
            }
        }
        return maxRight - minLeft;
    }

    /**
     * The whole frame runs under this object's monitor; the inner synchronized on the same object
     * re-enters the lock it already holds.
     */
    public void draw(Canvas canvas, Paint paint) {
        synchronized (this) {
            if (model != null) {
            if (RenderConfig.renderMode==3)
                synchronized (this) {
                    SparseArray<LayoutGroup> hashMap = new SparseArray<LayoutGroup>();

                    // Scale 1 takes the short sequence: primary and secondary nodes are merged,
                    // sorted by ZOrderComparator and drawn. Then come the layered nodes, the owner
                    // recalc and, unless state is dirty, the typeId 14 and 6 base nodes.
                    if (state != null && state.table != null && state.table.scale == 1) {
                        final ArrayList<ChartSeries> nodes = new ArrayList<ChartSeries>();
                        for (int i = 0, size = model.primaryNodes.size(); i < size; i++) {
                            final ChartSeries pnode = model.primaryNodes.get(i);
                            if (pnode.primaryRule != null && pnode.primaryRule.owner != null)
                                hashMap.put(pnode.primaryRule.owner.type,pnode.primaryRule.owner);
                        }
                        for (int i = 0, size = model.secondaryNodes.size(); i < size; i++) {
                            final ChartSeries snode = model.secondaryNodes.get(i);
                            if (snode.primaryRule != null && snode.primaryRule.owner != null)
                                hashMap.put(snode.primaryRule.owner.type,snode.primaryRule.owner);
                        }
                        nodes.addAll(model.primaryNodes);
                        nodes.addAll(model.secondaryNodes);
                        // Sorting the merged list leaves the model's own primary and secondary
                        // lists in their stored order.
                        nodes.sort(new ZOrderComparator(this));
                        drawNodes(canvas, paint, nodes);
                        //draw layered
                        for (int i = 0, size = model.layeredNodes.size(); i < size; ++i) {
                            List<ChartSeries> layer = model.layeredNodes.valueAt(i);
                            for (int i1 = 0, size1 = layer.size(); i1 < size1; i1++) {
                                ChartSeries node = layer.get(i1);
                                // Layered nodes here get flag 16384 and are drawn directly,
                                // without the 2048 refresh that drawNodes does.
                                node.setFlag(true, 16384);
                                node.draw(canvas, paint, viewport, state, model);
                            }
                        }
                        // recalc the collected rule owners
                        for (int i = 0, size = hashMap.size(); i < size; i++) {
                            // Recalc runs only after every layer is drawn, using the owners
                            // gathered from the primary and secondary nodes.
                            hashMap.valueAt(i).recalc();
                        }
                        if (!state.dirty) {
                            for (int i = 0, size = model.baseNodes.size(); i < size; i++) {
                                ChartSeries node = model.baseNodes.get(i);
                                if (node.typeId == 14 || node.typeId==6) {
                                    node.draw(canvas, paint, viewport, state, model);
                                    // adjustOffset runs right after each of these base nodes has
                                    // drawn itself.
                                    node.adjustOffset(viewport, state, model);
                                }
                            }
                        }
                    } else {
                        // draw backgrounds
                        for (int i = 0, size = model.baseNodes.size(); i < size; i++) {
                            ChartSeries node = model.baseNodes.get(i);
                            // Background nodes of a special type are marked 16384 before they
                            // draw, as drawNodes does for the other lists.
                            if (ChartConfig.isSpecialType(node)) {
                                node.setFlag(true, 16384);
                            }
                            node.draw(canvas, paint, viewport, state, model);
                        }

                        // After the backgrounds, the order is bottom, primary, secondary, layered,
                        // recalc, top, markers and hidden (dirty only). Primary nodes come once
                        // more at the end with highlights, so later lists paint over earlier ones.
                        drawNodes(canvas,paint,model.bottomNodes);
                        // draw primary and secondary nodes
                        ChartSeries node;
                        for (int i = 0, size = model.primaryNodes.size(); i < size; i++) {
                            node = model.primaryNodes.get(i);
                            node.setFlag(ChartConfig.isFiltered(node), 2048);
                            node.draw(canvas, paint, viewport, state, model);
                            if (node.primaryRule != null && node.primaryRule.owner != null)
                                hashMap.put(node.primaryRule.owner.type,node.primaryRule.owner);
                        }

                        for (int i = 0, size = model.secondaryNodes.size(); i < size; i++) {
                            node = model.secondaryNodes.get(i);
                            node.setFlag(ChartConfig.isFiltered(node), 2048);
                            node.draw(canvas, paint, viewport, state, model);
                            if (node.primaryRule != null && node.primaryRule.owner != null)
                                hashMap.put(node.primaryRule.owner.type,node.primaryRule.owner);
                        }

                        //draw layered
                        for (int i = 0, size = model.layeredNodes.size(); i < size; ++i) {
                            drawNodes(canvas, paint, model.layeredNodes.valueAt(i));
                        }

                        // recalc the collected rule owners
                        for (int i = 0, size = hashMap.size(); i < size; i++) {
                            hashMap.valueAt(i).recalc();
                        }

                        drawNodes(canvas,paint, model.topNodes);
                        drawNodes(canvas, paint, model.markers);
                        if (state.dirty) {
                            drawNodes(canvas, paint, model.hiddenNodes);
                        }

                        //draw primary nodes
                        for (int i = 0, size = model.primaryNodes.size(); i < size; i++) {

                            // The second pass puts primary nodes over every other layer; the cast
                            // requires each one to be a DataSeries.
                            DataSeries dataSeries = (DataSeries) model.primaryNodes.get(i);
                            dataSeries.setFlag(ChartConfig.isFiltered(dataSeries), 2048);
                            dataSeries.draw(canvas, paint, viewport, state, model);
                            // Highlights are drawn only for nodes that are not filtered (2048),
                            // lack flag 64 and carry flag 8.
                            if (dataSeries.hasFlag(2048) || dataSeries.hasFlag(64) || !(dataSeries.hasFlag(8)))
                                continue;
                            try {
                                //highlight
                                Matrix2 m_matrix_high;
                                if (dataSeries.hasFlag(4096)) {
                                    // Flag 4096 draws a clone shifted right by a third of the
                                    // tempBounds width, or by width / 4.5 from scale 4 upward.
                                    // Width 30 shifts 10 at scale 2 and about 6.7 at scale 5. Flag
                                    // 8192 shifts the same amount left, and 4096 wins if both are
                                    // set.
                                    node = (ChartSeries) dataSeries.clone();
                                    m_matrix_high = new Matrix2(viewport);
                                    if (dataSeries.scale < 4.0) {
                                        m_matrix_high.translateX += dataSeries.tempBounds.width() / 3;
                                    }else {
                                        m_matrix_high.translateX += dataSeries.tempBounds.width() / 4.5;
                                    }
                                    node.setFlag(true, 8);
                                    // The clone gets flag 8 and highlightColor in its order field,
                                    // and is drawn without being added to the model.
                                    node.order = highlightColor;
                                    node.draw(canvas, paint, m_matrix_high, state, model);
                                } else if (dataSeries.hasFlag(8192)) {
                                    node = (ChartSeries) dataSeries.clone();
                                    m_matrix_high = new Matrix2(viewport);
                                    if (dataSeries.scale < 4.0) {
                                        m_matrix_high.translateX -= dataSeries.tempBounds.width() / 3;
                                    }else {
                                        m_matrix_high.translateX -= dataSeries.tempBounds.width() / 4.5;
                                    }
                                    node.setFlag(true, 8);
                                    node.order = highlightColor;
                                    node.draw(canvas, paint, m_matrix_high, state, model);
                                }
                            } catch (Exception e) {
                                // A failing clone or draw is printed and skipped, so the remaining
                                // primary nodes still draw.
                                e.printStackTrace();
                            }

                        }
                    }
                }
            else{
                SparseArray<LayoutGroup> hashMap = new SparseArray<LayoutGroup>();

                // In other modes, scale 1 draws side nodes, layered nodes, the recalc and, when
                // not dirty, the typeId 14 and 6 base nodes; primary and secondary nodes are not
                // drawn on this path.
                if (state != null && state.table != null && state.table.scale == 1) {
                    for (int i = 0, size = model.sideNodes.size(); i < size; i++) {
                        ChartSeries node = model.sideNodes.get(i);
                        node.draw(canvas, paint, viewport, state, model);
                        if (node.primaryRule != null && node.primaryRule.owner != null)
                            hashMap.put(node.primaryRule.owner.type,node.primaryRule.owner);
                    }

                    //draw layered
                    for (int i = 0, size = model.layeredNodes.size(); i < size; ++i) {
                        List<ChartSeries> dataSeries = model.layeredNodes.valueAt(i);
                        for (int i1 = 0, size1 = dataSeries.size(); i1 < size1; i1++) {
                            ChartSeries node = dataSeries.get(i1);
                            // Layered nodes here draw without any flag refresh.
                            node.draw(canvas, paint, viewport, state, model);
                        }
                    }
                    // recalc the collected rule owners
                    for (int i = 0, size = hashMap.size(); i < size; i++) {
                        hashMap.valueAt(i).recalc();
                    }
                    if (!state.dirty) {
                        for (int i = 0, size = model.baseNodes.size(); i < size; i++) {
                            ChartSeries node = model.baseNodes.get(i);
                            if (node.typeId == 14 || node.typeId==6) {
                                node.draw(canvas, paint, viewport, state, model);
                                node.adjustOffset(viewport, state, model);
                            }
                        }
                    }
                } else {
                    // draw backgrounds
                    for (int i = 0, size = model.baseNodes.size(); i < size; i++) {
                        model.baseNodes.get(i).draw(canvas, paint, viewport, state, model);
                    }

                    // The full sequence for other modes layers the same way as mode 3, but uses
                    // side nodes in place of primary and secondary nodes. It does no 16384 marking
                    // and draws extra nodes instead of hidden nodes when dirty.
                    drawNodesInOrder(canvas, paint,model.bottomNodes);
                    // draw sided
                    ChartSeries node;
                    for (int i = 0, size = model.sideNodes.size(); i < size; i++) {
                        node = model.sideNodes.get(i);
                        node.setFlag(ChartConfig.isFiltered(node), 2048);
                        node.draw(canvas, paint, viewport, state, model);
                        if (node.primaryRule != null && node.primaryRule.owner != null)
                            hashMap.put(node.primaryRule.owner.type,node.primaryRule.owner);
                    }

                    //draw layered
                    for (int i = 0, size = model.layeredNodes.size(); i < size; ++i) {
                        drawNodesInOrder(canvas,paint,model.layeredNodes.valueAt(i));
                    }

                    // recalc the collected rule owners
                    for (int i = 0, size = hashMap.size(); i < size; i++) {
                        hashMap.valueAt(i).recalc();
                    }
                    // draw top nodes
                    for (int i = 0, size = model.topNodes.size(); i < size; i++) {
                        node = model.topNodes.get(i);
                        // Top nodes of typeId 12 draw here and again in the full top-node pass
                        // below, so they are painted twice.
                        if (node.typeId == 12)
                            node.draw(canvas, paint, viewport, state, model);
                    }

                    drawNodesInOrder(canvas,paint,model.topNodes);
                    drawNodesInOrder(canvas,paint, model.markers);
                    // A dirty state swaps the hidden list for extraNodes.
                    drawNodesInOrder(canvas,paint, state.dirty?model.extraNodes:model.hiddenNodes);

                    //draw primary nodes
                    for (int i = 0, size = model.primaryNodes.size(); i < size; i++) {

                        DataSeries dataSeries = (DataSeries) model.primaryNodes.get(i);
                        dataSeries.setFlag(ChartConfig.isFiltered(dataSeries), 2048);
                        dataSeries.draw(canvas, paint, viewport, state, model);
                        if (dataSeries.hasFlag(2048) || dataSeries.hasFlag(64) || !(dataSeries.hasFlag(8)))
                            continue;
                        try {
                            //highlight
                            Matrix2 m_matrix_high;
                            if (dataSeries.hasFlag(4096)) {
                                node = (ChartSeries) dataSeries.clone();
                                m_matrix_high = new Matrix2(viewport);
                                if (dataSeries.scale < 4.0) {
                                    // Same highlight rule as mode 3, but the shift is measured on
                                    // drawBounds width, not tempBounds.
                                    m_matrix_high.translateX += dataSeries.drawBounds.width() / 3;
                                }else {
                                    m_matrix_high.translateX += dataSeries.drawBounds.width() / 4.5;
                                }
                                node.setFlag(true, 8);
                                node.order = highlightColor;
                                node.draw(canvas, paint, m_matrix_high, state, model);
                            } else if (dataSeries.hasFlag(8192)) {
                                node = (ChartSeries) dataSeries.clone();
                                m_matrix_high = new Matrix2(viewport);
                                if (dataSeries.scale < 4.0) {
                                    m_matrix_high.translateX -= dataSeries.drawBounds.width() / 3;
                                }else {
                                    m_matrix_high.translateX -= dataSeries.drawBounds.width() / 4.5;
                                }
                                node.setFlag(true, 8);
                                node.order = highlightColor;
                                node.draw(canvas, paint, m_matrix_high, state, model);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            }
        }
    }

    /**
     * Refreshes flag 2048 from ChartConfig.isFiltered and marks special types with 16384 before
     * drawing each node; 16384 is set here, never cleared.
     */
    private void drawNodes(Canvas canvas, Paint paint,List<ChartSeries> nodes) {
        int size;
        size = nodes.size();
        for (int i = 0; i < size; i++) {
            ChartSeries node = nodes.get(i);
            node.setFlag(ChartConfig.isFiltered(node), 2048);
            if (ChartConfig.isSpecialType(node)) {
                node.setFlag(true, 16384);
            }
            node.draw(canvas, paint, viewport, state, model);
        }
    }

    /**
     * Like drawNodes but without the 16384 marking; draws in list order.
     */
    private void drawNodesInOrder(Canvas canvas, Paint paint,List<ChartSeries> nodes) {
        int size;
        size = nodes.size();
        for (int i = 0; i < size; i++) {
            ChartSeries node = nodes.get(i);
            node.setFlag(ChartConfig.isFiltered(node), 2048);
            node.draw(canvas, paint, viewport, state, model);
        }
    }

    /**
     * Reads state.left directly and needs a non-null state, as do scroll, setLevel, setMode,
     * invalidate and scaleToScreen.
     */
    public int getLimit() {
        return state.left;
    }

    /**
     * The viewport moves by half of delta while state.count moves by all of it, truncated to int.
     * Count 10 and delta -3.7 give 6.3, stored as 6, and translateY drops by 1.85.
     */
    public void scroll(double delta) {
        this.viewport.translateY += delta / 2.0;
        this.state.count = (int) (this.state.count + delta);
    }


    public void setLevel(int i) {
        this.state.currentIndex = i;
    }


    /**
     * Draws every base node without the flag updates that draw applies; returns at once without a
     * model.
     */
    public void drawBackground(Canvas canvas, Paint paint) {
        if(model==null) return;
        for (int i = 0, size = model.baseNodes.size(); i < size; i++) {
            model.baseNodes.get(i).draw(canvas, paint, this.viewport, this.state, model);
        }
    }

    public void setMode(int i) {
        state.lastIndex = i;
    }

    /**
     * Sets flag 128 on primary nodes not visible at type and clears it on visible ones, overriding
     * earlier hiding; setAllHidden never touches these nodes.
     */
    public void applyFilter(int type) {
        if(model==null) return;
        List<ChartSeries> out_nodes = model.primaryNodes;
        ChartSeries node;
        for (int i = 0, size = out_nodes.size(); i < size; i++) {
            node = out_nodes.get(i);
            node.setFlag(!node.isVisibleAt(type), 128);
        }
    }

    /**
     * Adds d divided by viewport.scaleX to state.scale: scale 10, d 50 and scaleX 2 give 35.
     */
    public double scaleToScreen(double d) {
        return state.scale + d / this.viewport.scaleX;
    }

    /**
     * Returns -1 without a state or table; a result of 1 means draw takes its short sequence.
     */
    public int getCurrentType() {
        if (state != null && state.table != null ) return state.table.scale;
        return -1;
    }

    /**
     * Stores the three references as given. model may be null, which most methods check, but
     * computeBounds and averageNodeSize require it.
     */
    public SceneRenderer(RenderLayers model, Matrix2 viewport, SumCursor state) {
        this.model = model;
        this.viewport = viewport;
        this.state = state;
    }
}
