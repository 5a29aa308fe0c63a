/*
 * Lazily creates and caches chart builders keyed by piece id and chart series keyed by id, so
 * repeated lookups return the same instance. render runs distribute on every cached builder, then
 * one categorize pass over all series. A builder copies scale and density only when it is first
 * created, so later changes to those fields do not reach it.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

import java.util.Set;

public class ElementCache
{
	public SparseArray<ChartBuilder> layers= new SparseArray<ChartBuilder>();
	public SparseArray<ChartSeries> elements= new SparseArray<ChartSeries>();
	public RootCache root;

	public double maxLength= 10000;//最大长度
	public double minLength= 0;//最小长度
	public int density;
	public int scale;

	public ElementCache(int density)
	{
		this.density= density;
	}

	public ChartSeries getElement(int id, int typeId)
	{
		ChartSeries element= elements.get(id, null);
		if(element == null)
		{
			element= ChartSeries.create(id, typeId);
			elements.put(id, element);
		}

		return element;
	}

	public ChartBuilder getLayer(int pieceId)
	{
		ChartBuilder piece= layers.get(pieceId, null);
		if(piece == null)
		{
			piece= new ChartBuilder(pieceId);
			piece.category= scale;
			piece.range= density;
			layers.put(pieceId, piece);
		}

		return piece;
	}

	public void render(RenderLayers members, Set<Integer> voices)
	{
		int count= layers.size();
		for(int i= 0; i < count; i++)
			layers.valueAt(i).distribute(members, voices, layers.keyAt(i), density);

		ChartBuilder.categorize(elements, voices, members, -1);
	}

	//取第一层中指定图层的上边界
	public double getLength(int length)
	{
		int count= layers.size();
		if(count == 0)
			return 0;

		// The first entry is the builder with the smallest key, because SparseArray keeps its keys
		// sorted in ascending order.
		return layers.valueAt(0).findMarker().layers.get(length).bounds.top;
	}
}
