/*
 * Declares an empty class, ExPagerAdapter, with no members.
 */
package com.sysavan.biggerteaching.ui.adapter

class ExPagerAdapter
