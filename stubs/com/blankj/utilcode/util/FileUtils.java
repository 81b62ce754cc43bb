// Stand-in for utilcode's FileUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import java.io.File;

public final class FileUtils {
    // Deletes the directory and everything in it; true if it is gone afterwards.
    public static boolean deleteDir(File dir) {
        if (dir == null) return false;
        if (!dir.exists()) return true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory() ? !deleteDir(f) : !f.delete()) return false;
            }
        }
        return dir.delete();
    }

    // Total size in bytes of the files under dir; -1 if dir is not a directory.
    public static long getDirLength(File dir) {
        if (dir == null || !dir.isDirectory()) return -1;
        long len = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) len += f.isDirectory() ? Math.max(0, getDirLength(f)) : f.length();
        }
        return len;
    }

    static boolean createParent(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }
}
