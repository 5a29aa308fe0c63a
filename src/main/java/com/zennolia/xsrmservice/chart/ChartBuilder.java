/*
 * Holds one builder's nodes in three keyed maps, which are layers, objects and the node map of
 * each page in pages, plus one label group per type, and sorts them into render-layer lists.
 * distribute runs the static categorize pass over objects when the mode and index allow it, then
 * over layers, then over each page's nodes. categorize resets per-node state and appends each node
 * to the RenderLayers list its type selects. build moves measured type 13, 14 and 16 nodes out of
 * layers and pages into a new RootCache, tracking their largest right edge, then copies trimmed
 * strokes of type-5 nodes into that cache.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 持有节点、页面与分组，并负责把节点分类到各渲染层。
 */
public class ChartBuilder {

    /**
     * Copied into rangeStart of each page that pageAt creates.
     */
    public int category;

    /**
     * Copied into rangeEnd of each page that pageAt creates.
     */
    public int range;

    /**
     * Starts empty; fitRange replaces it with the merged first-stroke box of the type-5 nodes,
     * resized to a given height.
     */
    public BoundingBox bounds = BoundingBox.empty();

    public boolean enabled = true;

    public int pageIndex = -1;

    /**
     * Pages keyed by the key passed to pageAt; build and distribute walk each page's own node map.
     */
    public SparseArray<ChartSeries2> pages = new SparseArray<>();

    /**
     * Nodes keyed by id; elementAt fills this lazily and build removes the nodes it moves into the
     * cache.
     */
    public SparseArray<ChartSeries> layers = new SparseArray<>();

    /**
     * One group per type; addLabel overwrites an earlier group of the same type.
     */
    public SparseArray<LayoutGroup> labels = new SparseArray<>();

    /**
     * Categorized only in render mode 3 or when distribute gets an index of -1 or less.
     */
    public SparseArray<ChartSeries> objects = new SparseArray<>();

    /**
     * Set by the constructor and handed to the RootCache constructor in build.
     */
    public int entries;

    /**
     * Global 0-based measure number, given once the whole score is parsed.
     */
    public int seriesCount;

    /**
     * Only stores reserve; none of the maps is sized from it here.
     */
    public ChartBuilder(int reserve) {
        this.entries = reserve;
    }

    /**
     * Registers the group under its type, replacing any earlier group of that type. The first
     * builder attached becomes the group's first, and every later one overwrites last.
     */
    public void addLabel(LayoutGroup t) {
        labels.put(t.type, t);
        if (t.first == null)
            t.first = this;
        else
            t.last = this;
    }

    /**
     * 重置每个节点的标记，再按类型把节点加入渲染层的对应列表。
     */
    public static void categorize(SparseArray<ChartSeries> l, Set<Integer> skipIds, RenderLayers r, int range) {
        // Every node is visited, including ones skipped later, so the sortKey and flag resets
        // below also reach skipped nodes.
        int count = l.size();
        for (int i = 0; i < count; i++) {
            ChartSeries t = l.valueAt(i);
            t.sortKey = range;
            // Clearing flag 128 on the node and its link target, and laidOut on both rule owners,
            // happens before the skip check.
            t.setFlag(false, 128);
            if (t.link != null)
                if (t.link.target != null) t.link.target.setFlag(false, 128);
            if (t.primaryRule != null) if (t.primaryRule.owner != null) t.primaryRule.owner.laidOut = false;
            if (t.secondaryRule != null) if (t.secondaryRule.owner != null) t.secondaryRule.owner.laidOut = false;

            // Types in skipIds are skipped, except a type-77 node whose primaryRule exists with a
            // nonzero index. Example: with skipIds {4, 77}, a type-4 node is skipped, and a
            // type-77 node with rule index 2 still goes to hiddenNodes.
            if (skipIds != null) {
                if (skipIds.contains(t.typeId)) {
                    if (t.typeId != 77) continue;
                    if (t.primaryRule == null || t.primaryRule.index == 0) continue;
                }
            }
            List<ChartSeries> m;
            switch (t.typeId) {
                case 4:
                    m = r.bottomNodes;
                    break;
                case 17:
                    r.sideNodes.add(t);
                    m = r.secondaryNodes;
                    break;
                case 9:
                case 10:
                case 22:
                case 25:
                case 26:
                case 31:
                case 53:
                case 55:
                    m = r.topNodes;
                    break;
                case 34:
                    m = r.extraNodes;
                    break;
                case 43:
                    m = r.markers;
                    break;
                case 77:
                    m = r.hiddenNodes;
                    break;
                case 11:
                    // Type-11 nodes are grouped by range, and the list is made on first use, so
                    // calls with the same range share one list.
                    m = r.layeredNodes.get(range);
                    if (m == null) {
                        m = new ArrayList<>();
                        r.layeredNodes.put(range, m);
                    }
                    break;
                case 12:
                    (t.hasFlag(2) ? r.topNodes : r.sideNodes).add(t);
                    m = r.primaryNodes;
                    break;
                case 13:
                    // A type-13 node in slot 3 or above gets a new ClipRegion built from its
                    // current style with alignEnd off; it lands in baseNodes either way.
                    if (t.slot > 2) {
                        ClipRegion h = new ClipRegion(t.style);
                        h.alignEnd = false;
                        t.setStyle(h);
                    }
                    m = r.baseNodes;
                    break;
                default:
                    m = r.baseNodes;
                    break;
            }
            // Every branch sets m, so each node that is not skipped is added once here; types 12
            // and 17 were already added to one extra list.
            m.add(t);
        }
    }

