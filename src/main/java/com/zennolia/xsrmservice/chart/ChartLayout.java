/*
 * Builds a RenderLayers frame from up to three SeriesStores, measures its bounds, maps them onto a
 * view with a Matrix2 and hands frame, transform and cursor to a SceneRenderer. setDataSets must
 * run first, then one calculate method to fill frame, then initTransform or initViewTransform,
 * then createRenderer, which writes into the params those init calls create. calculateScale and
 * calculateDefault fill viewport for initTransform, while calculateStep and calculateSecondary set
 * currentSeries for initViewTransform. Each calculate call replaces the shared frame, so only the
 * latest layout reaches the renderer.
 */
package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.Set;

public class ChartLayout {
    SeriesStore dataSetA;
    SeriesStore  dataSetB;
    SeriesStore dataSetC;
    RenderLayers frame;
    SumCursor params;
    Matrix2 transform;
    ChartBuilder currentSeries;
    ElementCache slot;
    BoundingBox viewport;

    public ChartLayout() {
        currentSeries = null;
        slot = null;
        viewport = new BoundingBox();
    }

    /**
     * Renders set A's slot at collectionIndex of bucket dataSetIndex, then the matching slots of
     * sets B and C into the same frame, and returns viewport height over width. It returns 0 when
     * set A lacks the bucket or slot; B and C are optional.
     */
    public double calculateScale(int dataSetIndex, int collectionIndex, Set<Integer> seriesNodeIds) {
        SeriesCollection a_series = dataSetA.bucketMap.valueAt(dataSetIndex);
        if (a_series == null) return 0;
        ElementCache slotA = a_series.series.get(collectionIndex);
        if (slotA == null) return 0;
        // A fresh frame per call keeps nodes of an earlier layout out of this one.
        RenderLayers layers = this.frame = new RenderLayers();
        slot = slotA;

        slotA.render(layers, null);
        SeriesCollection b_series = dataSetB.bucketMap.valueAt(dataSetIndex);
        if (b_series != null) {
            ElementCache slotB = b_series.series.get(collectionIndex);
            if (slotB != null) {
                slotB.render(frame, null);
            }
        }
        SeriesCollection c_series = dataSetC.bucketMap.valueAt(dataSetIndex);
        if (c_series != null) {
            ElementCache slotC = c_series.series.get(collectionIndex);
            if (slotC != null) {
                slotC.render(frame, null);
            }
        }
        // The box is reset, then grown over the base, side, layered, top, extra, primary and
        // marker lists; secondary nodes are not measured.
        viewport.reset();
        BoundingBox.includeAll(layers.baseNodes, this.viewport);
        BoundingBox.includeAll(layers.sideNodes, this.viewport);
        for (int layer = 0, n = layers.layeredNodes.size(); layer < n; layer ++) {
            BoundingBox.includeAll(layers.layeredNodes.valueAt(layer), this.viewport);
        }
        BoundingBox.includeAll(layers.topNodes, this.viewport);
        BoundingBox.includeAll(layers.extraNodes, this.viewport);
        BoundingBox.includeAll(layers.primaryNodes, this.viewport);
        BoundingBox.includeAll(layers.markers, this.viewport);
        // Track grouping and key indexing happen only in render mode 3; in other modes the ratio
        // is returned right after measuring.
        if (RenderConfig.renderMode == 3) {
            // The grouping loop compares only neighbours, so this sort is what brings nodes of one
            // track next to each other.
            layers.primaryNodes.sort(new DrawOrderComparator());
            int count = layers.primaryNodes.size();
            if (count > 0) {
                // Consecutive nodes with the same rank, depth band and rule form one track.
                ChartSeries prev = layers.primaryNodes.get(0);
                ArrayList temp = new ArrayList();
                temp.add(prev);
                for (int i = 1; i < count; i ++) {
                    ChartSeries current = layers.primaryNodes.get(i);
                    // depth / 4 is the depth band: depths 5 and 6 share band 1, but 3 and 4 fall
                    // in bands 0 and 1.
                    boolean sameGroup = prev.rank == current.rank && prev.depth / 4 == current.depth / 4 && prev.hasFlag(1024) == current.hasFlag(1024);
                    // After the flag test both nodes carry flag 1024 whenever sameGroup is still
                    // true, so flagged nodes must also share a primaryRule type.
                    if (prev.hasFlag(1024)) {
                         sameGroup = sameGroup && prev.primaryRule.type == current.primaryRule.type;
                    }
                    if (!sameGroup) {
                        // A run of one node makes no Track; the index passed is the position the
                        // new group takes in groups.
                        if (temp.size() > 1) {
                            Track group = new Track();
                            layers.registerGroup(group, layers.groups.size(), temp);
                            layers.groups.add(group);
                        }
                        temp.clear();
                    }
                    temp.add(current);
                    prev = current;
                }
                // The final run has no following node to end it, so it is closed here.
                if (temp.size() > 1) {
                    Track group = new Track();
                    layers.registerGroup(group, layers.groups.size(), temp);
                    layers.groups.add(group);
                }
            }
            // Index nodes by "sortKey|depthBand".
            int n = layers.primaryNodes.size();
            // maxDepth becomes the highest band over primary and secondary nodes, so base nodes
            // below can be filed under every band.
            int maxDepth = 0;
            for (int i = 0; i < n; i++) {
                ChartSeries curve = layers.primaryNodes.get(i);
                int depthSlot = curve.depth / 4;
                String key = curve.sortKey + "|" + depthSlot;
                if (depthSlot > maxDepth) {
                    maxDepth = depthSlot;
                }
                NodeSearcher index = layers.indexByKey.get(key);
                if (index == null) {
                    index = new NodeSearcher();
                    layers.indexByKey.put(key, index);
                }
                index.items.add(curve);
            }
            n = layers.secondaryNodes.size();
            for (int i = 0; i < n; i++) {
                ChartSeries curve = layers.secondaryNodes.get(i);
                int depthSlot = curve.depth / 4;
                String key = curve.sortKey + "|" + depthSlot;
                if (depthSlot > maxDepth) {
                    maxDepth = depthSlot;
                }
                NodeSearcher index = layers.indexByKey.get(key);
                if (index == null) {
                    index = new NodeSearcher();
                    layers.indexByKey.put(key, index);
                }
                // One NodeSearcher per key gathers primary nodes in items, secondary nodes in
                // pending and type-6 base nodes in finished.
                index.pending.add(curve);
            }
            n = layers.baseNodes.size();
            // last ends as the smallest sortKey from 0 up to 9999 among type-6 base nodes, 10000
            // if there is none; e.g. keys -1, 4, 2 give 2.
            int last = 10000;
            for (int i = 0; i < n; i++) {
                ChartSeries curve = layers.baseNodes.get(i);
                if (curve.typeId == 6 && curve.sortKey > -1 && curve.sortKey < last) {
                    last = curve.sortKey;
                }
            }
            for (int i = 0; i < n; i++) {
                ChartSeries curve = layers.baseNodes.get(i);
                if (curve.typeId == 6) {
                    // Each type-6 node is filed under every band 0..maxDepth of its key, with key
                    // -1 replaced by last.
                    for (int d = 0; d <= maxDepth; d++) {
                        String key = (curve.sortKey == -1 ? last: curve.sortKey) + "|" + d;
                        NodeSearcher index = layers.indexByKey.get(key);
                        if (index == null) {
                            index = new NodeSearcher();
                            layers.indexByKey.put(key, index);
                        }
                        index.finished.add(curve);
                    }
                    // Nodes with a real key are also filed under the next key: key 4 with maxDepth
                    // 1 lands in 4|0, 4|1, 5|0 and 5|1.
                    for (int d = 0; d <= maxDepth; d++) {
                        if (curve.sortKey != -1) {
                            // Evaluation runs left to right, so sortKey + 1 is integer addition
                            // before concatenation, giving "5|d" for key 4, not "41|d".
                            String key = curve.sortKey + 1 + "|" + d;
                            NodeSearcher index = layers.indexByKey.get(key);
                            if (index == null) {
                                index = new NodeSearcher();
                                layers.indexByKey.put(key, index);
                            }
                            index.finished.add(curve);
                        }
                    }
                }
            }
        }
        return viewport.height() / viewport.width();
    }

