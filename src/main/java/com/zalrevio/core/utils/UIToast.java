/*
 * Shows a short toast through the application context, so no activity is held by the toast. When
 * called off the main thread, the toast is posted to the main looper instead.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalrevio.core.APPContext;

/**
 * Short toasts; may be called from any thread.
 */
public class UIToast {

    public static void show(String text) {
        show(APPContext.get(), text);
    }

    public static void show(Context context, final String text) {
        // A null context or null text shows nothing.
        if (context == null || text == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        final Context toastContext = appContext == null ? context : appContext;
        // A toast needs a looper thread, so only the main thread shows it directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(toastContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(toastContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
