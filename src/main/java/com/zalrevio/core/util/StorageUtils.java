package com.zalrevio.core.util;

import android.content.Context;
import android.os.Environment;

import com.zalrevio.core.exception.NoSdcardException;
import com.zalrevio.core.exception.SdcardNoSpaceException;
import com.zalrevio.core.utils.FileManager;

import java.io.File;

/** Where the plugins keep their files: the images folder on shared storage and the www folder. */
public final class StorageUtils {

    /** Below this much free space shared storage counts as full. */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    private StorageUtils() {
    }

    /**
     * The images folder on shared storage, {@code <storage>/mysoft/<package>/images}, made if
     * missing.
     */
    public static String getImagesDir(Context context) throws NoSdcardException, SdcardNoSpaceException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSdcardException("external storage not mounted");
        }
        File root = Environment.getExternalStorageDirectory();
        if (root.getUsableSpace() < MIN_FREE_BYTES) {
            throw new SdcardNoSpaceException("external storage has no space left");
        }
        File dir = new File(root, "mysoft" + File.separator + context.getPackageName() + File.separator + "images");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The images folder on shared storage when it can be used, else an images folder in the app's
     * own cache.
     */
    public static String getAvaliableImagesDir(Context context) {
        try {
            return getImagesDir(context);
        } catch (NoSdcardException | SdcardNoSpaceException e) {
            File dir = new File(context.getCacheDir(), "images");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }
    }

    /** The folder the web bundles are unpacked into; the same as {@link FileManager#getWwwDir}. */
    public static String getWwwDir(Context context) {
        return FileManager.getWwwDir(context);
    }
}
