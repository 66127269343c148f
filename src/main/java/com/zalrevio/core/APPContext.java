package com.zalrevio.core;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Holds the application Context for code that has none of its own (UIToast.show(String),
 * BuildEnv, PrefsHelper). MysoftMgr sets it when the application attaches its base context.
 */
public final class APPContext {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context context;

    private APPContext() {
    }

    static void set(Context ctx) {
        if (ctx != null) {
            context = ctx;
        }
    }

    /** Returns the context MysoftMgr set, or null before the application attached. */
    public static Context get() {
        return context;
    }
}
