/*
 * Draws a caption strip onto a bitmap in place. Each text column becomes an optional icon plus a
 * wrapped text layout, the columns are stacked inside one filled rectangle, and that rectangle is
 * placed at the top, middle or bottom of the image. Every size scales from the longer image side,
 * so text, icons and gaps keep the same proportions at any resolution. draw builds all Items
 * first, because the strip height depends on every layout, and only then paints, recycling each
 * decoded icon right after it is drawn.
 */
package com.zalrevio.library_photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrevio.library_photo.option.ImageProcessOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkHelper {

    /**
     * The bitmap must be mutable, since Canvas(Bitmap) throws for an immutable one, and every
     * colour string must be accepted by Color.parseColor or it throws.
     */
    public static void draw(Bitmap bitmap, ImageProcessOption.WatermarkConfig config) {
        List<ImageProcessOption.WatermarkConfig.TextColumn> textColumnList = config.getTextColumns();
        if (textColumnList == null) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        List<Item> items = new ArrayList<>();

        // For a 3500x2000 image the text size is 3500 / 35 = 100 px; if the font metrics then give
        // a textHeight of 120, lineSpace is 40, iconSide is 114 and iconMargin is 7.6.
        float textSize = Math.max(canvas.getWidth(), canvas.getHeight()) / 35.0F;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setTextSize(textSize);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;

        float lineSpace = textHeight / 3.0F;
        float iconSide = textHeight * 0.95F;
        float iconMargin = iconSide / 15.0F;
        // The four entries are used as left, top, right and bottom padding, by the width
        // calculation below and the translate before drawing.
        float[] padding = new float[]{
                textHeight / 5.0F, textHeight / 6.0F,
                textHeight / 5.0F, textHeight / 6.0F
        };

        Layout.Alignment alignment;
        switch (config.getTextAlignment()) {
            case right:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case center:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }

        for (ImageProcessOption.WatermarkConfig.TextColumn textColumn : textColumnList) {
            Item item = new Item();

            textPaint.setColor(Color.parseColor(textColumn.getTextColor()));
            // Each column wraps within the canvas width minus the side padding, and loses one more
            // iconSide plus iconMargin only when its icon file exists.
            float textMaxWidth = canvas.getWidth() - padding[0] - padding[2];

            if (!TextUtils.isEmpty(textColumn.getIconPath())) {
                File icon = new File(textColumn.getIconPath());
                if (icon.exists() && icon.isFile()) {
                    textMaxWidth -= iconSide + iconMargin;
                    try {
                        // If decodeFile returns null, the NullPointerException from getWidth is
                        // caught, item.bitmap stays null and no icon is drawn, but the text width
                        // keeps the reduction made above.
                        item.bitmap = BitmapFactory.decodeFile(icon.getPath());
                        item.src = new Rect(0, 0, item.bitmap.getWidth(), item.bitmap.getHeight());
                        item.dst = new RectF(0, 0, iconSide, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            item.layout = new StaticLayout(textColumn.getText(), new TextPaint(textPaint), (int) textMaxWidth, alignment, 1.0F, 0.0F, false);

            if (item.bitmap != null) {
                // Centres the icon on the first line: a 240 px layout with 2 lines gives midY =
                // 120 / 2 = 60, so a 114 px icon spans 3 to 117.
                float midY = (item.layout.getHeight() * 1.0F / item.layout.getLineCount()) / 2.0F;
                item.dst.top = midY - (iconSide / 2.0F);
                item.dst.bottom = midY + (iconSide / 2.0F);
            }
            items.add(item);
        }

        Rect rect = new Rect();
        float width = canvas.getWidth();
        // Strip height is top plus bottom padding, one lineSpace between each pair of items and
        // every layout height: items of 120 and 240 px with lineSpace 40 and padding 20 give 20 +
        // 20 + 40 + 360 = 440.
        float height = padding[1] + padding[3] + (items.size() - 1) * lineSpace;
        for (Item item : items) {
            height += item.layout.getHeight();
        }
        rect.left = 0;
        rect.right = (int) width;
        // Top places the strip 2 px above the image, the default places it 2 px past the bottom
        // edge, and center splits the leftover height evenly.
        switch (config.getBoardPosition()) {
            case top:
                rect.top = -2;
                break;
            case center:
                rect.top = (int) ((canvas.getHeight() - height) / 2.0F);
                break;
            default:
                rect.top = (int) (canvas.getHeight() - height) + 2;
                break;
        }
        rect.bottom = (int) (rect.top + height);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(Color.parseColor(config.getTextBackground()));
        canvas.drawRect(rect, paint);
        canvas.save();
        canvas.translate(rect.left + padding[0], rect.top + padding[1]);

        // The outer save keeps the vertical translations, which add up item by item: the first
        // item moves by 0, each later one by the previous layout height plus lineSpace.
        float translateY = 0;
        canvas.save();
        for (Item item : items) {
            canvas.translate(0, translateY);
            // This save is undone after each item, so the sideways shift made for an icon never
            // carries over to the next column.
            canvas.save();
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, item.src, item.dst, null);
                // Each icon is drawn exactly once, so it is recycled straight away; the Item list
                // is local to this call.
                item.bitmap.recycle();
                canvas.translate(item.dst.right + iconMargin, 0);
            }
            item.layout.draw(canvas);
            canvas.restore();

            translateY = item.layout.getHeight() + lineSpace;
        }
        canvas.restore();
        canvas.restore();
    }

    /**
     * Per-column drawing data: src covers the whole decoded icon, dst is its target box in the
     * column's local coordinates, and layout holds the wrapped text.
     */
    private static class Item {
        Bitmap bitmap;
        Rect src;
        RectF dst;

        StaticLayout layout;
    }

}
