package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

/**
 * Draws a one-line text watermark on a bitmap in place: the text on a filled box, placed by two
 * orientations, each 1 (left / top), 2 (centre) or 3 (right / bottom). Sizes follow the shorter
 * side of the bitmap, so the mark looks alike at any resolution.
 */
public final class DrawWaterMarkUtils {

    private DrawWaterMarkUtils() {
    }

    /**
     * The bitmap must be mutable. Colours are "#RRGGBB" or "#AARRGGBB"; an empty text draws
     * nothing.
     */
    public static void draw(String text, int verticalOrient, String textColor, int horizontalOrient,
                            String textBackground, Bitmap target) {
        if (TextUtils.isEmpty(text) || target == null) {
            return;
        }
        Canvas canvas = new Canvas(target);
        int side = Math.min(target.getWidth(), target.getHeight());
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor(textColor));
        textPaint.setTextSize(Math.max(side / 20f, 8f));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float padding = textPaint.getTextSize() / 3f;
        float boxWidth = Math.min(textPaint.measureText(text) + 2 * padding, target.getWidth());
        float boxHeight = fm.bottom - fm.top + 2 * padding;
        float margin = side / 40f;

        float left = place(horizontalOrient, target.getWidth(), boxWidth, margin);
        float top = place(verticalOrient, target.getHeight(), boxHeight, margin);
        Paint boxPaint = new Paint();
        boxPaint.setColor(Color.parseColor(textBackground));
        canvas.drawRect(new Rect((int) left, (int) top, (int) (left + boxWidth), (int) (top + boxHeight)), boxPaint);
        canvas.drawText(text, left + padding, top + padding - fm.top, textPaint);
    }

    /** Start of a box of that size along a side: 1 at the start, 2 centred, anything else at the end. */
    private static float place(int orient, int length, float size, float margin) {
        switch (orient) {
            case 1:
                return margin;
            case 2:
                return (length - size) / 2f;
            default:
                return Math.max(length - size - margin, 0);
        }
    }
}
