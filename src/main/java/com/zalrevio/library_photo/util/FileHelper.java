package com.zalrevio.library_photo.util;

import android.content.Context;
import android.net.Uri;

import com.zalrevio.core.util.FileUtils;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** File steps of the photo library. */
public class FileHelper {

    /**
     * A file next to src (same folder, same extension) that does not exist yet, for writing a
     * processed copy that then replaces src.
     */
    public static File createTempFile(File src) {
        return new File(src.getParentFile(), "." + System.nanoTime() + "_" + src.getName());
    }

    /** Copies the file at src to dest, replacing dest and making its folders. */
    public static void copy(String src, String dest) throws IOException {
        if (!FileUtils.isExistFile(src) || CommonUtils.isEmpty(dest)) {
            throw new FileNotFoundException("cannot copy " + src + " to " + dest);
        }
        FileUtils.copy(src, dest);
    }

    /** The file path behind a file:// or content:// uri, or null. */
    public static String getPath(Context context, Uri uri) {
        return PathUtils.getPath(context, uri);
    }
}
