/*
 * Shows Snackbar messages on an activity's content view or on a given view.
 */
package com.obrevo.shop.util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarUtils {

    public static void show(Activity activity, int resId){
        // The activity overloads anchor the Snackbar to the android.R.id.content view found
        // through the window's decor view.
        Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
    }
    public static void show(Activity activity, CharSequence charSequence){
        // Only this overload uses LENGTH_LONG; the other three use LENGTH_SHORT.
        Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), charSequence, Snackbar.LENGTH_LONG).show();
    }
    public static void show(View view, int resId){
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
    }
    public static void show(View view, CharSequence charSequence){
        Snackbar.make(view, charSequence, Snackbar.LENGTH_SHORT).show();
    }
}
