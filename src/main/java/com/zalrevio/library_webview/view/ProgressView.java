package com.zalrevio.library_webview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat progress bar drawn as a single line whose thickness equals the view height.
 */
public class ProgressView extends View {

    private Paint paint;
    private int progressColor;
    private int progress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressColor = Color.parseColor("#1cbd27");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke width follows the current height, so a resize needs no extra setup.
        paint.setStrokeWidth(getHeight());
        paint.setColor(progressColor);
        // Integer math: at width 1080 and progress 37, the line ends at 399 px. Values outside
        // 0..100 are not clamped.
        // The stroke is centred on the line, so the line runs through the middle of the view.
        canvas.drawLine(0, getHeight() / 2f, (getWidth() * progress) / 100, getHeight() / 2f, paint);
    }

    /**
     * set progress bar's color
     *
     * @param progressColor progressBar color
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    /**
     * set progress bar's color
     *
     * @param progressColor progressBar color
     */
    public void setProgressColor(String progressColor) {
        this.progressColor = Color.parseColor(progressColor);
        invalidate();
    }

    /**
     * update the progress image
     *
     * @param newProgress new progress, Numbers from 0 to 100
     */
    public void setProgress(int newProgress) {
        this.progress = newProgress;
        // postInvalidate allows this to be called off the UI thread, for example from
        // WebChromeClient progress callbacks.
        postInvalidate();
    }
}
