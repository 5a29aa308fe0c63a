/*
 * Plain mutable holder of a decoration's kind, style, text, label, font size, position, size and
 * owning series; text starts empty.
 */
package com.zennolia.xsrmservice.chart;

public class Decoration {              
    public int kind;        
    public int style;        
    public double scale;
    public String text = "";
    public double x;  
    public double y;        
    public double width; 
    public double height;  
    public ChartSeries owner;  
    public int fontSize;  
    public String label;    

    public Decoration(int type) {
        kind = type;
    }
}
