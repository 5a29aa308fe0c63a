/*
 * A series that joins its primary and secondary rule endpoints with a curve, using its ordered
 * children as the middle pieces. In render mode 3 it builds Stroke results from the rules and
 * keeps them until a build fails. Index 0 anchors on the owner groups' first nodes and index 1 on
 * the rule nodes' areas. In other modes, a dirty staff row lets each child draw itself. Otherwise
 * the curve is re-anchored to the owner groups' data bounds, either by moving the single child's
 * path ends or by building a new closed outline between the first and last child.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GroupElement extends ChartSeries
{
	/**
	 * Order matters: the group's start point comes from the last child and its end point from the
	 * first.
	 */
	public List<ChartSeries> children= new ArrayList<ChartSeries>();
	public List<Stroke> results;
	
	protected ChildOrderComparator sorter= new ChildOrderComparator();

	public GroupElement(int id)
	{
		super(id, 77);
	}

	public void addChild(ChartSeries child)
	{
		children.add(child);
	}

	@Override
	public Point2D getStartPoint()
	{
		// Fails with an index error when children is empty; getEndPoint behaves the same way.
		ChartSeries child= children.get(children.size() - 1);
		return child.getStartPoint();
	}

	@Override
	public Point2D getEndPoint()
	{
		ChartSeries child= children.get(0);
		return child.getEndPoint();
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Matrix2 matrix, SumCursor staffRow, RenderLayers members)
	{
		if(RenderConfig.renderMode == 3)
		{
			drawBounds.reset();
			tempBounds.reset();
			this.transform= null;
			
			DataSeries left, right;
			// Cached results mean an earlier frame finished building, so every branch below is
			// skipped.
			boolean complete= (results != null);
			// Both rules must use the same index: 0 anchors on the owners' first nodes, 1 on the
			// rules' own nodes.
			if(!complete && primaryRule != null && secondaryRule != null && primaryRule.index == secondaryRule.index)
			{
				if(primaryRule.index == 0)
				{
					LayoutGroup group= primaryRule.owner;
					if(group != null && secondaryRule.owner != null)
					{
						 left= (DataSeries)group.firstNode();
						 right= (DataSeries)secondaryRule.owner.firstNode();
						if(left.hasFlag(1024) || right.hasFlag(1024))//任一端带此标记时不生成连线
						{
							// An empty results list counts as complete, so later frames draw
							// nothing and never rebuild.
							complete= true;
							results= new ArrayList<Stroke>();
						}
					}
				}

				if(!complete && primaryRule.index == 1)
				{
					left= (DataSeries)primaryRule.node;
					right= (DataSeries)secondaryRule.node;
					if(left != null && right != null)
					{
						if(left.hasFlag(1024) || right.hasFlag(1024))
						{
							complete= true;
							results= new ArrayList<Stroke>();
						}
					}
				}

				// The index-1 builder below is this test's else branch; with no children neither
				// builds anything, and the next frame tries again.
				if(!complete && primaryRule.index == 0 && primaryRule.owner != null && secondaryRule.owner != null)
				{
					int count= children.size();
					if(count == 1)
					{
						results= new ArrayList<Stroke>();
						Stroke result= new Stroke();
						// The new stroke takes its paint settings from the single child's first
						// layer.
						Stroke sample= children.get(0).layers.get(0);
						result.copyFrom(sample);
						//
						left= (DataSeries)primaryRule.owner.firstNode();
						Point2D a= members.createInfo(left);
						right= (DataSeries)secondaryRule.owner.firstNode();
						Point2D b= members.createInfo(right);
						BoundingBox padding= new BoundingBox();
						padding.reset();
						members.fillBounds(left.sortKey, left.depth, padding);
						// Both ends are raised by a quarter of the padding's centre-to-bottom
						// distance: bottom 40 with centre 20 lifts them by 5 units.
						double height= (padding.bottom - padding.centerY())/4;
						a.y -= height;
						b.y -= height;
						
						// If no curve comes back, results stays empty with complete false, so it
						// is reset to null at the end and rebuilt next frame.
						Part arc= this.buildCurve(a, b, true, left.origin);
						if(arc != null)
						{
							result.bounds.includeBox(arc.matrix);
							result.children.add(arc);
							results.add(result);
							complete= true;
						}
					}
					else if(count > 1)//首段到第一个子节点，末段从最后一个子节点出发
					{
						results= new ArrayList<Stroke>();
						Stroke stroke= new Stroke();
						ChartSeries head= children.get(0);
						Stroke sample= head.layers.get(0);
						stroke.copyFrom(sample);
						
						//
						left= (DataSeries)primaryRule.owner.firstNode();
						Point2D a= members.createInfo(left);
						// The first segment ends at the head child's start point, levelled to the
						// raised start height.
						Point2D b= head.getStartPoint();
						BoundingBox padding= new BoundingBox();
						padding.reset();
						members.fillBounds(left.sortKey, left.depth, padding);
						double height= (padding.bottom - padding.centerY())/4;
						a.y -= height;
						b.y = a.y;
						
						Part arc= this.buildCurve(a, b, true, left.origin);
						if(arc != null)
						{
							stroke.bounds.includeBox(arc.matrix);
							stroke.children.add(arc);
							
							//
							a= children.get(children.size() - 1).getEndPoint();
							right= (DataSeries)secondaryRule.owner.firstNode();
							b= members.createInfo(right);
							b.y -= height;
							a.y = b.y;
							// Left's origin is moved to the segment start, so the second curve is
							// placed from the last child rather than from left.
							Matrix2 temp= new Matrix2(left.origin);
							temp.translateX= a.x;
							temp.translateY= a.y;

							arc= this.buildCurve(a, b, true, temp);
							if(arc != null)
							{
								stroke.bounds.includeBox(arc.matrix);
								stroke.children.add(arc);
									
								results.add(stroke);
								complete= true;
							}
						}
					}
				}
				else if(!complete && primaryRule.index == 1 && primaryRule.node != null && secondaryRule.node != null)
				{
					int count= children.size();
					if(count == 1)
					{
						results= new ArrayList<Stroke>();
						Stroke result= new Stroke();
						Stroke sample= children.get(0).layers.get(0);
						result.copyFrom(sample);
						//
						left= (DataSeries)primaryRule.node;
						// Index 1 anchors horizontally, from the top-right corner of the left
						// node's area to the top-left corner of the right node's area.
						BoundingBox range= left.area;
						Point2D a= new Point2D();
						members.getClass();
						a.x= range.right;
						a.y= range.top;
						right= (DataSeries)secondaryRule.node;
						Point2D b= new Point2D();
						range= right.area;
						b.x= range.left;
						b.y= range.top;
						
						BoundingBox padding= new BoundingBox();
						padding.reset();
						members.fillBounds(left.sortKey, left.depth, padding);
						// The same quarter distance now pushes the ends apart horizontally: a
						// moves right and b moves left by it.
						double width= (padding.bottom - padding.centerY())/4;
						a.x += width;
						b.x -= width;
						
						Part arc= this.buildCurve(a, b, true, left.origin);
						if(arc != null)
						{
							result.bounds.includeBox(arc.matrix);
							result.children.add(arc);
							results.add(result);
							complete= true;
						}
					}
					else if(count > 1)
					{
						results= new ArrayList<Stroke>();
						Stroke stroke= new Stroke();
						ChartSeries head= children.get(0);
						Stroke sample= head.layers.get(0);
						stroke.copyFrom(sample);
						//
						left= (DataSeries)primaryRule.node;
						BoundingBox range= left.area;
						Point2D a= new Point2D();
						members.getClass();
						a.x= range.right;
						a.y= range.top;
						Point2D b= head.getStartPoint();
						
						BoundingBox padding= new BoundingBox();
						padding.reset();
						members.fillBounds(left.sortKey, left.depth, padding);
						double width= (padding.bottom - padding.centerY())/4;
						a.x += width;
						// The first segment stays at the height of the left area's top.
						b.y= a.y;
						
						Part arc= this.buildCurve(a, b, true, left.origin);
						if(arc != null)
						{
							stroke.bounds.includeBox(arc.matrix);
							stroke.children.add(arc);
							//
							a= children.get(children.size() - 1).getEndPoint();
							right= (DataSeries)secondaryRule.node;
							b= new Point2D();
							range= right.area;
							b.x= range.left;
							b.y= range.top;

							// The right end reuses the offset measured from the left node's
							// padding.
							b.x -= width;
							a.y= b.y;
							Matrix2 transform2= new Matrix2(left.origin);
							transform2.translateX= a.x;
							transform2.translateY= a.y;
							  
							arc= this.buildCurve(a, b, true, transform2);
							if(arc != null)
							{
								stroke.bounds.includeBox(arc.matrix);
								stroke.children.add(arc);
								
								results.add(stroke);
								complete= true;
							}
						}
					}
				}
			}

			// Only finished strokes are ever added, so a failed build draws nothing.
			if(results != null)
			{
				int count= results.size();
				for(int i= 0; i < count; i++)
					results.get(i).drawAnimated(canvas, paint, this, style, matrix, staffRow);
			}

			// Resetting to null makes the next mode-3 frame rebuild from scratch.
			if(!complete)
				this.results= null;

			return;
		}

		int scount= children.size();
		if(scount == 0)
			return;
		// On a dirty row each child draws itself carrying this group's 128 flag, then the parent
		// draw runs for the group.
		if(staffRow.dirty)
		{
			for(int i= 0; i < scount; i++)
			{
				ChartSeries child= children.get(i);
				child.setFlag(this.hasFlag(128), 128);
				child.draw(canvas, paint, matrix, staffRow, members);
			}

			super.draw(canvas, paint, matrix, staffRow, members);
		}
		else if(primaryRule.owner.dataBounds.isSet() && secondaryRule.owner.dataBounds.isSet())
		{
			if(scount == 1)
			{
				ChartSeries child= null;
				try
				{
					// A clone is edited so the stored child's path is left intact; if cloning
					// fails nothing is drawn.
					child= (ChartSeries)children.get(0).clone();
					child.setFlag(this.hasFlag(128), 128);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return;
				}
				
				// The head is taken from the child's end point and the tail from its start point.
				Point2D a= child.getEndPoint();
				Point2D b= child.getStartPoint();
				if(a == null || b == null)
					return;
				
				double dx, dy, taildx, taildy;
				//相对于所在组的偏移量
				dx= a.x - primaryRule.owner.bounds.centerX();
				dy= a.y - primaryRule.owner.bounds.centerY();
				dx += primaryRule.owner.shift;

				taildx= (b.x - secondaryRule.owner.bounds.centerX()) + secondaryRule.owner.shift;
				taildy= (b.y - secondaryRule.owner.bounds.centerY());

				double centerX, shiftX, tailCenterX, tailShiftX, scale;
				centerX= primaryRule.owner.dataBounds.centerX();
				// The row offset is the row's sumAt value for the owner's first series count, or 0
				// when that count equals the row's last index.
				shiftX= (primaryRule.owner.first.seriesCount != staffRow.lastIndex ? staffRow.sumAt(primaryRule.owner.first.seriesCount) : 0);

				tailCenterX= secondaryRule.owner.dataBounds.centerX();
				tailShiftX= (secondaryRule.owner.first.seriesCount != staffRow.lastIndex ? staffRow.sumAt(secondaryRule.owner.first.seriesCount) : 0);

				//两端都按首组的缩放计算
				scale= primaryRule.owner.clip.scaleX;
				// Example: a.x 110, bounds centre 100 and shift 2 give dx 12; scale 0.5 makes it
				// 6; with data centre 300 and row offset 40, headX is 346.
				dx *= scale;
				dy *= scale;
				taildx *= scale;
				taildy *= scale;

				double headX= shiftX + centerX + dx;
				double headY= primaryRule.owner.dataBounds.centerY() + dy;

				double endX= tailShiftX + tailCenterX + taildx;
				double endY= secondaryRule.owner.dataBounds.centerY() + taildy;

				// The clone is transformed by matrix first; its path ends are then overwritten
				// with the computed positions.
				child.transform(matrix);
				Stroke stroke= child.layers.get(0);
				Part part= stroke.children.get(0);
				if(part instanceof PathShape)
				{
					PathShape path= (PathShape)part;
					Point2D head= path.getStartPoint();
					double headdx= headX - head.x;
					double headdy= headY - head.y;

					// The tail delta is measured from the path's control point rather than from
					// its end.
					Point2D tail= path.getControlPoint();
					double taildx2= endX - tail.x;
					double taildy2= endY - tail.y;

					//把曲线两端移到新位置，控制点随之平移
					PathCommand command= path.commands.get(0);
					Point2D p= command.points[0];
					p.x= headX;
					p.y= headY;

					// The first control point of the outward curve and the second of the return
					// curve move with the head; the other two move with the tail.
					command= path.commands.get(1);
					p= command.points[0];
					p.x += headdx;
					p.y += headdy;
					p= command.points[1];
					p.x += taildx2;
					p.y += taildy2;
					p= command.points[2];
					p.x= endX;
					p.y= endY;

					command= path.commands.get(2);
					p= command.points[0];
					p.x += taildx2;
					p.y += taildy2;
					p= command.points[1];
					p.x += headdx;
					p.y += headdy;
					p= command.points[2];
					p.x= headX;
					p.y= headY;
				}

				// Bounds must be recomputed after the points move and before drawing.
				child.updateBounds();
				child.draw(canvas, paint);
			}
			else
			{
				Point2D a, b;
				double dx, dy, taildx, taildy;
				// With several children the head comes from the first child's end and the tail
				// from the last child's start.
				a= getEndPoint();
				b= getStartPoint();

				dx= a.x - primaryRule.owner.bounds.centerX();
				dy= a.y - primaryRule.owner.bounds.centerY();
				dx += primaryRule.owner.shift;

				taildx= (b.x - secondaryRule.owner.bounds.centerX()) + secondaryRule.owner.shift;
				taildy= b.y - secondaryRule.owner.bounds.centerY();

				double centerX, shiftX, tailCenterX, tailShiftX, scale;
				centerX= primaryRule.owner.dataBounds.centerX();
				shiftX= (primaryRule.owner.first.seriesCount != staffRow.lastIndex ? staffRow.sumAt(primaryRule.owner.first.seriesCount) : 0);

				tailCenterX= secondaryRule.owner.dataBounds.centerX();
				tailShiftX= (secondaryRule.owner.first.seriesCount != staffRow.lastIndex ? staffRow.sumAt(secondaryRule.owner.first.seriesCount) : 0);

				scale= primaryRule.owner.clip.scaleX;
				dx *= scale;
				dy *= scale;
				taildx *= scale;
				taildy *= scale;

				double headX= shiftX + centerX + dx;
				double headY= primaryRule.owner.dataBounds.centerY() + dy;

				double endX= tailShiftX + tailCenterX + taildx;
				double endY= secondaryRule.owner.dataBounds.centerY() + taildy;

				//首个子连线起点处的夹角
				ChartSeries from= children.get(0);
				try
				{
					// If cloning fails, the stored child is used without the transform.
					from= (ChartSeries)from.clone();
					from.transform(matrix);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				Part part= from.layers.get(0).children.get(0);
				double headAngle;
				if(part instanceof PathShape)
				{
					PathShape curve= (PathShape)part;
					Point2D p1= curve.commands.get(0).points[0];
					PathCommand command= curve.commands.get(1);
					Point2D p2= command.points[0];
					Point2D p3= command.points[2];

					double d1= (p2.x - p1.x);
					double d2= (p2.y - p1.y);
					double length= Math.sqrt(d1*d1 + d2*d2);
					double d3= (p3.x - p1.x);
					double d4= (p3.y - p1.y);
					// Angle at the start between the direction to the first control point and the
					// chord to the end; from the origin, control (1,0) and end (1,1) give
					// acos(1/√2) = π/4.
					headAngle= Math.acos((d1*d3 + d2*d4)/(length*Math.sqrt(d3*d3 + d4*d4)));
				}
				else
					headAngle= 0;

				double headWidth= from.getAverageWidth();

				//最后一个子连线终点处的夹角
				ChartSeries to= children.get(children.size() - 1);
				try
				{
					to= (ChartSeries)to.clone();
					to.transform(matrix);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				part= to.layers.get(0).children.get(0);
				double tailAngle;
				if(part instanceof PathShape)
				{
					PathShape curve= (PathShape)part;
					PathCommand command= curve.commands.get(1);
					Point2D p1= command.points[1];
					Point2D p2= command.points[2];
					Point2D p3= curve.commands.get(0).points[0];

					double d1= (p1.x - p2.x);
					double d2= (p1.y - p2.y);
					double length= Math.sqrt(d1*d1 + d2*d2);
					double d3= (p3.x - p2.x);
					double d4= (p3.y - p2.y);
					// Mirror of the head angle, measured at the end between the direction to the
					// second control point and the chord back to the start.
					tailAngle= Math.acos((d1*d3 + d2*d4)/(length*Math.sqrt(d3*d3 + d4*d4)));
				}
				else
					tailAngle= 0;

				double secondWidth= to.getAverageWidth();

				// The sharper of the two end angles drives both control points.
				double rad= (headAngle < tailAngle) ? headAngle : tailAngle;

				dx= endX - headX;
				dy= endY - headY;
				double dd= dx*dx + dy*dy;
				// Span is the head-to-end distance in fifths; a distance of 50 gives span 10.
				double span= Math.sqrt(dd)/5;

				//弧高随跨度增长，超过2后按对数增长
				double lineWidth;
				if(span <= 2)
					lineWidth= span*0.5*0.5;
				else
				{
					lineWidth= (span - 2)*0.5 + 1;
					lineWidth= 2*Math.log10(lineWidth);
					lineWidth= (lineWidth > 3.0) ? 3.0 : lineWidth;
					lineWidth += 0.5;
				}
				// Span 1 gives 0.25·5 = 1.25 and span 10 gives (2·log10 5 + 0.5)·5 ≈ 9.49; both
				// branches meet at 0.5 for span 2, and the result never exceeds 3.5·5 = 17.5.
				lineWidth *= 5;

				double halfWidth= (headWidth + secondWidth)/2;
				double len= Math.sqrt(dd);
				double ux= dx/len;
				double uy= dy/len;

				// Flag 1 flips the rotation so the curve bows to the other side.
				double atan= this.hasFlag(1) ? -rad : rad;
				double cos= Math.cos(atan);
				double sin= Math.sin(atan);
				// Reach grows as the angle shrinks: rad π/6 has sin 0.5 and doubles lineWidth; a
				// zero angle falls back to lineWidth.
				double reach= (rad > 0) ? lineWidth/Math.sin(rad) : lineWidth;

				//起点控制点：方向向量旋转atan
				double c1x= headX + (cos*ux + -sin*uy + 0)*reach;
				double c1y= headY + (sin*ux + cos*uy + 0)*reach;

				//法向偏移，用于曲线的厚度
				double cosN= Math.cos(-Math.PI/2);
				double sinN= Math.sin(-Math.PI/2);
				// Rotating by -π/2 gives the normal (uy, -ux); scaled by halfWidth, it separates
				// the return curve's control points from the outward ones.
				double offx= (cosN*ux + -sinN*uy + 0)*halfWidth;
				double offy= halfWidth*(sinN*ux + cosN*uy + 0);

				//终点控制点：反向向量旋转-atan
				double rx= -ux;
				double ry= -uy;
				cos= Math.cos(-atan);
				sin= Math.sin(-atan);
				double c2x= endX + reach*(cos*rx + -sin*ry + 0);
				double c2y= endY + reach*(sin*rx + cos*ry + 0);

				// The outline is closed: move to the head, curve to the end through c1 and c2,
				// then curve back through the offset controls, so the filled area gets thickness.
				PathShape path= new PathShape();

				//#1
				PathCommand command= new PathCommand("M");
				Point2D p= command.points[0];
				p.x= headX;
				p.y= headY;
				path.addCommand(command);

				//#2
				command= new PathCommand("C");
				p= command.points[0];
				p.x= c1x;
				p.y= c1y;

				p= command.points[1];
				p.x= c2x;
				p.y= c2y;

				p= command.points[2];
				p.x= endX;
				p.y= endY;
				path.addCommand(command);

				//#3
				command= new PathCommand("C");
				p= command.points[0];
				p.x= c2x + offx;
				p.y= offy + c2y;

				p= command.points[1];
				p.x= c1x + offx;
				p.y= c1y + offy;

				p= command.points[2];
				p.x= headX;
				p.y= headY;
				path.addCommand(command);

				//
				Stroke stroke;
				stroke= new Stroke();
				// Paint settings come from the first child's first layer.
				stroke.fillColor= from.layers.get(0).fillColor;
				stroke.strokeEnabled= from.layers.get(0).strokeEnabled;
				stroke.strokeColor= from.layers.get(0).strokeColor;
				stroke.strokeWidth= from.layers.get(0).strokeWidth;
				stroke.strokeCap= from.layers.get(0).strokeCap;
				stroke.strokeJoin= from.layers.get(0).strokeJoin;
				stroke.bounds.includeBox(path.matrix);
				stroke.children.add(path);

				// A throwaway series with this group's id, type and 128 flag draws the stroke and
				// is not kept.
				ChartSeries junction= new ChartSeries(this.id, this.typeId);
				junction.setFlag(this.hasFlag(128), 128);
				junction.addLayer(stroke);
				junction.draw(canvas, paint);
			}
		}
	}

	/**
	 * Orders series by ascending id.
	 */
	static class ChildOrderComparator implements Comparator
	{
		@Override
		public int compare(Object obj, Object obj2)
		{
			ChartSeries stroke= (ChartSeries)obj;
			ChartSeries stroke2= (ChartSeries)obj2;
			return stroke.id - stroke2.id;
		}
	}
}
