package com.obrevo.shop.view;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * The 60 s "resend" countdown shared by CountDownButtonView and CountDownTextView: while it runs
 * the view is disabled and shows the seconds left; at the end its text and enabled state come
 * back.
 */
class CountDownHelper {

    private static final long TOTAL_MILLIS = 60 * 1000;

    private final TextView mView;
    private CountDownTimer mTimer;
    private CharSequence mOriginalText;
    private boolean mCountingDown;

    CountDownHelper(TextView view) {
        mView = view;
    }

    boolean isCountDown() {
        return mCountingDown;
    }

    void countDown() {
        if (mCountingDown) {
            return;
        }
        mCountingDown = true;
        mOriginalText = mView.getText();
        mView.setEnabled(false);
        mTimer = new CountDownTimer(TOTAL_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mView.setText((millisUntilFinished + 999) / 1000 + "s后重新获取");
            }

            @Override
            public void onFinish() {
                mCountingDown = false;
                mView.setText(mOriginalText);
                mView.setEnabled(true);
            }
        };
        mTimer.start();
    }

    void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mCountingDown = false;
    }
}
