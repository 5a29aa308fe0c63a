/*
 * Holds the paint settings for a group of Part children and draws them onto an Android Canvas for
 * a ChartSeries. The settings are fill and stroke colors, dash pattern, width, cap and join. draw
 * uses a reset matrix, while drawAnimated derives this.matrix from the parent matrix, the clip
 * flags, the series type id and an optional linked series or rule owner. Both configure the shared
 * Paint through applyPaint, hand this.matrix to every child, record the transformed bounds corners
 * into series.drawBounds and set series.transform when it is unset. bounds is kept as the union of
 * the children's matrix boxes, while copyTrimmed, translate and stretchTo edit child geometry in
 * place.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloning yields a fresh matrix, fresh bounds and cloned children, while the paint fields,
 * including the dashArray reference, are copied as-is by super.clone.
 */
public class Stroke implements Cloneable {
    /**
     * Replaces the stroke or fill color when the series has flag 128 or 2048.
     */
    public static int defaultColor = Color.argb(255, 192, 192, 192);      // #FFC0C0C0
    /**
     * Zero-alpha color used when the series has flag 16384, so the shape paints invisibly while
     * its bounds are still recorded.
     */
    public static int transparentColor = Color.argb(0, 192, 192, 192);   // #00C0C0C0
    public int fillColor;
    public boolean strokeEnabled;
    public int strokeColor;
    /**
     * Dash intervals, multiplied by RenderConfig.maxScale when applied; null draws a solid line.
     * copyFrom, copyTrimmed and clone share the same array rather than copying it.
     */
    public float[] dashArray;
    /**
     * Passed to DashPathEffect without scaling, unlike the intervals.
     */
    public double dashPhase;
    /**
     * Base line width: draw and clean drawAnimated pass it through series.scale, while dirty
     * drawAnimated multiplies it by a parent scale.
     */
    public double strokeWidth;
    public Paint.Cap strokeCap;
    public Paint.Join strokeJoin;
    /**
     * Rewritten by every draw call and handed to the children; because series.transform may be set
     * to this same object, later draws also change what the series sees.
     */
    public Matrix2 matrix;
    /**
     * Union of the children's matrix boxes in untransformed coordinates; drawing maps its corners
     * through matrix.
     */
    public BoundingBox bounds;
    public List<Part> children;
    /**
     * When true, drawAnimated also widens series.tempBounds, which render mode 3 reads for
     * followed series.
     */
    public boolean showBounds;

    /**
     * Defaults are opaque black fill and stroke, width 1, round caps, bevel joins, empty bounds
     * and no children.
     */
    public Stroke() {
        this.fillColor = Color.argb(255, 0, 0, 0);
        this.strokeEnabled = true;
        this.strokeColor = Color.argb(255, 0, 0, 0);
        this.dashArray = null;
        this.strokeWidth = 1.0;
        this.strokeCap = Paint.Cap.ROUND;
        this.strokeJoin = Paint.Join.BEVEL;
        this.matrix = new Matrix2();
        this.bounds = BoundingBox.empty();
        this.children = new ArrayList<>();
        this.showBounds = false;
    }

