package com.zalrevio.core.util;

import android.support.media.ExifInterface;

import com.zalrevio.core.L;

import java.io.IOException;

/** Reads how a photo file is turned, from its EXIF data. */
public final class ExifHelper {

    private ExifHelper() {
    }

    /** The clockwise turn in degrees (0, 90, 180 or 270); 0 when the file has none or can't be read. */
    public static int getOrientation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            L.w("ExifHelper", "cannot read exif of " + path + ": " + e);
            return 0;
        }
    }
}
