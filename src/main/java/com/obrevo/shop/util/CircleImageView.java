/*
 * Draws the normal image inside a circle clip. The circle is centred on the content box, the view
 * minus its padding, and its diameter is the shorter side of that box.
 */
package com.obrevo.shop.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that shows its image clipped to a circle (avatar).
 */
public class CircleImageView extends AppCompatImageView {

    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no content area left after padding, the image is drawn unclipped.
        if (width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Example: a 120x80 view with 10px padding has a 100x60 content box. That gives radius 30,
        // centred at (60, 40).
        float radius = Math.min(width, height) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, Path.Direction.CW);
        // save and restoreToCount keep the clip from reaching anything drawn later on this canvas.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