    /**
     * Runs in four stages: paint setup with scale choice, translation, child drawing and bounds
     * recording. info.dirty selects between two scale strategies, and a followed link or rule
     * owner can replace both scale and translation.
     */
    public void drawAnimated(Canvas canvas, Paint brush, ChartSeries series, ClipRegion clipInfo, Matrix2 parentMatrix, SumCursor info) {
        if (!info.dirty) {
            this.applyPaint(brush, series, series.scale(this.strokeWidth));
            // For an axis the clip does not cover, x falls back to RenderConfig.maxScale and y to
            // RenderConfig.minScale.
            if (!clipInfo.uniform)  // 检查剪切方向，如果uniform=false、比例按照初始的parentMatrix赋值
            {
                this.matrix.scaleX = parentMatrix.scaleX;
                if (!clipInfo.horizontal)
                    this.matrix.scaleX = RenderConfig.maxScale;
                this.matrix.scaleY = parentMatrix.scaleY;
                if (!clipInfo.vertical)
                    this.matrix.scaleY = RenderConfig.minScale;
            } else {
                // Both axes get one value: parent x scale for horizontal only, parent y for
                // vertical only, and 1.0 for neither. Both directions give the smaller parent
                // scale, or baseScale for types 12 and 17, e.g. parent 2 by 1.5 yields 1.5 on both
                // axes.
                double matrixScaleX;
                if (clipInfo.horizontal && !clipInfo.vertical)
                    matrixScaleX = parentMatrix.scaleX;  // 按照初始的parentMatrix的x比例赋值给矩阵
                else if (!clipInfo.horizontal && clipInfo.vertical)
                    matrixScaleX = parentMatrix.scaleY; // 按照初始的parentMatrix的y比例赋值给矩阵
                else if (clipInfo.horizontal && clipInfo.vertical) {
                    if (series.typeId == 12 || series.typeId == 17)    // 类型12和17使用基准比例
                        matrixScaleX = RenderConfig.baseScale;
                    else {
                        matrixScaleX = parentMatrix.scaleX;
                        if (matrixScaleX > parentMatrix.scaleY) {
                            matrixScaleX = parentMatrix.scaleY;
                        }
                    }
                } else
                    matrixScaleX = 1.0;
                this.matrix.scaleY = matrixScaleX;
                this.matrix.scaleX = matrixScaleX;
            }
        } else {
            // 画笔宽度按类型取初始的y比例、x比例或两者中较小的一个
            double typeScale;
            int typeId = series.typeId;
            if (typeId == 5 || typeId == 53 || typeId == 43 || typeId == 42) {
                typeScale = parentMatrix.scaleY;
            } else if (typeId == 11 || typeId == 6) {
                typeScale = parentMatrix.scaleX;
            } else {
                typeScale = parentMatrix.scaleX;
                if (parentMatrix.scaleY < typeScale) {
                    typeScale = parentMatrix.scaleY;
                }
            }
            // Example: strokeWidth 2 with parent scales 3 by 4 and type 7 takes the smaller scale,
            // giving a brush width of 6.
            this.applyPaint(brush, series, this.strokeWidth * typeScale);
            // The dirty path always copies the parent scale, whichever scale was used for the
            // width.
            this.matrix.scaleX = parentMatrix.scaleX;
            this.matrix.scaleY = parentMatrix.scaleY;
        }

        // Flag 2 asks to follow a linked series or rule owner, except for types 12, 26 and 55 in
        // render mode 3.
        boolean followLink = series.hasFlag(2);
        if (followLink && RenderConfig.renderMode == 3
                && (series.typeId == 12 || series.typeId == 26 || series.typeId == 55)) {
            followLink = false;
        }

        // The label lets a follow request with no target leave the block early, keeping the scale
        // set above and whatever translation this.matrix already held.
        resolve:
        if (followLink) {
            // height receives the target's left edge and becomes translateX; baseline receives its
            // vertical center and becomes translateY.
            double height = 0.0;
            double baseline;

            // A linked series takes priority over the rule owner; render mode 3 reads tempBounds
            // or labelBounds instead of drawBounds or dataBounds.
            if (series.link != null && series.link.target != null) {
                ChartSeries otherSeries = series.link.target;
                height = otherSeries.drawBounds.left;
                baseline = otherSeries.drawBounds.centerY();
                if (RenderConfig.renderMode == 3) {
                    height = otherSeries.tempBounds.left;
                    baseline = otherSeries.tempBounds.centerY();
                }
                parentMatrix = otherSeries.transform;
            } else if (series.primaryRule != null && series.primaryRule.owner != null) {
                LayoutGroup item = series.primaryRule.owner;
                height = item.dataBounds.left;
                baseline = item.dataBounds.centerY();
                if (RenderConfig.renderMode == 3) {
                    height = item.labelBounds.left;
                    baseline = item.labelBounds.centerY();
                }

                parentMatrix = item.clip;
            } else {
                // 没有可跟随的对象时保持当前矩阵
                break resolve;
            }

            // The scale chosen earlier is discarded here, so a followed item fully dictates scale
            // and position.
            this.matrix.scaleX = parentMatrix.scaleX;
            this.matrix.scaleY = parentMatrix.scaleY;
            this.matrix.translateX = height;
            this.matrix.translateY = baseline;
        } else if (!info.dirty) {
            this.matrix.translateX = parentMatrix.translateX;
            this.matrix.translateY = parentMatrix.translateY;
            // alignEnd pins the right end at info.total; otherwise the bounds center keeps its
            // parent position. With parent translateX 0 and scaleX 2, own scaleX 1.5 and centerX
            // 100, translateX becomes 50, and 1.5·100+50 = 200 matches the parent's 2·100.
            this.matrix.translateX = clipInfo.alignEnd ? info.total - this.matrix.scaleX * info.scale : parentMatrix.translateX + (parentMatrix.scaleX - this.matrix.scaleX) * this.bounds.centerX();
            this.matrix.translateY = parentMatrix.translateY + (parentMatrix.scaleY - this.matrix.scaleY) * this.bounds.centerY();
        } else {
            // Only this branch copies skew, so the clean and follow paths keep whatever skew a
            // previous call left.
            this.matrix.skewY = parentMatrix.skewY;
            this.matrix.skewX = parentMatrix.skewX;
            this.matrix.translateX = parentMatrix.translateX;
            this.matrix.translateY = parentMatrix.translateY;
        }

        // A null canvas skips painting but still records bounds, so callers can measure without
        // drawing.
        if (canvas != null) {
            int childrenCount = this.children.size();

            for (int childIndex = 0; childIndex < childrenCount; ++childIndex) {
                Part child = this.children.get(childIndex);
                child.draw(canvas, brush, this.matrix);
            }
        }

        // Only the top-left and bottom-right corners are mapped; width and height hold the second
        // corner's x and y, not sizes.
        double clipPosX = this.matrix.transformX(this.bounds.left, this.bounds.top);
        double clipPosY = this.matrix.transformY(this.bounds.left, this.bounds.top);
        double width = this.matrix.transformX(this.bounds.right, this.bounds.bottom);
        double height = this.matrix.transformY(this.bounds.right, this.bounds.bottom);
        series.drawBounds.includePoint(clipPosX, clipPosY);
        series.drawBounds.includePoint(width, height);
        // The first matrix recorded for a series stays; later strokes leave it alone.
        if (series.transform == null) {
            series.transform = this.matrix;
        }

        if (this.showBounds) {
            series.tempBounds.includePoint(clipPosX, clipPosY);
            series.tempBounds.includePoint(width, height);
        }

    }

