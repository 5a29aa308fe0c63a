/*
 * Holds one mutable path reference and nothing else.
 */
package com.zennolia.xsrmservice.chart;

public class PathHolder
{
	public PathShape path;
}
