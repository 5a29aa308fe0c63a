package com.sysavan.biggerteaching.gdx

import java.io.File
import me.hgj.jetpackmvvm.base.appContext

object GDXutils {
    /**
     * Copies the app asset at assetPath to the file destPath, replacing it.
     */
    @JvmStatic
    fun copy(assetPath: String, destPath: String) {
        appContext.assets.open(assetPath).use { input ->
            File(destPath).outputStream().use { output -> input.copyTo(output) }
        }
    }
}
