package com.valravel.updatelibrary.update;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.StyleRes;

/**
 * Dialog showing the given layout in the given style; its views can be looked up right after
 * construction.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, @StyleRes int themeResId, @LayoutRes int layoutResId) {
        super(context, themeResId);
        setContentView(layoutResId);
    }
}
