/*
 * Stand-in for the libzxing module's scanner screen (com.xys.libzxing.zxing, not served by any
 * registry). There is no camera here, so it decodes the frame from an image instead: the image
 * Uri comes as the intent data. Decoding uses the served com.google.zxing:core.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanner screen. Started for a result with an image Uri as its data; finishes with RESULT_OK
 * and the decoded text in extra "result", or RESULT_CANCELED (no data Intent) when there is no
 * image or no code in it.
 */
public class NewCaptureActivity extends Activity {

    public static final String EXTRA_RESULT = "result";
    /** Images are scaled down to about this many pixels on their longer side before decoding. */
    private static final int MAX_SIDE = 1600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        TextView hint = new TextView(this);
        hint.setText("正在识别二维码…");
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        Uri image = getIntent() != null ? getIntent().getData() : null;
        String text = image == null ? null : decode(image);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        }
        finish();
    }

    /** The text of the first code found in the image, or null. */
    @Nullable
    private String decode(Uri image) {
        Bitmap bitmap = loadBitmap(image);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /**
     * Reads the image first as a clean code (only the code on its margin, PURE_BARCODE: this
     * reads the clean codes that the search below misses), then, for a code within a larger
     * picture, by searching it out; each way with both binarizers.
     */
    @Nullable
    static String decode(LuminanceSource source) {
        for (boolean pure : new boolean[]{true, false}) {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            if (pure) {
                hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            }
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            BinaryBitmap[] tries = {
                    new BinaryBitmap(new HybridBinarizer(source)),
                    new BinaryBitmap(new GlobalHistogramBinarizer(source)),
            };
            for (BinaryBitmap binaryBitmap : tries) {
                try {
                    Result result = reader.decodeWithState(binaryBitmap);
                    return result.getText();
                } catch (ReaderException | IllegalArgumentException e) {
                    // try the next binarizer, then without PURE_BARCODE
                } finally {
                    reader.reset();
                }
            }
        }
        return null;
    }

    @Nullable
    private Bitmap loadBitmap(Uri image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        readBitmap(image, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        return readBitmap(image, options);
    }

    @Nullable
    private Bitmap readBitmap(Uri image, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(image);
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }
}
