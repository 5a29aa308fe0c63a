/*
 * Declares a class with no members, constructor parameters or behavior.
 */
package com.sysavan.biggerteaching.data

class sdf
