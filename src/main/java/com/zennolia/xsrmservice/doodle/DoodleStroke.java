/*
 * Immutable record of one doodle stroke built through StrokeBuilder: the builder collects the
 * type, pen, color, width and an ordered list of points while growing a bounding Viewport. build()
 * copies only those six values; title, text, file name, offsets, scale, rotation, alpha and image
 * path start as null or 0 and have no setter here. The copy constructor duplicates every field but
 * shares the same points list and Viewport, so changing one stroke's points or bounds changes the
 * other's too.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：笔迹截取
 * 页面：笔记
 */

public class DoodleStroke {

    private int type; //类型
    private String title;
    private int color; //笔迹颜色
    private int pen;
    private float strokeWidth; //笔迹宽度
    /**
     * Each inner list is [order, x, y], all stored as Float, in the order points were added.
     */
    private List<List<Float>> points; //坐标
    /**
     * Public and mutable; the builder widens it point by point, so it is the box around every
     * added point.
     */
    public Viewport bounds;
    private String text; //文本
    private String fileName; //文件名
    private float offsetX; //X轴偏移
    private float offsetY; //Y轴偏移
    private float scale; //比例
    private float rotation; //旋转
    private int alpha; //透明度
    private String imagePath; //图片地址

    /**
     * Only StrokeBuilder.build calls this; the builder's list and Viewport are taken by reference,
     * not copied.
     */
    private DoodleStroke(StrokeBuilder builder){
        type = builder.type;
        title = null;
        color = builder.color;
        pen = builder.pen;
        strokeWidth = builder.strokeWidth;
        points = builder.points;
        bounds = builder.bounds;
        text = null;
        fileName = null;
        offsetX = 0;
        offsetY = 0;
        scale = 0;
        rotation = 0;
        alpha = 0;
        imagePath = null;
    }

    /**
     * Shallow copy: points and bounds refer to the same objects as in other.
     */
    public DoodleStroke(DoodleStroke other){
        type = other.type;
        title = other.title;
        color = other.color;
        pen = other.pen;
        strokeWidth = other.strokeWidth;
        points = other.points;
        bounds = other.bounds;
        text = other.text;
        fileName = other.fileName;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        scale = other.scale;
        rotation = other.rotation;
        alpha = other.alpha;
        imagePath = other.imagePath;
    }

    public int getType() {
        return type;
    }

    public List<List<Float>> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public int getPen() {
        return pen;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }


    /**
     * Fluent builder; each setter returns this so calls can be chained before build().
     */
    public static final class StrokeBuilder {
        private int type;
        private List<List<Float>> points;
        private int color = 0;
        private int pen = 0;
        private float strokeWidth = 0;
        private Viewport bounds;

        public StrokeBuilder(int type) {
            this.type = type;
            // A fresh list and Viewport per builder, so strokes from different builders never
            // share points.
            this.points = new ArrayList<List<Float>>();
            bounds = new Viewport();
        }

        /**
         * 添加一个点，并扩展笔迹范围
         *
         * @param order 序号
         * @param x     X
         * @param y     Y
         * @return StrokeBuilder
         */
        public StrokeBuilder addPoint(int order, float x, float y) {
            // The order is stored as a float so all three values fit one List<Float>.
            List<Float> point = new ArrayList<Float>();
            point.add((float) order);
            point.add(x);
            point.add(y);

            // The four checks are independent, so one point can move two edges; e.g. with left 10
            // and right 50, adding x = 5 sets left to 5 and adding x = 60 sets right to 60.
            if (x < bounds.left) {
                bounds.left = x;
            }
            if (y < bounds.top) {
                bounds.top = y;
            }
            if (x > bounds.right) {
                bounds.right = x;
            }
            if (y > bounds.bottom) {
                bounds.bottom = y;
            }

            // Added after the bounds update; duplicates are kept, since nothing checks for a
            // repeated point.
            points.add(point);
            return this;
        }

        public StrokeBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public StrokeBuilder setPen(int pen) {
            this.pen = pen;
            return this;
        }

        public StrokeBuilder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }


        public DoodleStroke build() {
            return new DoodleStroke(this);
        }
    }
}
