package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.utils.ResFinder;

/**
 * Resource ids by name, as the image browser looks them up; the lookups are those of
 * {@link ResFinder} (0 when missing). The forms without a Context use the application's.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int layout(Context context, String name) {
        return ResFinder.layoutId(context, name);
    }

    public static int layout(String name) {
        return layout(APPContext.get(), name);
    }

    public static int id(Context context, String name) {
        return ResFinder.viewId(context, name);
    }

    public static int id(String name) {
        return id(APPContext.get(), name);
    }

    public static int drawable(Context context, String name) {
        return ResFinder.drawableId(context, name);
    }
}