    /**
     * Copy the current stroke, trimming path.
     */
    public Stroke copyTrimmed(double right) {
        // Only children with order 2 (cast to PolylineShape) are copied. Each becomes a two-point
        // horizontal segment from its first point to x = right, and the source's first point moves
        // to right. Example: first point (10,5) with right 40 gives copy (10,5)-(40,5) and the
        // original now starts at (40,5).
        Stroke newItem = new Stroke();
        newItem.fillColor = this.fillColor;
        newItem.strokeEnabled = this.strokeEnabled;
        newItem.strokeColor = this.strokeColor;
        newItem.dashArray = this.dashArray;
        newItem.dashPhase = this.dashPhase;
        newItem.strokeWidth = this.strokeWidth;
        newItem.strokeCap = this.strokeCap;
        newItem.strokeJoin = this.strokeJoin;
        int childrenCount = this.children.size();

        for (int childIndex = 0; childIndex < childrenCount; ++childIndex) {
            Part child = this.children.get(childIndex);
            if (child.order == 2) {
                PolylineShape compoundshape = (PolylineShape) child;
                PolylineShape shape = new PolylineShape();
                Point2D point = new Point2D();

                // The source polyline must have at least one point.
                Point2D firstPoint  = compoundshape.points.get(0);
                point.x = firstPoint.x;
                point.y = firstPoint.y;
                shape.matrix.includePoint(point.x, point.y);
                shape.points.add(point);


                Point2D newPoint = new Point2D();
                newPoint.x = right;
                newPoint.y = firstPoint.y;
                shape.matrix.includePoint(newPoint.x, newPoint.y);
                shape.points.add(newPoint);

                // Mutates the source point in place, so its box is rebuilt from all points and
                // this.updateBounds runs before returning.
                firstPoint.x = right;
                compoundshape.matrix.reset();
                int currPointCount = compoundshape.points.size();

                for (int pointIndex = 0; pointIndex < currPointCount; ++pointIndex) {
                    point = compoundshape.points.get(pointIndex);
                    compoundshape.matrix.includePoint(point.x, point.y);
                }

                // The copy's bounds cover only the new segments; other children are not carried
                // over.
                newItem.bounds.includeBox(shape.matrix);
                newItem.children.add(shape);
            }
        }

        this.updateBounds();
        return newItem;
    }

    /**
     * Shifts every child and the bounds horizontally only; top and bottom stay as they are.
     */
    public void translate(double value) {
        int childrenCount = this.children.size();

        for (int childIndex = 0; childIndex < childrenCount; ++childIndex) {
            Part child = this.children.get(childIndex);
            child.translate(value);
        }

        this.bounds.left += value;
        this.bounds.right += value;
    }

