/*
 * Accepts entries whose names start with the given prefix, end in .dle and are not directories.
 */
package com.zennolia.xsrmservice.practice;

import java.io.File;
import java.io.FilenameFilter;

class DleFileFilter implements FilenameFilter {
    DleFileFilter(ReviewScreen view, String s) {
        prefix = s;
    }

    File matchedFile;

    @Override
    public boolean accept(File x, String name) {
        // matchedFile is rebuilt from the folder path and name on every call.
        matchedFile = new File(x.getAbsolutePath() + "/" + name);
        return name.startsWith(prefix) && name.endsWith(".dle") && !(matchedFile.isDirectory());
    }

    final String prefix;
}
