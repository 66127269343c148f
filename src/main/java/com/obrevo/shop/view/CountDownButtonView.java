package com.obrevo.shop.view;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;

/**
 * Button that runs a 60 s resend countdown after a code was sent: a CountDownTextView in the
 * button style.
 */
public class CountDownButtonView extends CountDownTextView {

    public CountDownButtonView(Context context) {
        this(context, null);
    }

    public CountDownButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    public CountDownButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
