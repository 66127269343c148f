package com.zalrevio.core.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/** File helpers of the core library. */
public final class FileUtils {

    private FileUtils() {
    }

    /** A "file://" URL becomes its path; anything else (a plain path, null) is returned as it is. */
    public static String getAbsolutePath(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /** True when the path names an existing file or folder. */
    public static boolean isExistFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Writes content (platform charset, like the plugin's appendContent) into file, replacing what it
     * held; the parent folders are made first.
     */
    public static void generateFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create folder " + parent);
        }
        try (Writer writer = new FileWriter(file, false)) {
            if (content != null) {
                writer.write(content);
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything in it. False when there was nothing to delete
     * or something could not be deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies the file (or the folder, recursively) at src to target, replacing a file there and
     * making target's parent folders. False when src does not exist or is the same file as target.
     */
    public static boolean copy(String src, String target) throws IOException {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(target)) {
            return false;
        }
        File from = new File(src);
        File to = new File(target);
        if (!from.exists() || from.getCanonicalPath().equals(to.getCanonicalPath())) {
            return false;
        }
        copy(from, to);
        return true;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create folder " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** The file's length, or the sum of the lengths of all files under the folder; 0 when missing. */
    public static long getDirOrFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirOrFileSize(child);
            }
        }
        return size;
    }
}
