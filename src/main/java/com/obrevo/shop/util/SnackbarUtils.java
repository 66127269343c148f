package com.obrevo.shop.util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarUtils {

    public static void show(Activity ct, int resId){
        // Shown on the activity's content view; the int overload uses LENGTH_SHORT, the text
        // overload LENGTH_LONG.
        Snackbar.make(ct.getWindow().getDecorView().findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
    }
    public static void show(Activity ct, CharSequence charSequence){
        Snackbar.make(ct.getWindow().getDecorView().findViewById(android.R.id.content), charSequence, Snackbar.LENGTH_LONG).show();
    }
    public static void show(View ct, int resId){
        Snackbar.make(ct, resId, Snackbar.LENGTH_SHORT).show();
    }
    public static void show(View ct, CharSequence charSequence){
        Snackbar.make(ct, charSequence, Snackbar.LENGTH_SHORT).show();
    }
}
