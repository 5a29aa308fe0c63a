package com.zennolia.xsrmservice.doodle;

public class DoodlePalette {

   /**
    * ARGB values with alpha 0xCC, which is 204/255, about 80% opacity.
    */
   public final static int[] COLORS = new int[] {
      0xCCFF4D3D, // 红色
      0xCCFFA138, // 橙色
      0xCCE8E12E, // 黄色
      0xCC23BA55, // 绿色
      0xCC3366FF, // 蓝色
      0xCC05E6FF, // 青色
      0xCCDF00F6, // 紫色
      0xCC999999, // 灰色
      0xCC000000, // 黑色
      0xCCFFFFFF  // 白色
   };

   /**
    * Pixel widths, stored as fractions of the screen width once a stroke starts.
    */
   public final static int[] PEN_WIDTHS = new int[] {
      2,
      6,
      10
   };

}
