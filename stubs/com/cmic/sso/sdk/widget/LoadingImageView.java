/*
 * Stand-in for the CMCC SSO SDK's loading widget (com.cmic.sso.sdk.widget, not served by any
 * registry): only the member this app calls.
 */
package com.cmic.sso.sdk.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning busy indicator: a 270-degree grey arc, 40dp by default, turning once a second while
 * attached to a window.
 */
public class LoadingImageView extends View {

    private static final int SIZE_DP = 40;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private ObjectAnimator mSpin;

    public LoadingImageView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * density);
        mPaint.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight()) - mPaint.getStrokeWidth();
        if (side <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mArc.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
        canvas.drawArc(mArc, 0, 270, false, mPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSpin == null) {
            mSpin = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
            mSpin.setDuration(1000);
            mSpin.setInterpolator(new LinearInterpolator());
            mSpin.setRepeatCount(ValueAnimator.INFINITE);
        }
        mSpin.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSpin != null) {
            mSpin.cancel();
        }
        super.onDetachedFromWindow();
    }
}
