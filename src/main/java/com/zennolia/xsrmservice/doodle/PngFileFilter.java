/*
 * Directory filter that accepts entries whose names end in ".png" and that are not directories.
 */
package com.zennolia.xsrmservice.doodle;

import java.io.File;
import java.io.FilenameFilter;

class PngFileFilter implements FilenameFilter {
    File file;

    PngFileFilter(DoodleNoteLayout layout) {
    }

    @Override
    public boolean accept(File dir, String filename) {
            /*使用Png格式的图片来做缩略图，在筛选的时，首先筛选png格式的图片*/
        file = new File(dir.getAbsolutePath() + "/" + filename);
        boolean flag = true;

        // Case-sensitive: "note.PNG" is rejected, "note.png" is accepted.
        if (!filename.endsWith(".png")) {
            flag = false;
        } else if (file.isDirectory()) {
            flag = false;
        }

        return flag;
    }
}
