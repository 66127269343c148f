/*
 * Stand-in for the NotchScreenTool library (com.smarx.notchlib, not served by any registry):
 * only the members this app calls, using the platform DisplayCutout API.
 */
package com.smarx.notchlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

/**
 * Reports whether an activity's window has a notch. On API 28+ this reads the window's
 * DisplayCutout once the decor view is attached; below API 28 (no platform API, and no vendor
 * APIs in this stand-in) it always reports no notch.
 */
public final class NotchScreenManager {

    private static final NotchScreenManager INSTANCE = new NotchScreenManager();

    private NotchScreenManager() {
    }

    public static NotchScreenManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calls callback once, on the main thread, after this call has returned: the result is
     * posted to the activity's decor view, so it arrives when the window is attached and its
     * insets are known. Nothing is reported for a null activity or callback, or an activity
     * without a window.
     */
    public void getNotchInfo(final Activity activity, final INotchScreen.NotchScreenCallback callback) {
        if (activity == null || callback == null || activity.getWindow() == null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Api28.fill(decor, info);
                }
                callback.onResult(info);
            }
        });
    }

    /** Kept apart so that older runtimes never load DisplayCutout. */
    @TargetApi(Build.VERSION_CODES.P)
    private static final class Api28 {
        static void fill(View decor, INotchScreen.NotchScreenInfo info) {
            WindowInsets insets = decor.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout == null) {
                return;
            }
            List<Rect> rects = cutout.getBoundingRects();
            if (rects != null) {
                for (Rect rect : rects) {
                    if (rect != null && !rect.isEmpty()) {
                        info.notchRects.add(new Rect(rect));
                    }
                }
            }
            info.hasNotch = !info.notchRects.isEmpty();
        }
    }
}