    /**
     * Configures the shared brush, with later steps overriding the color. Flag 8 applies
     * series.order as the color unless flag 2048 or 16384 is set, and a type id in
     * ChartConfig.activeIndexes forces full transparency over everything.
     */
    private void applyPaint(Paint brush, ChartSeries series, double scale) {
        int finalColor;


        // Dash, width, cap and join are only set when stroking, so a fill-only stroke leaves the
        // brush with values from the previous user.
        if (this.strokeEnabled) {
            brush.setStyle(Paint.Style.FILL_AND_STROKE);
            if (series.hasFlag(16384)) {
                brush.setColor(transparentColor);
            } else {
                finalColor = this.strokeColor;
                if (series.hasFlag(128) || series.hasFlag(2048)) {
                    finalColor = defaultColor;
                }

                brush.setColor(finalColor);
            }

            if (this.dashArray != null) {
                float[] dashes = new float[this.dashArray.length];

                for (int dashIndex = 0; dashIndex < this.dashArray.length; ++dashIndex) {
                    // Example: intervals {4, 2} with maxScale 2 become {8, 4}.
                    dashes[dashIndex] = (float) (this.dashArray[dashIndex] * RenderConfig.maxScale);
                }
                DashPathEffect dashEffect = new DashPathEffect(dashes, (float) this.dashPhase);
                brush.setPathEffect(dashEffect);
            } else {
                // Clearing is needed because the brush is shared and would otherwise keep an
                // earlier stroke's dashes.
                brush.setPathEffect(null);
            }

            brush.setStrokeWidth((float) scale);
            brush.setStrokeCap(this.strokeCap);
            brush.setStrokeJoin(this.strokeJoin);
        } else {
            brush.setStyle(Paint.Style.FILL);
            if (series.hasFlag(16384)) {
                brush.setColor(transparentColor);
            } else {
                if (series.hasFlag(128) || series.hasFlag(2048)) {
                    finalColor = defaultColor;
                    brush.setColor(finalColor);
                } else {
                    brush.setColor(this.fillColor);
                    // Type 12 series whose index is flagged in ChartConfig.flags get the accent
                    // color; index -1 skips the lookup.
                    if (ChartConfig.enabled && series.typeId == 12) {
                        int index = series.getSeriesIndex();
                        if (index != -1 && ChartConfig.flags[index]) {
                            finalColor = ChartConfig.accentColor;
                            brush.setColor(finalColor);
                        }
                    }
                }
            }
        }

        if (!series.hasFlag(2048) && !series.hasFlag(16384) && series.hasFlag(8)) {
            // series.order is applied directly as an ARGB color int.
            brush.setColor(series.order);
        }

        // 设置颜色为透明
        if (ChartConfig.activeIndexes.size() > 0 && ChartConfig.activeIndexes.contains(series.typeId)) {
            brush.setColor(Color.argb(0, 0, 0, 0));
        }



    }