    /**
     * 把已测量的节点移入新的缓存，并为类型5的节点复制裁剪后的笔划。
     * @return The cache holding the moved nodes.
     */
    public RootCache build() {
        // The cache is sized by entries.
        RootCache index = new RootCache(entries);
        // commands is cleared before each page, but progress collects type-5 nodes from layers and
        // from all pages.
        List<ChartSeries> commands = new ArrayList<>(), progress = new ArrayList<>();

        // maxRight starts at 0 and carries across layers and every page. Example: collected right
        // edges of 40 in layers, 75 on page 1 and 60 on page 2 give 75.
        double maxRight = findMaxValue(layers, 0, commands, progress);

        int count = commands.size();
        for (int i = 0; i < count; i++) {
            ChartSeries t = commands.get(i);
            // Moved nodes go into the cache by id and leave the builder's map; removal runs in its
            // own loop after findMaxValue has finished scanning.
            index.layers.put(t.id, t);
            layers.remove(t.id);
        }
        count = pages.size();
        for (int i = 0; i < count; i++) {
            commands.clear();
            ChartSeries2 page = pages.valueAt(i);
            maxRight = findMaxValue(page.nodes, maxRight, commands, progress);
            int innerCount = commands.size();
            for (int b = 0; b < innerCount; b++) {
                ChartSeries t = commands.get(b);
                index.layers.put(t.id, t);
                page.nodes.remove(t.id);
            }
        }
        // Each type-5 node's strokes are copied, trimmed at maxRight, and appended to a cache node
        // looked up by the id and type of a fresh ChartSeries, which ChartSeries.create makes if
        // it is absent.
        count = progress.size();
        for (int i = 0; i < count; i++) {
            ChartSeries r1 = progress.get(i);
            ChartSeries r2 = new ChartSeries(r1.typeId);
            int key = r2.id, type = r2.typeId;
            ChartSeries t = null;
            t = index.layers.get(key, null);
            if (t == null) {
                t = ChartSeries.create(key, type);
                index.layers.put(key, t);
            }
            List<Stroke> extraBlocks = new ArrayList<>();
            int innerCount = r1.layers.size();
            for (int b = 0; b < innerCount; b++)
                extraBlocks.add(r1.layers.get(b).copyTrimmed(maxRight));
            // updateBounds runs after the trimmed copies have been taken from r1's strokes.
            r1.updateBounds();
            innerCount = extraBlocks.size();
            for (int b = 0; b < innerCount; b++)
                t.addLayer(extraBlocks.get(b));
        }
        return index;
    }

