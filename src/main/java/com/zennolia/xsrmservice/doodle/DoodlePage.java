/*
 * Drawing state of one page: strokes in order, a redo list of undone strokes, and stroke counts
 * marking boundaries, which undo moves into markedBoundaries and redo moves back.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DoodlePage { // 页面信息
    public int index; // 页面所处顺序，基于0计算
    public String name; // 页面名称
    public List<DoodleStroke> strokes = new ArrayList<DoodleStroke>(); // 页面控制的所有草图
    public List<DoodleStroke> undoneStrokes = new ArrayList<DoodleStroke>(); // 用于重做，记录所有从当前页面已撤销的草图
    public Set<Integer> boundaries = new HashSet<Integer>(); // 各个草图间的笔划边界数的集合
    public Set<Integer> markedBoundaries = new HashSet<Integer>(); // 用于重做，记录各个草图间的笔划边界数的集合
}
