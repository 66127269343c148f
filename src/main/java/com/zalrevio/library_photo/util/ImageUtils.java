/*
 * Bitmap operations on files for the photo pipeline. scale decodes a file down to the bounds in an
 * ImageProcessOption, and compress writes a bitmap as JPEG and then frees it. corrOrientation and
 * rotate bake the EXIF rotation into the pixels: they read the degree through ExifInterfaceCompat,
 * rewrite the file in place and mark it as normally oriented so it is not turned twice. Large
 * decodes first read only the image bounds and pick a sample size, which keeps memory near the
 * target size.
 */
package com.zalrevio.library_photo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_photo.option.ImageProcessOption;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * Bitmaps that scale returns through copy are converted to RGB_565, two bytes a pixel with no
     * alpha, half the memory of ARGB_8888; transparency does not survive.
     */
    private static final Bitmap.Config DEF_CONFIG = Bitmap.Config.RGB_565;

    public static Bitmap scale(File file, final ImageProcessOption processOption) {
        // Keep-origin mode decodes at full size and returns a mutable RGB_565 copy; the decoded
        // original is recycled in finally, after the copy exists.
        if (processOption.isKeepOrigin()) {
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                return bmp.copy(DEF_CONFIG, true);
            } finally {
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        } else {
            final int width = processOption.getWidth();
            final int height = processOption.getHeight();
            Bitmap bmp = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            //outside the desired dimensions
            Timber.d("outWidth:%s, outHeight:%s", options.outWidth, options.outHeight);
            // A sample size is only set when a side exceeds its bound, and it is the larger
            // integer ratio of each side to the longer bound. With bounds 1080x1920 and a
            // 4000x3000 image, longSide is 1920 and the ratios are 2 and 1, so 2. With a 1200x1000
            // image only the width exceeds; both ratios truncate to 0, and the decoder treats that
            // as 1.
            if ((options.outWidth > width) || (options.outHeight > height)) {
                int longSide = Math.max(width, height);
                options.inSampleSize = Math.max(
                        (int) (1.0 * options.outWidth / longSide),
                        (int) (1.0 * options.outHeight / longSide)
                );
            }
            try {
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                Timber.d("outWidth:%s, outHeight:%s", options.outWidth, options.outHeight);
                // After the real decode the out fields hold the decoded size. A sampled bitmap
                // that already fits is only copied, while the 1200x1000 case is still too wide and
                // goes on to the matrix.
                if ((options.outWidth <= width) && (options.outHeight <= height)) {
                    return bmp.copy(DEF_CONFIG, true);
                }
                // The smaller of the two ratios fits both bounds and keeps the aspect: for
                // 1200x1000 into 1080x1920 it is min(0.9, 1.92) = 0.9, giving 1080x900.
                float scale = Math.min(1.0f * width / options.outWidth, 1.0f * height / options.outHeight);
                Timber.d("scale:%s", scale);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                return Bitmap.createBitmap(bmp, 0, 0, options.outWidth, options.outHeight, matrix, true);
            } finally {
                // The decoded bitmap is freed on every path; the caller owns only the copy or the
                // scaled result.
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    public static void compress(File file, Bitmap bmp, ImageProcessOption processOption) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality is the ratio times 100, truncated, so 0.8 gives 80. The bitmap is recycled
            // in finally even when the file cannot be opened, so the caller must not use it
            // afterwards.
            bmp.compress(Bitmap.CompressFormat.JPEG, (int) (processOption.getRatio() * 100), out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
            bmp.recycle();
        }
    }

    public static void corrOrientation(File file) {
        int degree = ExifInterfaceCompat.getExifOrientation(file.getAbsolutePath());
        // Nothing is decoded or written when the degree is 0, which includes a missing orientation
        // tag.
        if (degree != 0) {
            Bitmap bmp = null;
            Bitmap rotateBmp = null;
            try {
                // Unlike rotate, no sample size is applied, so the rewritten image keeps its
                // original resolution.
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                Matrix matrix = new Matrix();
                matrix.setRotate(degree);
                rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                // The EXIF is read before the JPEG is rewritten, which drops the old metadata, and
                // saved back after it with the orientation normal.
                ExifInterface exifInterface = ExifInterfaceCompat.newInstance(file.getAbsolutePath());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                // The orientation is reset to normal so that viewers do not turn the already
                // rotated pixels a second time; saveAttributes writes it back together with the
                // other tags this reader read before the rewrite.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exifInterface.saveAttributes();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both bitmaps are freed whatever happened, including when the write or the EXIF
                // save threw.
                if (bmp != null) {
                    bmp.recycle();
                }
                if (rotateBmp != null) {
                    rotateBmp.recycle();
                }
            }
        }
    }

    /**
     * Calls consumer with the path directly when no rotation is needed; otherwise the file is
     * decoded, rotated and overwritten on an IO thread and consumer gets the path on the main
     * thread, also when that fails.
     */
    @SuppressLint("CheckResult")
    public static void rotate(Activity activity, final String path, Consumer<String> consumer) {
        // Degree 0 takes the fast path: consumer runs synchronously on the calling thread, and an
        // exception it throws is only printed.
        final int degree = ExifInterfaceCompat.getExifOrientation(path);
        if (degree == 0) {
            if (consumer != null) {
                try {
                    consumer.accept(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // The screen size is the decode bound; real metrics on API 17 and later include the system
        // bars, so the bound is the full display.
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        final int outWidth = metrics.widthPixels;
        final int outHeight = metrics.heightPixels;
        Observable.just(path)
                .map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String path) throws Exception {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // 指定为true 获取原图的宽高等信息，但是不解码原图片
                        options.inJustDecodeBounds = true;
                        // The sample size follows the same formula as scale, with the screen as
                        // bounds. A 4032x3024 photo on a 1080x2340 screen gives ratios 1 and 1, so
                        // it is decoded at full size, and nothing scales the result further.
                        options.inSampleSize = 1;
                        BitmapFactory.decodeFile(path, options);
                        //outside the desired dimensions
                        if ((options.outWidth > outWidth) || (options.outHeight > outHeight)) {
                            int longSide = Math.max(outWidth, outHeight);
                            options.inSampleSize = Math.max(
                                    (int) (1.0 * options.outWidth / longSide),
                                    (int) (1.0 * options.outHeight / longSide)
                            );
                        }
                        // 上面获取完信息后，将其置位false 表示要真正的去解非原图的数据没，有上面指定的options填充大小
                        options.inJustDecodeBounds = false;
                        Bitmap bmp = BitmapFactory.decodeFile(path, options);

                        Matrix matrix = new Matrix();
                        matrix.setRotate(degree);
                        // The rotated bitmap is a separate one, so the decoded source is freed
                        // before returning.
                        Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        bmp.recycle();
                        return rotateBmp;
                    }
                })
                .map(new Function<Bitmap, String>() {
                    @Override
                    public String apply(Bitmap bmp) throws Exception {
                        ExifInterface fromExif;
                        try {
                            // This reader is opened before the overwrite below, so it still holds
                            // every original tag; only its in-memory orientation is set to normal.
                            fromExif = ExifInterfaceCompat.newInstance(path);
                            fromExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                        } catch (IOException e) {
                            fromExif = null;
                            e.printStackTrace();
                        }
                        // 覆盖原图片
                        try (FileOutputStream out = new FileOutputStream(new File(path))) {
                            // Quality 100 keeps the JPEG loss of the rewrite low, and the file
                            // keeps its path, so the path handed on is unchanged.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        bmp.recycle();
                        // When the EXIF could not be read beforehand, no tags are copied.
                        // Otherwise every TAG field is copied from the pre-write reader onto a
                        // fresh reader of the new file and saved.
                        if (fromExif != null) {
                            try {
                                ExifInterface toExif = ExifInterfaceCompat.newInstance(path);
                                ExifInterfaceCompat.copyExif(fromExif, toExif);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return path;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String rotated) throws Exception {
                        // The value here is the same path that was passed in; only the file
                        // contents changed.
                        if (consumer != null) {
                            consumer.accept(rotated);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A file that cannot be rotated is handed on as it is, as one that needs
                        // no rotation.
                        throwable.printStackTrace();
                        if (consumer != null) {
                            consumer.accept(path);
                        }
                    }
                });
    }
}
