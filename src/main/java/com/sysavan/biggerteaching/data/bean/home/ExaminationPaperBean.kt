/*
 * Holds one paper record, where answer, createdAt and id are required and every other field may be
 * null.
 */
package com.sysavan.biggerteaching.data.bean.home

/**
 * Data-class equality and copy cover all eighteen properties, including the urls list.
 */
data class ExaminationPaperBean(
    val answer: String,
    val answerType: String?,
    val attempt: Int?,
    val bookId: Int?,
    val content: String?,
    val contentType: String?,
    val count: String?,
    val cover: String?,
    val createdAt: String,
    val id: Int,
    val name: String?,
    val pieceId: Int?,
    val sortIndex: Int?,
    val title: String?,
    val url: String?,
    val sdkId: Int?,
    val titleUrl: String?,
    val urls: List<String>?)
