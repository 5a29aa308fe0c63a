/*
 * Base for nodes that carry a scale factor, a symbol area, cached strokes and matrices used during
 * layout.
 */
package com.zennolia.xsrmservice.chart;

import java.util.List;

/**
 * 带缩放因子与自有绘制笔划的节点。
 */
public class ScaledNode extends ChartSeries {
    public BoundingBox area;

    public double scale;

    /**
     * 绘制用的笔划。
     */
    public List<Stroke> children;

    public Matrix2 origin;

    public Matrix2 transform2;

    protected ScaledNode(int order, int type) {
        super(order, type);
    }
}
