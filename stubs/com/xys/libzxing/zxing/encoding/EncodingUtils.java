/*
 * Stand-in for the libzxing module (com.xys.libzxing.zxing, not served by any registry): only
 * the members this app calls, built on the served com.google.zxing:core.
 */
package com.xys.libzxing.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** QR code images. */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * Encodes content (UTF-8) as a black-on-white QR code of widthPix x heightPix pixels, with
     * logo (if not null) drawn in the centre at a fifth of the width. Returns null for empty
     * content, a non-positive size or content too long to encode.
     */
    @Nullable
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, @Nullable Bitmap logo) {
        if (content == null || content.isEmpty() || widthPix <= 0 || heightPix <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // High correction keeps the code readable under a logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            drawLogo(bitmap, logo);
        }
        return bitmap;
    }

    private static void drawLogo(Bitmap qr, Bitmap logo) {
        int logoWidth = qr.getWidth() / 5;
        int logoHeight = Math.max(1, logoWidth * logo.getHeight() / logo.getWidth());
        int left = (qr.getWidth() - logoWidth) / 2;
        int top = (qr.getHeight() - logoHeight) / 2;
        Canvas canvas = new Canvas(qr);
        canvas.drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
    }
}