    /**
     * Returns 1 until an init call creates transform, then the y scale including the edge stretch.
     */
    public double getScale() {
        if (transform == null) return 1;
        return transform.scaleY;
    }

    /**
     * Fits viewport into the view: x fills the width minus margin on each side, y the height minus
     * verticalPadding on each side. A size of -1 uses the viewport's own size truncated to int.
     * Returns the y scale before the edge stretch.
     */
    public double initTransform(int viewWidth, int viewHeight, int margin, int verticalPadding, boolean forceMargin) {
        params = new SumCursor();
        transform = new Matrix2();
        if (viewWidth == -1) {
            viewWidth = (int) viewport.width();
        }
        if (viewHeight == -1) {
            viewHeight = (int) viewport.height();
        }
        params.left = viewWidth;
        params.count = viewHeight;
        params.dirty = forceMargin;
        double offsetX = viewport.left;
        double offsetY = viewport.top;
        // With viewWidth 1000, margin 50 and viewport width 450, xScale is 900 / 450 = 2, and
        // translateX maps viewport.left to x = 50.
        double xScale = (viewWidth - margin * 2) / viewport.width();
        double yScale = (params.count - verticalPadding * 2) / viewport.height();
        // With edgeRatio times minScale at 0.1, a yScale of 2 becomes 2.2.
        double finalYScale = yScale * (1 + RenderConfig.edgeRatio * RenderConfig.minScale);
        transform.scaleX = xScale;
        transform.skewY = 0;
        transform.skewX = 0;
        transform.scaleY = finalYScale;
        transform.translateX = margin - (offsetX * xScale);
        // Puts the centre of the scaled viewport at count / 2, so top lands at count / 2 minus
        // half the scaled height.
        transform.translateY = (params.count / 2.0) - (viewport.height() / 2.0 * finalYScale) - (offsetY * finalYScale);
        // The cursor carries the margin and the viewport's left edge on to the SceneRenderer.
        params.total = margin;
        params.scale = offsetX;
        return yScale;
    }

