package com.zalrevio.core.utils;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name in the app's package, so library code can use optional resources
 * the app may or may not define. Every lookup gives 0, null or false when the resource is
 * missing (or the context is null).
 */
public class ResFinder {

    private static int id(Context context, String name, String type) {
        if (context == null || name == null || name.length() == 0) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int stringId(Context context, String name) {
        return id(context, name, "string");
    }

    public static int drawableId(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int arrayId(Context context, String name) {
        return id(context, name, "array");
    }

    /**
     * The id resource (android:id="@+id/name") called name.
     */
    public static int viewId(Context context, String name) {
        return id(context, name, "id");
    }

    public static String string(Context context, String name) {
        int resId = stringId(context, name);
        return resId == 0 ? null : context.getString(resId);
    }

    public static boolean bool(Context context, String name) {
        int resId = id(context, name, "bool");
        return resId != 0 && context.getResources().getBoolean(resId);
    }

    /**
     * Finds the view whose id resource is called name inside root.
     */
    public static View findViewById(Context context, View root, String name) {
        int resId = id(context, name, "id");
        if (resId == 0 || root == null) {
            return null;
        }
        return root.findViewById(resId);
    }

    /**
     * A view id that does not clash with aapt-generated ids.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