    /**
     * Stretches all PathShape children horizontally by the factor that makes the widest span start
     * to end, and shifts y by offset. With extendWideLines, narrower paths are then snapped to
     * nearby rectAnchors or aligned to an edge.
     */
    public void stretchTo(double start, double end, boolean extendWideLines, List<Double> rectAnchors, double offset) {
        List<PathShape> pathShapes = new ArrayList<>();
        int maxWidth = 0;
        double maxWidthRatio = 0.0;
        int childrenCount = this.children.size();

        PathShape mostWidePath = null;
        // 1.找出最大的宽度和对应的路径
        for(int childIndex = 0; childIndex < childrenCount; ++childIndex) {
            Part part = this.children.get(childIndex);
            if (part instanceof PathShape) {
                PathShape path = (PathShape) part;
                // 1.找到最大的宽度
                double pathWidth = path.matrix.width();
                // Strict comparison keeps the first of equally wide paths; maxWidth holds the
                // truncated width used later to recognise the widest.
                if (pathWidth > maxWidthRatio) {
                    maxWidth = (int) pathWidth;
                    maxWidthRatio = pathWidth;
                    mostWidePath = path;
                }
                // 2.遍历所有children进来,存入新容器
                pathShapes.add(path);
            }
        }

        // 总长 / 最大宽度 = 单位长度
        double width = (end - start) / maxWidthRatio;
        // 找到left
        double left = mostWidePath.matrix.left;
        int pathCount = pathShapes.size();

        for(int currentChild = 0; currentChild < pathCount; ++currentChild) {
           PathShape path = pathShapes.get(currentChild);
           double childWidth = path.matrix.width();
           int width2 = (int)childWidth;

           // The box is rebuilt from the moved points, so it must be cleared first.
           path.matrix.reset();

           int pointCount = path.commands.size();
           // 遍历路径每个点
           for(int pointIndex = 0; pointIndex < pointCount; ++pointIndex) {
               PathCommand command = path.commands.get(pointIndex);

               int cnt = 1;
               // Type 2 commands carry three points; all others carry one.
               if (command.type == 2) {
                   cnt = 3;
               }

               for(int j = 0; j < cnt; ++j) {
                   // 1.取出原始点，2.依据单位长度进行计算,3.更新新的点到PATH
                   double x = command.points[j].x;
                   double y = command.points[j].y;

                   // 新x = 单位长度 * (当前x - 最左边的x) + 起始位置
                   x = width * (x - left) + start;
                   y = y + offset;
                   command.points[j].x = x;
                   command.points[j].y = y;
                   path.matrix.includePoint(x, y);
               }
           }

           // childWidth was measured before stretching, so the test compares original truncated
           // widths.
           if (width2 != maxWidth && extendWideLines) {
               // 有锚点时将端点吸附到附近的锚点
               if (rectAnchors != null && rectAnchors.size() > 0) {
                   // Only the first point of each non-type-2 command is considered; the box is
                   // rebuilt from just these points.
                   path.matrix.reset();
                   List<Point2D> pa = new ArrayList<>();
                   int commandCount = path.commands.size();

                   for(int liner = 0; liner < commandCount; ++liner) {
                       PathCommand cmd = path.commands.get(liner);
                       if (cmd.type != 2) {
                           pa.add(cmd.points[0]);
                       }
                   }

                   int paCount = pa.size();
                   double aw1 = -1.0;
                   double ah1 = -1.0;

                   // Picks two distinct x values with -1 as unset; aw1 ends as the smallest. With
                   // x values 5, 9, 3 this gives aw1 3 and ah1 5.
                   for(int paIndex = 0; paIndex < paCount; ++paIndex) {
                       double pw = pa.get(paIndex).x;
                       if (pw != aw1 && pw != ah1) {
                           if (aw1 == -1.0) {
                               aw1 = pw;
                           } else if (pw < aw1) {
                               ah1 = aw1;
                               aw1 = pw;
                           } else {
                               ah1 = pw;
                           }
                       }
                   }

                   double aw2 = -1.0;
                   double ah2 = -1.0;

                   // Takes the smallest y seen at aw1 and at ah1; v is the slope between those two
                   // points.
                   for(int paIndex = 0; paIndex < paCount; ++paIndex) {
                       Point2D p = pa.get(paIndex);
                       double h = p.y;
                       double w = p.x;
                       if (w == aw1) {
                           if (aw2 == -1.0 || h < aw2) {
                               aw2 = h;
                           }
                       } else if (w == ah1 && (ah2 == -1.0 || h < ah2)) {
                           ah2 = h;
                       }
                   }

                   double v = (aw2 - ah2) / (aw1 - ah1);

                   for(int paIndex = 0; paIndex < paCount; ++paIndex) {
                       Point2D p = pa.get(paIndex);
                       double w = p.x;
                       double h = p.y;
                       // Points within 1 unit of start or end stay put; otherwise the first anchor
                       // closer than 30 is used.
                       if (w - start > 1.0 && end - w > 1.0) {
                           int iAnchor = -1;
                           int anchorCount = rectAnchors.size();

                           for(int anchorIndex = 0; anchorIndex < anchorCount; ++anchorIndex) {
                               Double anchor = rectAnchors.get(anchorIndex);
                               if (w > anchor.doubleValue() - 30.0 && w < anchor.doubleValue() + 30.0) {
                                   iAnchor = anchorIndex;
                                   break;
                               }
                           }

                           if (iAnchor != -1) {
                               Double anchor = rectAnchors.get(iAnchor);
                               if (w == aw1) {
                                   // Moving x to the anchor and y by slope times the shift keeps
                                   // the point on the line; e.g. aw1 100, anchor 110, v 0.5 adds
                                   // 5.
                                   h += (anchor.doubleValue() - aw1) * v;
                               } else if (w == ah1) {
                                   h += (anchor.doubleValue() - ah1) * v;
                               }

                               w = anchor.doubleValue();
                           }
                       }

                       p.x = w;
                       p.y = h;
                       path.matrix.includePoint(w, h);
                   }
               } else {
                   // Without anchors, only paths wider than baseScale·42 are aligned.
                   double w1 = RenderConfig.baseScale * 42.0;
                   if (childWidth > w1) {
                       // 是否有点贴着起点
                       boolean isFirst = false;
                       // 1:贴着终点，加上2:贴着起点
                       int edgeMatch = 0;
                       int commandCount = path.commands.size();

                       for(int liner = 0; liner < commandCount; ++liner) {
                           PathCommand cmd = path.commands.get(liner);
                           int cnt = 1;
                           if (cmd.type == 2) {
                               cnt = 3;
                           }

                           for(int j = 0; j < cnt; ++j) {
                               double distance = cmd.points[j].x - start;
                               if (distance < 0.0) {
                                   distance = -distance;
                               }

                               // An x within 0.1 of start or end counts as touching that edge.
                               if (distance < 0.1) {
                                   isFirst = true;
                               }

                               distance = cmd.points[j].x - end;
                               if (distance < 0.0) {
                                   distance = -distance;
                               }
                               
                               if (distance < 0.1) {
                                   edgeMatch = 1;
                               }
                           }
                       }

                       if (isFirst) {
                           edgeMatch += 2;
                       }

                       // 1 means only the end is touched and 2 only the start; 3, touching both,
                       // and 0 leave the path unchanged.
                       if (edgeMatch == 1) {
                           path.alignPoints(end - w1, start, end);
                       } else if (edgeMatch == 2) {
                            path.alignPoints(w1 + start, start, end);
                       }
                   }
               }
           }
        }

        // Child boxes changed above, so bounds must be rebuilt from them.
        this.updateBounds();
    }

