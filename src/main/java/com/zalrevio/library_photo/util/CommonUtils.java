package com.zalrevio.library_photo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.utils.StrUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers of the photo library. Dates are answered as EXIF writes them
 * ("yyyy:MM:dd HH:mm:ss", local time), so image and video infos read alike.
 */
public class CommonUtils {

    private static final String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /** A JS path: "file://..." becomes the file path; a plain path (or null) is kept. */
    public static String parsePath(String path) {
        return FileUtils.getAbsolutePath(path);
    }

    public static boolean isEmpty(String text) {
        return StrUtils.isEmpty(text);
    }

    /**
     * The system camera / recorder intent. The caller puts the FileProvider uri of the target in
     * EXTRA_OUTPUT, which the camera app may write and read.
     */
    public static Intent generateSystemIntent(Activity activity, String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Lets the media scanner add the file to the gallery. */
    public static void syncToAlbum(Context context, File file) {
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Stored pixel size of an image file, read without decoding the pixels (-1 when unreadable). */
    public static Point getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static String transformerLongTime(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A video's METADATA_KEY_DATE, UTC as "20200102T030405.000Z" (some recorders leave out the
     * milliseconds), in local time; a value of another form is returned as it is.
     */
    public static String transformerVideoDate(String date) {
        for (String pattern : new String[]{"yyyyMMdd'T'HHmmss.SSS'Z'", "yyyyMMdd'T'HHmmss"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return transformerLongTime(format.parse(date).getTime());
            } catch (ParseException ignored) {
                // next form
            }
        }
        return date;
    }
}
