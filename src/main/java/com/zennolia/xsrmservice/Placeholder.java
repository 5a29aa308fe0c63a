/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.zennolia.xsrmservice;

public class Placeholder {
}
