/*
 * Animates a TextView from zero to a target decimal number, writing prefix, running value and
 * postfix on each frame. setNumberString parses the trimmed text as a BigDecimal and discards any
 * earlier animator together with its listeners. It then drives a new 0-to-1 ValueAnimator whose
 * fraction scales the target, and the end listener writes the exact given text. mAnimator is the
 * one piece of shared state: each new call cancels it, and so does detaching from the window.
 * Prefix and postfix are read on every showText, so changing them takes effect from the next
 * frame.
 */
package com.obrevo.shop.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * TextView that counts up from 0 to a number ("prefix" + number + "postfix"), keeping the
 * number's decimal places. setNumberString starts the count; the listener hears start and
 * finish. A value that is not a number is shown as is and finishes at once.
 */
public class NumberAnimTextView extends AppCompatTextView {

    /**
     * Duration of one count, in milliseconds.
     */
    private static final long DURATION = 1500;

    public interface OnNumberAnimTextViewListener {
        void NumberAnimTextViewStart();

        void NumberAnimTextViewFinish();
    }

    private String mPrefixString = "";
    private String mPostfixString = "";
    private String mNumberString = "";
    private OnNumberAnimTextViewListener mListener;
    private ValueAnimator mAnimator;

    public NumberAnimTextView(Context context) {
        super(context);
    }

    public NumberAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberAnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPrefixString(String prefixString) {
        // null becomes empty, so showText never prints the word "null".
        mPrefixString = prefixString == null ? "" : prefixString;
    }

    public void setPostfixString(String postfixString) {
        mPostfixString = postfixString == null ? "" : postfixString;
    }

    public void setOnNumberAnimTextViewListener(OnNumberAnimTextViewListener listener) {
        mListener = listener;
    }

    public void setNumberString(String numberString) {
        // The text is trimmed because the BigDecimal constructor rejects surrounding spaces. null
        // becomes "", which fails to parse and takes the non-number path below.
        mNumberString = numberString == null ? "" : numberString.trim();
        if (mAnimator != null) {
            // The listeners are removed before cancel. Otherwise the old animator's cancel and end
            // callbacks would still fire, and its finish would be reported against the new value.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
        final BigDecimal end;
        try {
            // For example, "12.50" parses with scale 2, while "abc" throws and is shown as typed.
            end = new BigDecimal(mNumberString);
        } catch (NumberFormatException e) {
            showText(mNumberString);
            // Posted, so a listener set right after this call still hears it.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.NumberAnimTextViewStart();
                        mListener.NumberAnimTextViewFinish();
                    }
                }
            });
            return;
        }
        // A form like "1E+3" has scale -3. Clamping it to 0 makes the frames whole numbers such as
        // "500" rather than exponent notation.
        final int scale = Math.max(end.scale(), 0);
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Trace for end 12.50: at fraction 0.5 the product is 6.25, shown as "6.25"; at
                // about 0.333 it is about 4.16 after truncation. RoundingMode.DOWN truncates
                // toward zero, so a frame never overshoots the target.
                BigDecimal current = end.multiply(new BigDecimal(animation.getAnimatedFraction()))
                        .setScale(scale, RoundingMode.DOWN);
                showText(current.toPlainString());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Each animator gets its own flag. ValueAnimator.cancel calls onAnimationCancel and
            // then onAnimationEnd, so the end handler needs the flag to know it should skip.
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (mListener != null) {
                    mListener.NumberAnimTextViewStart();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                // The final text is the given string itself, so "1E+3" ends as typed instead of
                // "1000".
                showText(mNumberString);
                if (mListener != null) {
                    mListener.NumberAnimTextViewFinish();
                }
            }
        });
        // Zero is shown at the target's scale before the first frame, for example "0.00" for
        // "12.50".
        showText(BigDecimal.ZERO.setScale(scale).toPlainString());
        mAnimator.start();
    }

    private void showText(String number) {
        setText(mPrefixString + number + mPostfixString);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            // Cancelling stops updates to a detached view. The cancel flag keeps the end handler
            // from writing the final text or reporting finish.
            mAnimator.cancel();
        }
    }
}
