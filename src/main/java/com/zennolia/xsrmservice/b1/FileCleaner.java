/*
 * Deletes regular files older than maxAgeMillis throughout a directory tree, recursing into
 * subdirectories, and is limited by a deletion budget kept in a static counter that lasts across
 * calls.
 */
package com.zennolia.xsrmservice.b1;

import com.zennolia.xsrmservice.Config;

import java.io.File;

public class FileCleaner {
    /**
     * Decremented on each deletion and never reset here, so once it reaches zero every later call
     * returns true without deleting anything.
     */
    public static int maxDeletions = 10;
    /**
     * Three weeks in milliseconds, 1,814,400,000, which still fits in int before widening to long.
     */
    public static long maxAgeMillis = 3*7*24*60*60*1000;

    public static String getDirPath() {
        String dirPath = Config.cacheDir + "/" + Config.logTag;
        return dirPath;
    }

    private static boolean deleteExpiredFiles(File dir, long millis) {
        if (maxDeletions == 0) {
            return true;
        }

        if(!dir.exists() || !dir.isDirectory()) {//检查参数
            return false;
        }

        File files[] = dir.listFiles();
        if ((files == null) || (files.length == 0)) {
            return true;
        }

        for (File f:files) {
            if(f.isFile()) {
                if (millis - f.lastModified() > maxAgeMillis) {
                    // One failed delete stops the whole walk and returns false through each
                    // enclosing recursive call.
                    if (!f.delete()) {
                        return false;
                    }
                    if (--maxDeletions == 0) {
                        return true;
                    }
                }
            }
            else if(f.isDirectory()) {
                if(!deleteExpiredFiles(f, millis)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean deleteExpired(String dirPath) {
        long now = System.currentTimeMillis();
        File dir = new File(dirPath);
        return deleteExpiredFiles(dir, now);
    }
}
