/*
 * Holds one page of book items together with its paging totals, all of them non-null.
 */
package com.sysavan.biggerteaching.data.bean.home

data class HomeBookBean(
    val currentPage: Int,
    val items: List<HomeBookBeanItem>,
    val pageSize: Int,
    val pages: Int,
    val size: Int,
    val total: Int
)
