package com.obrevo.shop.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that runs a 60 s resend countdown after a code was sent: while it runs the view is
 * disabled and shows the seconds left; at the end its text and enabled state come back.
 * CountDownButtonView is the same in the button style.
 */
public class CountDownTextView extends AppCompatTextView {

    private static final long TOTAL_MILLIS = 60 * 1000;

    private CountDownTimer mTimer;
    private CharSequence mOriginalText;
    private boolean mCountingDown;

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
        return mCountingDown;
    }

    /**
     * Starts the countdown; ignored while one is running.
     */
    public void countDown() {
        if (mCountingDown) {
            return;
        }
        mCountingDown = true;
        mOriginalText = getText();
        setEnabled(false);
        mTimer = new CountDownTimer(TOTAL_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText((millisUntilFinished + 999) / 1000 + "s后重新获取");
            }

            @Override
            public void onFinish() {
                mCountingDown = false;
                setText(mOriginalText);
                setEnabled(true);
            }
        };
        mTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mCountingDown = false;
        super.onDetachedFromWindow();
    }
}
