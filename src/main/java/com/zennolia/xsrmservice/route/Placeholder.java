/*
 * Declares an empty class with no fields or methods.
 */
package com.zennolia.xsrmservice.route;

public class Placeholder {
}
