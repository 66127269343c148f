package com.zalrevio.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zip helpers of the core library. */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes a zip at target (replacing it; parent folders are made) holding every source: a file as
     * an entry of its own name, a folder as its name followed by everything under it. Entry names
     * use "/" and are UTF-8. A missing source fails the whole zip.
     */
    public static void zip(File target, File[] sources) throws Exception {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        for (File source : sources) {
            if (source == null || !source.exists()) {
                throw new FileNotFoundException(source + " does not exist");
            }
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (File source : sources) {
                add(out, source, source.getName());
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        out.putNextEntry(entry);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.closeEntry();
    }
}
