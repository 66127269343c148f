/*
 * Reads and writes EXIF metadata through the platform ExifInterface. The date getters form a
 * chain: getExifDateInMillis calls getExifDate, which parses the string from getExifDateTime, and
 * each step turns a read or parse failure into null or -1 instead of throwing. getExifOrientation
 * turns the orientation tag into degrees for the image code. copyExif carries every tag found by
 * reflection from one file to another, and the target file changes only when its attributes are
 * saved.
 */
package com.zalrevio.library_photo.util;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class ExifInterfaceCompat {

    /**
     * Only static helpers are offered, so the constructor is private and no instance is made.
     */
    private ExifInterfaceCompat() {
    }

    /**
     * 返回一个EXIF读取器
     */
    public static ExifInterface newInstance(String filename) throws IOException {
        // A null name is refused here with a message, before ExifInterface sees it.
        if (filename == null) {
            throw new NullPointerException("filename should not be null");
        }
        return new ExifInterface(filename);
    }

    /**
     * 读取EXIF信息
     */
    public static String getExifDateTime(String path) {
        ExifInterface exif;
        try {
            exif = newInstance(path);
        } catch (IOException e) {
            Timber.e(e, "cannot read exif");
            return null;
        }
        return exif.getAttribute(ExifInterface.TAG_DATETIME);
    }

    /**
     * 读取EXIF日期
     */
    public static Date getExifDate(String path) {
        String date = getExifDateTime(path);
        if (TextUtils.isEmpty(date)) {
            return null;
        }

        try {
            // The EXIF date text carries no zone, so it is read as UTC; text that does not match
            // this pattern gives null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date);
        } catch (ParseException e) {
            Timber.d(e, "failed to parse date taken");
            return null;
        }
    }

    /**
     * 读取日期，返回一个毫秒格式
     */
    public static long getExifDateInMillis(String path) {
        Date date = getExifDate(path);
        if (date == null) {
            // -1 marks a missing or unparsable date, so callers must test for it before treating
            // the value as a time.
            return -1;
        }
        return date.getTime();
    }

    /**
     * Returned by getExifOrientation only when the file cannot be opened; it also serves as the
     * default that detects a missing tag.
     */
    private static final int EXIF_DEGREE_FALLBACK_VALUE = -1;

    /**
     * 读取旋转信息
     */
    public static int getExifOrientation(String path) {
        ExifInterface exif;
        try {
            exif = newInstance(path);
        } catch (IOException e) {
            Timber.e(e, "cannot read exif");
            return EXIF_DEGREE_FALLBACK_VALUE;
        }
        int degree;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, EXIF_DEGREE_FALLBACK_VALUE);
        // A missing tag means no rotation, so degree is 0 rather than the fallback.
        if (orientation == EXIF_DEGREE_FALLBACK_VALUE) {
            degree = 0;
        } else {
            // Only the three pure rotations map to degrees; normal, mirrored and transposed values
            // all give 0, so mirroring is never undone.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        }
        return degree;
    }

    public static void copyExif(File src, File dst) {
        try {
            // Both readers are opened before any copy; if either fails, nothing is written and the
            // error is only printed.
            copyExif(newInstance(src.getAbsolutePath()), newInstance(dst.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyExif(ExifInterface fromExif, ExifInterface toExif) {
        try {
            for (Field field : ExifInterface.class.getFields()) {
                String name = field.getName();
                if (!TextUtils.isEmpty(name) && name.startsWith("TAG")) {
                    // The TAG constants are static, so the object passed to get is ignored; each
                    // value is a tag name, used as the attribute key on both readers.
                    String fieldValue = field.get(ExifInterface.class).toString();
                    String value = fromExif.getAttribute(fieldValue);
                    if (!TextUtils.isEmpty(value)) {
                        toExif.setAttribute(fieldValue, value);
                    }
                }
            }
            // Empty or absent source values were skipped, so the target keeps its own values for
            // those tags; nothing reaches the target file until this save.
            toExif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
