package com.zalrevio.bindview.finder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Resolves resources and views by name for generated injectors. parent is the object the names
 * are looked up from: an Activity (its content view) or a View (its subtree).
 */
public class Finder {

    public Context getContext(Object parent) {
        if (parent instanceof Activity) {
            return (Activity) parent;
        }
        if (parent instanceof View) {
            return ((View) parent).getContext();
        }
        throw new IllegalArgumentException("unsupported parent " + parent);
    }

    public Resources getResources(Object parent) {
        return getContext(parent).getResources();
    }

    /**
     * The id of resource name of the given type ("layout", "id", "drawable", ...), or 0 when the
     * app has none.
     */
    public int resourceId(Object parent, String name, String type) {
        Context context = getContext(parent);
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The view whose id resource is idName, or null when there is no such id or view.
     */
    public View findView(Object parent, String idName) {
        int id = resourceId(parent, idName, "id");
        if (id == 0) {
            return null;
        }
        if (parent instanceof Activity) {
            return ((Activity) parent).findViewById(id);
        }
        return ((View) parent).findViewById(id);
    }
}
