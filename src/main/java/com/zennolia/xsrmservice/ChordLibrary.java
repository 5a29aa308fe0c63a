/*
 * Shared, mutable chord definitions, each built by double-brace initialization as an anonymous
 * ChordDefinition subclass with a pattern string and a suffix; the major suffix is empty.
 */
package com.zennolia.xsrmservice;

public class ChordLibrary {
    public static ChordDefinition major7 = new ChordDefinition() {{pattern="434"; suffix="maj7";}};
    public static ChordDefinition minor7 = new ChordDefinition() {{pattern="343"; suffix="m7";}};
    public static ChordDefinition dominant7 = new ChordDefinition() {{pattern="433"; suffix="7";}};
    public static ChordDefinition major = new ChordDefinition() {{pattern="43"; suffix="";}};
    public static ChordDefinition minor = new ChordDefinition() {{pattern="34"; suffix="m";}};
}