    /**
     * Same as initTransform, but measures currentSeries.bounds and uses margin on both axes.
     * currentSeries is null until calculateStep or calculateSecondary sets it.
     */
    public double initViewTransform(int viewWidth, int viewHeight, int margin, boolean forceMargin) {
        params = new SumCursor();
        transform = new Matrix2();
        if (viewWidth == -1) {
            viewWidth = (int) currentSeries.bounds.width();
        }
        if (viewHeight == -1) {
            viewHeight = (int) currentSeries.bounds.height();
        }
        params.left = viewWidth;
        params.count = viewHeight;
        params.dirty = forceMargin;
        double offsetX = currentSeries.bounds.left;
        double offsetY = currentSeries.bounds.top;
        double xScale = (viewWidth - margin * 2) / currentSeries.bounds.width();
        // Here margin pads vertically too: a view 400 high with margin 20 over bounds 180 high
        // gives (400 - 40) / 180 = 2.
        double yScale = (params.count - margin * 2) / currentSeries.bounds.height();
        double finalYScale = yScale * (1 + RenderConfig.edgeRatio * RenderConfig.minScale);
        transform.scaleX = xScale;
        transform.skewY = 0;
        transform.skewX = 0;
        transform.scaleY = finalYScale;
        transform.translateX = margin - (offsetX * xScale);
        transform.translateY = (params.count / 2.0) - (currentSeries.bounds.height() / 2.0 * finalYScale) - (offsetY * finalYScale);
        params.total = margin;
        params.scale = offsetX;
        return yScale;
    }

    /**
     * Distributes step stepIndex of set A, then of B and C where they have it, into a fresh frame,
     * and returns the width of set A's marker bounds. A negative index returns 0 with an empty
     * frame and leaves currentSeries unchanged.
     */
    public double calculateStep(int stepIndex, Set<Integer> highlightNodeIds) {
         frame = new RenderLayers();
        if (stepIndex < 0) return 0;
        currentSeries = dataSetA.items.get(stepIndex);
        currentSeries.distribute(frame, highlightNodeIds, stepIndex, -1);
        double width = currentSeries.findMarker().bounds.width();
        // Sets B and C may hold fewer steps than A; their missing steps are skipped.
        if (stepIndex < dataSetB.items.size()) {
            dataSetB.items.get(stepIndex).distribute(frame, highlightNodeIds, stepIndex, -1);
        }
        if (stepIndex < dataSetC.items.size()) {
            dataSetC.items.get(stepIndex).distribute(frame, highlightNodeIds, stepIndex, -1);
        }
        return width;
    }

    /**
     * Stores the three sets that every calculate method reads and returns the spacing of set A's
     * first bucket.
     */
    public double setDataSets(SeriesStore dataSetA, SeriesStore dataSetB, SeriesStore dataSetC) {
        this.dataSetA = dataSetA;
        this.dataSetB = dataSetB;
        this.dataSetC = dataSetC;
        SeriesCollection a_series = dataSetA.bucketMap.valueAt(0);
        return a_series.getSpacing();
    }

    /**
     * Renders only set A's first slot, with no B or C, and returns height over width of the set
     * box.
     */
    public double calculateDefault(Set<Integer> seriesNodeIds) {
        SeriesCollection a_series = dataSetA.bucketMap.valueAt(0);
        if (a_series == null) return 0;
        ElementCache slotA = a_series.series.get(0);
        if (slotA == null) return 0;
        RenderLayers layers = this.frame = new RenderLayers();
        slot = slotA;

        slotA.render(layers, null);

        // Fixed bounds instead of measuring the rendered nodes.
        viewport.left = 123.319;
        viewport.top = 126.313125;
        viewport.right = 2356.340625;
        viewport.bottom = 315.7018125;

        return viewport.height() / viewport.width();
    }

    /**
     * params exists only after initTransform or initViewTransform, so one must run before this;
     * the table is attached to that cursor.
     */
    public SceneRenderer createRenderer(IndexTable table) {
        params.table = table;
        return new SceneRenderer(frame, this.transform, params);
    }

    /**
     * Falls back to slot 1 when the requested slot is absent, categorises the slot root's layers
     * into a fresh frame and returns its marker bounds width. The root becomes currentSeries,
     * which initViewTransform then measures.
     */
    public double calculateSecondary(int dataSetIndex, int collectionIndex, Set<Integer> highlightNodeIds) {
        SeriesCollection a_series = dataSetA.bucketMap.valueAt(dataSetIndex);
        if (a_series == null) return 0;
        ElementCache slotA = a_series.series.get(collectionIndex);
        if (slotA == null) {
            slotA = a_series.series.get(1);
        }
        if (slotA == null) return 0;
        ChartBuilder str = slotA.root;
        RenderLayers layers = this.frame = new RenderLayers();
        int rank = str.seriesCount;
        currentSeries = str;
        ChartBuilder.categorize(str.layers, null, layers, -1);
        return currentSeries.findMarker().bounds.width();
    }
}
