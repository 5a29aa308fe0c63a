/*
 * Accepts directory entries whose name starts with the given prefix, ends in ".dle" and is not
 * itself a directory.
 */
package com.zennolia.xsrmservice.practice;

import java.io.File;
import java.io.FilenameFilter;

class NoteFileFilter implements FilenameFilter
{
    /**
     * Holds the path of the entry tested last; each accept call overwrites it.
     */
    File candidate;
    final String prefix;

    NoteFileFilter(ScorePlayView3 that, String s)
    {
        prefix = s;
    }

    @Override
    public boolean accept(File file, String s)
    {
        // Builds the full path as parent path + "/" + name, so the directory test checks the entry
        // itself rather than the parent.
        candidate = new File((new StringBuilder()).append(file.getAbsolutePath()).append("/").append(s).toString());
        return s.startsWith(prefix) && s.endsWith(".dle") && !candidate.isDirectory();
    }
}
