/*
 * A type-55 node that in render mode 3 draws one copy of path 8 to the right of the ScaledNode it
 * links to, built once from that node's saved matrix and area. In mode 3 it draws nothing when
 * that node's scale is 2 or more; other modes use ChartSeries drawing.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * 类型55的节点，在模式3下于所关联缩放节点的右侧绘制一个符号。
 */
public class OverlaySeries extends ChartSeries {

    /**
     * 按需生成的绘制笔划。
     */
    public List<Stroke> shapes;

    public OverlaySeries(int order) {
        super(order, 55);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 parentMatrix, SumCursor host, RenderLayers layers) {
        boolean valid = true;
        ChartSeries r;
        // Skipping applies only in mode 3, when the link target is a ScaledNode with scale of 2 or
        // more.
        if (RenderConfig.renderMode == 3 && this.link != null) {
            r = this.link.target;
            if (r != null)
                if (r instanceof ScaledNode)
                    if (((ScaledNode) r).scale >= 2)
                        valid = false;
        }
        if (valid) {
            if (RenderConfig.renderMode == 3) {
                drawBounds.reset();
                tempBounds.reset();
                transform = null;
                if (shapes == null) {
                    // The link target must be a ScaledNode whose transform2 and area are already
                    // set.
                    ScaledNode owner = (ScaledNode) this.link.target;
                    BoundingBox bounds = new BoundingBox();
                    bounds.reset();
                    layers.fillBounds(owner.sortKey, owner.depth, bounds);
                    // Same unit as the DataSeries pitchOffset: a box from 0 to 80 gives 10.
                    double dy = bounds.bottom - bounds.centerY();
                    dy /= 4.0;
                    this.bounds = new BoundingBox();
                    this.bounds.reset();
                    shapes = new ArrayList<>();
                    Stroke stroke = new Stroke();
                    stroke.copyFrom(this.layers.get(0));
                    PathShape source = new PathShape();
                    Matrix2 matrixGroup = new Matrix2(owner.transform2);
                    // The owner's matrix is scaled by 1.2 and moved dy right of the owner's area,
                    // halfway between its bottom and center.
                    matrixGroup.scaleX *= 1.2;
                    matrixGroup.scaleY *= 1.2;
                    matrixGroup.translateX = owner.area.right + 1.0 * dy;
                    matrixGroup.translateY = (owner.area.bottom + owner.area.centerY()) / 2.0;
                    PathShape.appendTransformed(source, ScoreStats.bars.get(8).path, matrixGroup);
                    stroke.bounds.includeBox(source.matrix);
                    stroke.children.add(source);
                    this.bounds.includeBox(stroke.bounds);
                    shapes.add(stroke);
                }
                // shapes is built once and reused on later draws.
                if (shapes != null) {
                    int count = shapes.size();
                    for (int i = 0; i < count; i++)
                        shapes.get(i).drawAnimated(canvas, paint, this, style, parentMatrix, host);
                }
            } else
                super.draw(canvas, paint, parentMatrix, host, layers);
        }
    }
}
