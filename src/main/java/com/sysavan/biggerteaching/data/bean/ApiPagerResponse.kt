package com.sysavan.biggerteaching.data.bean

import java.io.Serializable

/**
 * 分页数据模型
 * 可根据实际项目中的分页Json格式修改
 */
data class ApiPagerResponse<T>(
        var items: ArrayList<T>,
        var currentPage: Int,
        var pageSize: Int,
        var pages: Int,
        var size: Int, var total: Int) : Serializable {
    //是否空集合数据
    fun isEmpty(): Boolean = items.size == 0

    //是否是第一页
    fun isRefresh(): Boolean = currentPage == 1

    //是否还有更多数据 true 有 false 没有
    fun hasMore(): Boolean = pageSize == size
}
