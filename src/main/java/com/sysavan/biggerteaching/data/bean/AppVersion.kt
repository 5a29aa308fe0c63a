/*
 * Immutable holder for an app version's code, name, url, contents and flags.
 */
package com.sysavan.biggerteaching.data.bean

data class AppVersion(
        val contents: String,
        val createdAt: String,
        val isForce: Int,
        val type: Int,
        val url: String,
        val versionCode: Int,
        val versionName: String
)