    /**
     * 把类型5节点的首个笔划边界合并，并以其垂直中心为准设为给定高度。
     * @param s The height of the resulting bounds.
     */
    public void fitRange(double s) {
        // Nulling first lets the first type-5 box be copied; the boxes after it are merged in.
        bounds = null;
        List<ChartSeries> byLine = new ArrayList<>();
        int count = layers.size();
        for (int i = 0; i < count; i++) {
            ChartSeries t = layers.valueAt(i);
            if (t.typeId == 5)
                byLine.add(t);
        }
        count = byLine.size();
        for (int i = 0; i < count; i++) {
            ChartSeries t = byLine.get(i);
            // Only the first stroke of each type-5 node counts.
            BoundingBox q = t.layers.get(0).bounds;
            if (bounds == null)
                bounds = new BoundingBox(q);
            else
                bounds.includeBox(q);
        }
        BoundingBox result = bounds;
        // The vertical center is kept and the height becomes s. Example: a merged top of 10 and
        // bottom of 50 give a center of 30, so s = 20 yields top 20 and bottom 40; the horizontal
        // extent is unchanged.
        double b = result.centerY();
        result.top = b - (s / 2.0);
        result.bottom = b + (s / 2.0);
    }

    /**
     * 收集类型13、14、16且槽位小于3的节点，并收集类型5的节点。
     *
     * @param source  The nodes to search.
     * @param divider The starting maximum.
     * @return The largest of the starting maximum and the collected nodes' {@link BoundingBox#right}.
     */
    private double findMaxValue(SparseArray<ChartSeries> source, double divider, List<ChartSeries> measure, List<ChartSeries> layout) {
        // Both lists are appended to and never cleared, so the caller decides what accumulates; a
        // type 13, 14 or 16 node in slot 3 or above is neither measured nor collected.
        int count = source.size();
        for (int i = 0; i < count; i++) {
            ChartSeries t = source.valueAt(i);
            if (t.typeId == 13 || t.typeId == 16 || t.typeId == 14) {
                if (t.slot < 3) {
                    double q = t.bounds.right;
                    if (q > divider)
                        divider = q;
                    measure.add(t);
                }
            }
            if (t.typeId == 5)
                layout.add(t);
        }
        return divider;
    }

    /**
     * Finds the first node of type 5.
     *
     * @return The node, or null if nothing is found.
     */
    public ChartSeries findMarker() {
        // SparseArray values come in ascending key order, so this is the type-5 node with the
        // lowest id.
        int count = layers.size();
        for (int i = 0; i < count; i++) {
            ChartSeries matchSystem = layers.valueAt(i);
            if (matchSystem.typeId == 5)
                return matchSystem;
        }
        return null;
    }

    /**
     * Returns the node with this id from layers, creating and storing it on first request; type is
     * used only on creation, so an existing node of another type is returned as it is.
     */
    public ChartSeries elementAt(int id, int type) {
        ChartSeries result = layers.get(id, null);
        if (result == null) {
            result = ChartSeries.create(id, type);
            layers.put(id, result);
        }
        return result;
    }

    /**
     * Returns the page with the given key, creating it if needed.
     */
    public ChartSeries2 pageAt(int _index) {
        // A new page copies category and range as they are now; later changes to those fields do
        // not reach existing pages.
        ChartSeries2 q = pages.get(_index, null);
        if (q == null) {
            q = new ChartSeries2(_index);
            q.rangeStart = category;
            q.rangeEnd = range;
            pages.put(_index, q);
        }
        return q;
    }

    /**
     * 把对象、节点与各页的节点分类到渲染层。
     */
    public void distribute(RenderLayers r, Set<Integer> skipIds, int sortKey, int index) {
        // Objects are included in mode 3 and also whenever index is -1 or less. They are
        // categorized at most once.
        if (RenderConfig.renderMode == 3) {
            categorize(objects, skipIds, r, sortKey);
        } else if (index <= -1) {
            categorize(objects, skipIds, r, sortKey);
        }
        // layers and then each page are always categorized after the objects, all with one
        // sortKey, so list order in the render layers follows this call order.
        categorize(layers, skipIds, r, sortKey);
        int count = pages.size();
        for (int i = 0; i < count; i++) {
            categorize(pages.valueAt(i).nodes, skipIds, r, sortKey);
        }
    }
}
