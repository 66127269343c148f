package com.zalrevio.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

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

    /**
     * Returns the context MysoftMgr set. When the host application never called MysoftCaller
     * (for instance a test runner's own Application), the running Application is looked up once
     * instead; null only if neither is available.
     */
    public static Context get() {
        if (context == null) {
            set(currentApplication());
        }
        return context;
    }

    private static Application currentApplication() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
