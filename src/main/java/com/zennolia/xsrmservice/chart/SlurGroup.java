/*
 * Builds and draws a curve group anchored at two layout slots, primaryRule and secondaryRule, in
 * one of two ways chosen by RenderConfig.renderMode. In mode 3, segments are computed once from
 * the scene's primary nodes that lie between the two anchors and share stem flag and depth group,
 * then drawn through drawAnimated. Otherwise a clone of this series is transformed, stretched
 * between the screen positions of the two anchor owners and cached. The cache is rebuilt when its
 * flag 128 differs from this series, and the base draw is used when the anchors are incomplete or
 * the host is dirty.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class SlurGroup extends ChartSeries {    
    /**
     * Built by computeSlurs; stays null until a call collects at least two items.
     */
    public List<Stroke> segments;         
    
    /**
     * Transformed and stretched clone drawn outside mode 3; rebuilt only when missing or when its
     * flag 128 differs from this series.
     */
    private SlurGroup cachedCopy = null;
    
    public SlurGroup(int type) {
        super(type, 25);                   
    }    

    /**
     * Returns false when an anchor, its owner or its first node is missing, or when the two ends
     * fall in different depth groups. It returns true otherwise, even when too few items were
     * found to build anything.
     */
    protected boolean computeSlurs(RenderLayers scene) {                                        
        LayoutSlot primary = primaryRule;
        if (primary == null || primary.owner == null) return false;
        LayoutSlot secondary = secondaryRule;
        if (secondary == null || secondary.owner == null) return false;
                                    
        ChartSeries left = primary.owner.firstNode();
        ChartSeries right = secondary.owner.firstNode();     
       
        if (left == null || right == null) return false;
                                                        
        // Depth groups use integer division by 4, so depths 5 and 7 share group 1 while 3 and 4 do
        // not.
        if (left.depth / 4 != right.depth / 4)  
            return false;         
        
        bounds = new BoundingBox();
        bounds.reset();                
        
        int r1 = left.rank;
        int r2 = right.rank;        
        int groups = left.depth / 4;        
        boolean stemUp = left.hasFlag(1024);
        
        // Collect the items between both ends with the same stem flag and depth group
        ArrayList<DataSeries> items = new ArrayList<>();
        int total = scene.primaryNodes.size();
        for (int i = 0; i < total; i++) {
            DataSeries item = (DataSeries)scene.primaryNodes.get(i);
            // Stopping at the first rank past r2 relies on primaryNodes being ordered by rank.
            if (item.rank > r2)
                break;

            if (item.hasFlag(1024) == stemUp && item.depth / 4 == groups) {
                NoteHead note = item.axis;
                // Only items without a NoteHead or with pitch 0 qualify.
                if (note == null || note.pitch == 0) {
                    int rank = item.rank;
                    if (rank >= r1 && rank <= r2)
                        items.add(item);
                }
            }
        }

        // With one item or none, segments is left as it was, so a null list makes the next mode-3
        // draw try again.
        if (items.size() <= 1) return true;              
        
        segments = new ArrayList<>();        
        Stroke shapes = buildBands(items, scene);
                
        DataSeries first = items.get(0);
                
        if (first.hasFlag(1024)) {
            BoundingBox limit = new BoundingBox();
            limit.reset();
            scene.fillBounds(first.sortKey, first.depth, limit);
            
            // A quarter of the distance from the limit's center to its bottom; for example, center
            // 40 and bottom 60 give 5.
            double gap = (limit.bottom - limit.centerY()) / 4;                        
            // The start x is the horizontal center of the band bounds.
            double y1 = shapes.bounds.centerX();                        
            double deepest = RenderLayers.maxDepth(items);
            // Takes deepest when it exceeds the band bottom, else the bottom. With bottom 100,
            // deepest 110 and gap 5, the curve starts at y 115 and ends at 120.
            double y3 = !(deepest > shapes.bounds.bottom) ? shapes.bounds.bottom : deepest;
            double yo = y3 + gap;             
            
            Point2D start = new Point2D(y1, yo);
            Point2D end = new Point2D(shapes.bounds.right, yo + gap);
            shapes.addChild(buildCurve(start, end, false, first.origin));
        }
        
        bounds.includeBox(shapes.bounds);
        segments.add(shapes);
        
        return true;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 transform, SumCursor host, RenderLayers scene) {   
        if (RenderConfig.renderMode == 3) {
            drawBounds.reset();
            tempBounds.reset();
            this.transform = null;        
            // Only computes when no segments exist yet, so a built list is reused on later draws.
            boolean computed = (segments == null) ? computeSlurs(scene) : true;
            
            if (segments != null) {
                int count = segments.size();
                int i;
                
                for (i = 0; i < count; i++) {
                    Stroke stroke = segments.get(i);      
                    stroke.drawAnimated(canvas, paint, this, style, transform, host);                  
                }                                    
            }

            // A failed computation leaves segments null so the next draw retries.
            if (!computed)
                segments = null;                
        }
        else {
            drawBounds.reset();
            tempBounds.reset();
            
            this.transform = null;             
        
            if (!host.dirty && primaryRule != null && primaryRule.owner != null && secondaryRule != null && secondaryRule.owner != null) { 
                if (primaryRule.owner.dataBounds.isSet() && secondaryRule.owner.dataBounds.isSet()) {              
                    rebuild: {
                        if (cachedCopy == null || cachedCopy.hasFlag(128) != hasFlag(128)) {
                            try {
                                cachedCopy = (SlurGroup)clone(); 
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // On clone failure the labeled block is left, so an existing copy
                                // is still drawn; without one, the base draw runs.
                                break rebuild;
                            }

                            cachedCopy.transform(transform);
                             
                            // Each edge's offset from its anchor owner's center, plus that owner's
                            // shift, is scaled and added to the owner's data center to give the
                            // screen x values el and er.
                            double r1 = bounds.left - primaryRule.owner.bounds.centerX() + primaryRule.owner.shift;
                            double r2 = bounds.right - secondaryRule.owner.bounds.centerX() + secondaryRule.owner.shift;                                         
                            double el = primaryRule.owner.clip.scaleX * r1;
                            double er = primaryRule.owner.clip.scaleX * r2;
        
                            el += primaryRule.owner.dataBounds.centerX();
                            er += secondaryRule.owner.dataBounds.centerX();                                                               
                                 
                            // Swapped so el is never to the right of er, whichever anchor lies on
                            // the left.
                            if (er < el) {
                                double temp = el;
                                el = er;
                                er = temp;
                            }  
        
                            int notes = 0;
                            boolean clusterMode = false;
                            // Both anchor owners must be SplitLayout instances; any other type
                            // throws a ClassCastException here.
                            SplitLayout split1 = (SplitLayout)primaryRule.owner;
                            SplitLayout split2 = (SplitLayout)secondaryRule.owner;                 
                            Stroke stroke = layers.get(0);                                                          // Shape is first layer            
        
                            // Cluster mode starts when the shape children of layer 0 disagree on
                            // truncated width. The first nonzero width is the reference, and any
                            // later different width ends the scan: 12, 12, 15 switches it on,
                            // while 12.7 and 12.2 both count as 12.
                            int count = stroke.children.size();
                            for (int i = 0; i < count; i++) {
                                Part small = stroke.children.get(i);                                                
                                if (small instanceof PathShape) {
                                    PathShape curve2 = (PathShape)small;
                                    int numNote = (int)curve2.matrix.width();
                                    if (numNote > notes) {
                                        if (notes == 0) notes = numNote;
                                        else { clusterMode = true; break; }                                          
                                    }
                                    else if (numNote < notes && notes != 0) {
                                        clusterMode = true;
                                        break;
                                    }
                                }
                            }
        
                            ArrayList<Double> gaps = null;
        
                            if (clusterMode) {
                                List<ChartSeries> list = scene.layeredNodes.get(host.lastIndex);
                                if (list != null) {
                                    int activeDepth = cachedCopy.depth;
                                    ChartSeries left = split1.head;
                                    ChartSeries right = split2.head;          
                                    
                                    gaps = new ArrayList<>();  
                                    int nodes = list.size();
        
                                    // Gaps are the center x of nodes in the host's last-index
                                    // layer that are neither head, share the copy's depth and lie
                                    // strictly between el and er.
                                    for (int i = 0; i < nodes; i++) {
                                        ChartSeries item = list.get(i);
        
                                        if (item.id != left.id && item.id != right.id && item.depth == activeDepth) {
                                            double nx = item.drawBounds.centerX();
                                            if (nx > el && nx < er) {
                                                gaps.add(nx);
                                            }                                    
                                        }
                                    }                                              
                                }
                                else {
                                    String message = "stemList is null " + "svgScoreLocals.m_MeasureIndex: " + host.lastIndex;
                                }
                            }                                                                                                 
        
                            boolean cloneNeeded = false;
        
                            boolean up1 = split1.head.hasFlag(1);
                            boolean up2 = split2.head.hasFlag(1);
                            double prism = 0;
        
                            // Only when both heads agree on flag 1 and pivotRatio is positive.
                            if (up1 == up2 && RenderConfig.pivotRatio > 0)
                                cloneNeeded = true;
            
                            if (cloneNeeded) {
                                stroke = layers.get(0);                                                          // Shape is first layer            
                                    
                                count = stroke.children.size();
                                double roughY = 0;                            
                                PathShape line = null;
        
                                // The last shape child with positive width is kept as the
                                // reference line.
                                for (int i = 0; i < count; i++) {
                                    Part small = stroke.children.get(i);
        
                                    if (small instanceof PathShape) {
                                        PathShape short2 = (PathShape)small;            
                                        if (short2.matrix.width() > 0)
                                            line = short2;
                                    }
                                }                       
                                
                                if (line != null) {
                                PathCommand command1 = line.commands.get(0);
                                Point2D point1 = command1.points[0];
                                
                                double x1 = point1.x;
                                double y1 = point1.y;                        
        
                                // Scans commands from the second up to the one before last for the
                                // first whose first point shares x with the starting point; roughY
                                // stays 0 if none does.
                                for (int i = 1; i < line.commands.size() - 1; i++) {
                                    PathCommand command2 = line.commands.get(i);
                                    Point2D point2 = command2.points[0];
                                    
                                    double x2 = point2.x;
                                    
                                    if (x2 == x1) {
                                        roughY = point2.y - y1;
                                        break;
                                    }
                                }                    
                                double dx = (roughY < 0) ? -roughY : roughY;                
                                // For example, roughY -10 and pivotRatio 0.2 give 4, negated when
                                // the left head lacks flag 1.
                                prism = dx * (0.6 - RenderConfig.pivotRatio);
                                }
                                
                                if (!split1.head.hasFlag(1))
                                    prism = -prism;                
                            }
                                                               
                            ChartSeries instance = cachedCopy;
                          
                            count = instance.layers.size();
                            // Every layer of the copy is stretched between el and er with the same
                            // cluster flag, gap list and prism offset, and then the copy's bounds
                            // are refreshed.
                            for (int i = 0; i < count; i++)
                                instance.layers.get(i).stretchTo(el, er, clusterMode, gaps, prism);     
                                
                            cachedCopy.updateBounds();
                        }
                    }

                    if (cachedCopy != null) {
                        // The cached copy is drawn with flag 128 synced to this series, and the
                        // base draw is skipped.
                        cachedCopy.setFlag(hasFlag(128), 128);                 
                        cachedCopy.draw(canvas, paint);                 
                        return;
                    }
                }                                    
            }
    
            super.draw(canvas, paint, transform, host, scene); 
        }
    }  
}
