package com.obrevo.shop.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that runs a 60 s resend countdown after a code was sent (see CountDownHelper).
 */
public class CountDownTextView extends AppCompatTextView {

    private final CountDownHelper mCountDownHelper = new CountDownHelper(this);

    public CountDownTextView(Context context) {
        super(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True while the countdown runs.
     */
    public boolean isCountDown() {
        return mCountDownHelper.isCountDown();
    }

    /**
     * Starts the countdown; ignored while one is running.
     */
    public void countDown() {
        mCountDownHelper.countDown();
    }

    @Override
    protected void onDetachedFromWindow() {
        mCountDownHelper.cancel();
        super.onDetachedFromWindow();
    }
}