    /**
     * Recomputes bounds from scratch, unlike addChild, which can only grow it.
     */
    private void updateBounds() {
        this.bounds.reset();
        int clip = this.children.size();

        for(int index = 0; index < clip; ++index) {
            Part currNode = this.children.get(index);
            this.bounds.includeBox(currNode.matrix);
        }

    }

    /**
     * Unlike drawAnimated, this resets scale to 1 and translation and skew to 0, and never writes
     * tempBounds.
     */
    public void draw(Canvas canvas, Paint brush, ChartSeries series) {
        this.applyPaint(brush, series, series.scale(this.strokeWidth));

        this.matrix.scaleX = 1.0;
        this.matrix.scaleY = 1.0;
        this.matrix.translateX = 0.0;
        this.matrix.translateY = 0.0;
        this.matrix.skewX = 0.0;
        this.matrix.skewY = 0.0;
        if (canvas != null) {
            int childrenCount = this.children.size();

            for(int childIndex = 0; childIndex < childrenCount; ++childIndex) {
                Part child = this.children.get(childIndex);
                child.draw(canvas, brush, this.matrix);
            }
        }

        double clipPosX = this.matrix.transformX(this.bounds.left, this.bounds.top);
        double clipPosY = this.matrix.transformY(this.bounds.left, this.bounds.top);
        double width = this.matrix.transformX(this.bounds.right, this.bounds.bottom);
        double height = this.matrix.transformY(this.bounds.right, this.bounds.bottom);

        // 将绘制的位置记录到series

        series.drawBounds.includePoint(clipPosX, clipPosY);
        series.drawBounds.includePoint(width, height);
        if (series.transform == null)
            series.transform = this.matrix;
    }

    /**
     * Copies paint fields only; children, bounds and matrix stay as they were, and dashArray is
     * shared.
     */
    public void copyFrom(Stroke stroke) {
        this.fillColor = stroke.fillColor;
        this.strokeEnabled = stroke.strokeEnabled;
        this.strokeColor = stroke.strokeColor;
        this.dashArray = stroke.dashArray;
        this.dashPhase = stroke.dashPhase;
        this.strokeWidth = stroke.strokeWidth;
        this.strokeCap = stroke.strokeCap;
        this.strokeJoin = stroke.strokeJoin;
    }

    /**
     * Bounds only grow here; removing or editing children requires updateBounds.
     */
    public void addChild(Part node) {
        this.bounds.includeBox(node.matrix);
        this.children.add(node);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The new matrix is not copied from this one, and addChild rebuilds bounds from the cloned
        // children.
        Stroke stroke = (Stroke)super.clone();
        stroke.matrix = new Matrix2();
        stroke.bounds = BoundingBox.empty();
        stroke.children = new ArrayList<>();
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            Part node = this.children.get(i);
            stroke.addChild((Part)node.clone());
        }

        return stroke;
    }
}
