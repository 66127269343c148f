/*
 * Stand-in for OkGo 3's com.lzy.okgo.utils.IOUtils (OkGo is not served by any registry): only
 * the members this app calls.
 */
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;

/** File and stream helpers. */
public final class IOUtils {

    private IOUtils() {
    }

    /** Closes the stream/channel/reader, ignoring null and any exception. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // quietly
        }
    }

    /** Makes the folder and its parents; true when the folder exists afterwards. */
    public static boolean createFolder(String folderPath) {
        return folderPath != null && createFolder(new File(folderPath));
    }

    /** Makes the folder and its parents; true when the folder exists afterwards. */
    public static boolean createFolder(File folder) {
        if (folder == null) {
            return false;
        }
        if (folder.exists()) {
            return folder.isDirectory();
        }
        return folder.mkdirs() || folder.isDirectory();
    }

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    public static boolean delFileOrFolder(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delFileOrFolder(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /** A link is deleted itself; what it points to is left alone. */
    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            File canonicalParent = parent == null ? null : parent.getCanonicalFile();
            File inParent = canonicalParent == null ? file : new File(canonicalParent, file.getName());
            return !inParent.getCanonicalFile().equals(inParent.getAbsoluteFile());
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Size in bytes of a file, or of all files under a folder; 0 when the path does not exist. */
    public static long getDirSize(String path) {
        return path == null ? 0 : size(new File(path));
    }

    private static long size(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }
}
